package lu.nowina.nexu.api;

/**
 * Operating system families; the CA database names a platform family by these.
 */
public enum OS {
	WINDOWS, LINUX, MACOSX, NOT_RECOGNIZED
}
