package rs.garvilio.apr.nexu.api;

/**
 * Placement options for the visible signature, held by AprSignatureRequest. All fields are boxed,
 * so null means the value was not given.
 */
public class AprVisibleSignParameters {

	private Boolean mandatory;
	private String position;
	private String defaultPosition;
	/**
	 * Accessors keep the lower-case x and y (getxOffset). Renaming them to getXOffset changes the
	 * bean property name that reflection-based mappers derive.
	 */
	private Float xOffset;
	private Float yOffset;

	/**
	 * @return the mandatory
	 */
	public Boolean getMandatory() {
		return mandatory;
	}

	/**
	 * @param mandatory the mandatory to set
	 */
	public void setMandatory(Boolean mandatory) {
		this.mandatory = mandatory;
	}

	/**
	 * @return the position
	 */
	public String getPosition() {
		return position;
	}

	/**
	 * @param position the position to set
	 */
	public void setPosition(String position) {
		this.position = position;
	}

	/**
	 * @return the defaultPosition
	 */
	public String getDefaultPosition() {
		return defaultPosition;
	}

	/**
	 * @param defaultPosition the defaultPosition to set
	 */
	public void setDefaultPosition(String defaultPosition) {
		this.defaultPosition = defaultPosition;
	}

	/**
	 * @return the xOffset
	 */
	public Float getxOffset() {
		return xOffset;
	}

	/**
	 * @param xOffset the xOffset to set
	 */
	public void setxOffset(Float xOffset) {
		this.xOffset = xOffset;
	}

	/**
	 * @return the yOffset
	 */
	public Float getyOffset() {
		return yOffset;
	}

	/**
	 * @param yOffset the yOffset to set
	 */
	public void setyOffset(Float yOffset) {
		this.yOffset = yOffset;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("\n--- Visible Signature Parameters ---\n");
		// Unset fields print as "null".
		sb.append("\tMandatory: \t").append(this.mandatory);
		sb.append("\n\tPosition: \t").append(this.position);
		sb.append("\n\tDefault Position: \t").append(this.defaultPosition);
		sb.append("\n\txOffset: \t").append(this.xOffset);
		sb.append("\n\tyOffset: \t").append(this.yOffset);
		sb.append("\n------------------------");
		return sb.toString();
	}
}
