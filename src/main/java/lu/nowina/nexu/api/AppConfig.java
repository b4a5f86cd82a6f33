/*
 * Holds the settings as plain mutable fields with getters and setters, starting from the field
 * defaults. AprNexuApplication.fill sets each field whose setter name, minus "set" and
 * uncapitalized, is a key of the configuration, so renaming a setter renames its key:
 * setWcConnectionTimeout reads wcConnectionTimeout and setTestSSLMode reads testSSLMode. Values
 * are trimmed and converted by the setter's type: String as is, boolean with Boolean.parseBoolean,
 * anything else with Integer.valueOf.
 */
package lu.nowina.nexu.api;

/**
 * The application's settings. The defaults are the plainest working ones; the start fills them
 * from the configuration file.
 */
public class AppConfig {

	/** Proxy host; empty means no proxy. */
	private String proxyServer;
	/**
	 * An Integer, so it stays null when the configuration has no port; a non-numeric value makes
	 * Integer.valueOf throw during fill and stops the start.
	 */
	private Integer proxyPort;
	private String proxyUsername;
	/**
	 * Starts as the empty string, while the other credentials start null.
	 */
	private String proxyPassword = "";
	/**
	 * Boolean.parseBoolean turns any configured value other than "true", in any case, into false,
	 * so a value such as "yes" leaves it off.
	 */
	private boolean proxyAuthentication;
	/** Connect and socket timeout of the app's HTTP clients, in milliseconds. */
	private int wcConnectionTimeout = 20000;
	/** DSS digest algorithm name. */
	private String defaultSignatureAlgorithm = "SHA256";
	/** B, T, LT or LTA: replaces the LT of the default signature levels. */
	private String signLevel = "LT";
	/**
	 * Both revocation sources are on by default.
	 */
	private boolean signLtUseOcsp = true;
	private boolean signLtUseCrl = true;
	/** Retry a failed LT signature as T. */
	private boolean degradeLt = true;
	/**
	 * Reported by GET /version and in the start-up log line.
	 */
	private String aprApplicationVersion = "1.0.0";
	/**
	 * Null until configured, as are the timestamp credentials and keystore settings below.
	 */
	private String timestampUrl;
	private String timestampUsername;
	private String timestampPassword;
	private String timestampSslCertPassword;
	private String timestampSslCertKeystoreType;
	private boolean checkVersionSkip = true;
	/** URL of the JSON {"version", "downloadLink"} of the newest version. */
	private String checkVersionUrl;
	/**
	 * The visible signature is enabled but not mandatory by default.
	 */
	private boolean visibleSignatureDefaultMandatory;
	private boolean visibleSignatureDefaultEnabled = true;
	/**
	 * Both offsets start at 0.
	 */
	private int signatureImageXOffset;
	private int signatureImageYOffset;
	/** Trust every TLS certificate and host name (tests only). */
	private boolean testSSLMode;
	/** The last file picked or saved; the file choosers start beside it. */
	private String lastFilePath = System.getProperty("user.home");

	public String getProxyServer() {
		return proxyServer;
	}

	public void setProxyServer(String proxyServer) {
		this.proxyServer = proxyServer;
	}

	public Integer getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(Integer proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyUsername() {
		return proxyUsername;
	}

	public void setProxyUsername(String proxyUsername) {
		this.proxyUsername = proxyUsername;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		// fill skips blank values, so the configuration can't set this back to empty; only a
		// direct call can.
		this.proxyPassword = proxyPassword;
	}

	public boolean isProxyAuthentication() {
		return proxyAuthentication;
	}

	public void setProxyAuthentication(boolean proxyAuthentication) {
		this.proxyAuthentication = proxyAuthentication;
	}

	public int getWcConnectionTimeout() {
		return wcConnectionTimeout;
	}

	/**
	 * fill passes an Integer here, which reflection unboxes into the int parameter; a value that
	 * isn't a whole number throws NumberFormatException at start.
	 */
	public void setWcConnectionTimeout(int wcConnectionTimeout) {
		this.wcConnectionTimeout = wcConnectionTimeout;
	}

	public String getDefaultSignatureAlgorithm() {
		return defaultSignatureAlgorithm;
	}

	public void setDefaultSignatureAlgorithm(String defaultSignatureAlgorithm) {
		this.defaultSignatureAlgorithm = defaultSignatureAlgorithm;
	}

	public String getSignLevel() {
		return signLevel;
	}

	public void setSignLevel(String signLevel) {
		this.signLevel = signLevel;
	}

	public boolean isSignLtUseOcsp() {
		return signLtUseOcsp;
	}

	public void setSignLtUseOcsp(boolean signLtUseOcsp) {
		this.signLtUseOcsp = signLtUseOcsp;
	}

	public boolean isSignLtUseCrl() {
		return signLtUseCrl;
	}

	public void setSignLtUseCrl(boolean signLtUseCrl) {
		this.signLtUseCrl = signLtUseCrl;
	}

	public boolean isDegradeLt() {
		return degradeLt;
	}

	public void setDegradeLt(boolean degradeLt) {
		this.degradeLt = degradeLt;
	}

	public String getAprApplicationVersion() {
		return aprApplicationVersion;
	}

	public void setAprApplicationVersion(String aprApplicationVersion) {
		this.aprApplicationVersion = aprApplicationVersion;
	}

	public String getTimestampUrl() {
		return timestampUrl;
	}

	public void setTimestampUrl(String timestampUrl) {
		this.timestampUrl = timestampUrl;
	}

	public String getTimestampUsername() {
		return timestampUsername;
	}

	public void setTimestampUsername(String timestampUsername) {
		this.timestampUsername = timestampUsername;
	}

	public String getTimestampPassword() {
		return timestampPassword;
	}

	public void setTimestampPassword(String timestampPassword) {
		this.timestampPassword = timestampPassword;
	}

	public String getTimestampSslCertPassword() {
		return timestampSslCertPassword;
	}

	public void setTimestampSslCertPassword(String timestampSslCertPassword) {
		this.timestampSslCertPassword = timestampSslCertPassword;
	}

	public String getTimestampSslCertKeystoreType() {
		return timestampSslCertKeystoreType;
	}

	public void setTimestampSslCertKeystoreType(String timestampSslCertKeystoreType) {
		this.timestampSslCertKeystoreType = timestampSslCertKeystoreType;
	}

	public boolean isCheckVersionSkip() {
		return checkVersionSkip;
	}

	public void setCheckVersionSkip(boolean checkVersionSkip) {
		this.checkVersionSkip = checkVersionSkip;
	}

	public String getCheckVersionUrl() {
		return checkVersionUrl;
	}

	public void setCheckVersionUrl(String checkVersionUrl) {
		this.checkVersionUrl = checkVersionUrl;
	}

	public boolean isVisibleSignatureDefaultMandatory() {
		return visibleSignatureDefaultMandatory;
	}

	public void setVisibleSignatureDefaultMandatory(boolean visibleSignatureDefaultMandatory) {
		this.visibleSignatureDefaultMandatory = visibleSignatureDefaultMandatory;
	}

	public boolean isVisibleSignatureDefaultEnabled() {
		return visibleSignatureDefaultEnabled;
	}

	public void setVisibleSignatureDefaultEnabled(boolean visibleSignatureDefaultEnabled) {
		this.visibleSignatureDefaultEnabled = visibleSignatureDefaultEnabled;
	}

	public int getSignatureImageXOffset() {
		return signatureImageXOffset;
	}

	public void setSignatureImageXOffset(int signatureImageXOffset) {
		this.signatureImageXOffset = signatureImageXOffset;
	}

	public int getSignatureImageYOffset() {
		return signatureImageYOffset;
	}

	public void setSignatureImageYOffset(int signatureImageYOffset) {
		this.signatureImageYOffset = signatureImageYOffset;
	}

	public boolean isTestSSLMode() {
		return testSSLMode;
	}

	public void setTestSSLMode(boolean testSSLMode) {
		this.testSSLMode = testSSLMode;
	}

	/**
	 * The getter's name differs from the setter's; the configuration key comes from the setter, so
	 * it is lastFilePath.
	 */
	public String getLastPickedFilePath() {
		return lastFilePath;
	}

	public void setLastFilePath(String lastFilePath) {
		this.lastFilePath = lastFilePath;
	}
}
