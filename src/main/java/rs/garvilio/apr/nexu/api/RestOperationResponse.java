/*
 * A mutable holder of an HTTP answer; the code starts at 0 and the strings null until set.
 */
package rs.garvilio.apr.nexu.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A server's HTTP answer: code, status reason, content type, body and headers (a name may repeat).
 */
public class RestOperationResponse {
	private int responseCode;
	private String responseStatusReason;
	private String responseContentType;
	private String responseBody;
	/**
	 * Final and never replaced; the getter hands out this live map, which keeps the insertion
	 * order of names.
	 */
	private final Map<String, List<String>> responseHeaders = new LinkedHashMap<>();

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseStatusReason() {
		return responseStatusReason;
	}

	public void setResponseStatusReason(String responseStatusReason) {
		this.responseStatusReason = responseStatusReason;
	}

	public String getResponseContentType() {
		return responseContentType;
	}

	public void setResponseContentType(String responseContentType) {
		this.responseContentType = responseContentType;
	}

	public String getResponseBody() {
		return responseBody;
	}

	public void setResponseBody(String responseBody) {
		this.responseBody = responseBody;
	}

	public Map<String, List<String>> getResponseHeaders() {
		return responseHeaders;
	}

	public void addResponseHeader(String name, String value) {
		// The first value of a name creates its list, and later ones append: two Set-Cookie adds
		// give one key with two values. Names are case-sensitive, so Content-Type and content-type
		// are separate keys.
		responseHeaders.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
	}
}
