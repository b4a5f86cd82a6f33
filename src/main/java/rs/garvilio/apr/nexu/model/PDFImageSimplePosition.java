/*
 * Pairs an image placement choice with a display label; toString returns only the label, so string
 * conversion shows the label and not the enum value.
 */
package rs.garvilio.apr.nexu.model;

public class PDFImageSimplePosition {
    public static enum SimpleImagePosition {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, MANUAL
    };
    SimpleImagePosition imagePosition;
    String name;
	public PDFImageSimplePosition(SimpleImagePosition pos, String name) {
		this.imagePosition = pos;
		this.name = name;
	}
	
	@Override
	public String toString() {
		return name;
	}

	public SimpleImagePosition getImagePosition() {
		return imagePosition;
	}
}
