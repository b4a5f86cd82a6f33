package rs.garvilio.apr.nexu;

import java.util.ResourceBundle;

/**
 * The UI texts, from the bundle /bundles/apr.properties.
 */
public class GlobalRBundle {
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("bundles.apr");

	public static ResourceBundle getBundle() {
		return BUNDLE;
	}
}
