/*
 * Maps an OS name to an OS family by the prefix of its lower-cased form, keeping the raw name as
 * given.
 */
package lu.nowina.nexu.api;

/**
 * The running system, from the JVM's system properties.
 */
public class EnvironmentInfo {
	private final OS os;
	private final String osName;

	public EnvironmentInfo(String osName) {
		this.osName = osName;
		// Null counts as empty and gives NOT_RECOGNIZED; "Windows 11" lower-cases to "windows 11"
		// and gives WINDOWS.
		String name = osName == null ? "" : osName.toLowerCase();
		if (name.startsWith("windows")) {
			os = OS.WINDOWS;
		} else if (name.startsWith("linux")) {
			os = OS.LINUX;
		} else if (name.startsWith("mac")) {
			os = OS.MACOSX;
		} else {
			os = OS.NOT_RECOGNIZED;
		}
	}

	public static EnvironmentInfo buildFromSystemProperties() {
		return new EnvironmentInfo(System.getProperty("os.name"));
	}

	public OS getOs() {
		return os;
	}

	public String getOsName() {
		return osName;
	}
}
