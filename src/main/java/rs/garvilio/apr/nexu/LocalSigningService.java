/*
 * Serves the portal's page over HTTP on the loopback address, and the constructor binds and starts
 * the server. Both paths go through handle, which adds the CORS headers and answers preflights. It
 * rejects other methods with 405 and otherwise returns the versions or calls sign. sign turns the
 * JSON body into an AprSignatureRequest with toBean and runs the controller's wizard. It answers
 * with the raw document or with JSON holding the document in Base64, the upload answer or an error
 * with its status code. An exception escaping a handler becomes a 500 JSON error, and the exchange
 * is closed in every case.
 */
package rs.garvilio.apr.nexu;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.spi.DSSUtils;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import lu.nowina.nexu.api.flow.AprOperationStatus;

import org.jose4j.json.internal.json_simple.JSONObject;
import org.jose4j.json.internal.json_simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.apr.nexu.api.AprSignatureRequest;
import rs.garvilio.apr.nexu.api.AprSignatureResponse;
import rs.garvilio.apr.nexu.api.KDPException;
import rs.garvilio.apr.nexu.api.RestOperationResponse;
import rs.garvilio.apr.nexu.api.SignatureController;

/**
 * The local HTTP service the portal's page calls on 127.0.0.1: POST /sign with a JSON signature
 * request runs the signing wizard, GET /version tells the versions. Both answer the browser's CORS
 * preflight.
 */
public class LocalSigningService {
	private static final Logger logger = LoggerFactory.getLogger(LocalSigningService.class);

	private final HttpServer server;
	private final SignatureController controller;
	private final String appVersion;

	public LocalSigningService(SignatureController controller, String appVersion, int port) throws IOException {
		this.controller = controller;
		this.appVersion = appVersion;
		// Bound to loopback only, so other machines can't reach it; port 0 takes a free port, and
		// backlog 0 leaves the queue length to the system.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/sign", exchange -> handle(exchange, "POST"));
		server.createContext("/version", exchange -> handle(exchange, "GET"));
		// A cached pool runs each exchange on its own thread, so /version still answers while a
		// signing request is in progress.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/**
	 * The bound port, which differs from the argument when 0 was passed.
	 */
	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange, String method) throws IOException {
		try {
			Headers headers = exchange.getResponseHeaders();
			// Added before any branch, so every answer, errors included, carries them; exposing
			// Content-Disposition lets the page read the file name of a raw-document answer.
			headers.add("Access-Control-Allow-Origin", "*");
			headers.add("Access-Control-Expose-Headers", "Content-Disposition");
			if ("OPTIONS".equals(exchange.getRequestMethod())) {
				headers.add("Access-Control-Allow-Methods", method + ", OPTIONS");
				String requested = exchange.getRequestHeaders().getFirst("Access-Control-Request-Headers");
				// Echoes the headers the browser asked for, or allows Content-Type when it named
				// none; 204 with length -1 sends no body.
				headers.add("Access-Control-Allow-Headers", requested != null ? requested : "Content-Type");
				exchange.sendResponseHeaders(204, -1);
			} else if (!method.equals(exchange.getRequestMethod())) {
				answer(exchange, 405, json("status", "ERROR", "message", "Use " + method));
			} else if ("GET".equals(method)) {
				answer(exchange, 200, json("appVersion", appVersion, "caDatabaseVersion", controller.getCaDatabaseVersion(),
						"trustStoreVersion", controller.getTrustStoreVersion()));
			} else {
				sign(exchange);
			}
		} catch (Exception e) {
			logger.error("Error answering {}", exchange.getRequestURI(), e);
			// String.valueOf makes a null message the text "null" instead of a JSON null.
			answer(exchange, 500, json("status", "ERROR", "message", String.valueOf(e.getMessage())));
		} finally {
			exchange.close();
		}
	}

	private void sign(HttpExchange exchange) throws IOException {
		AprSignatureRequest request;
		try {
			// A body that parses but isn't an object fails the cast, and an unknown key makes
			// toBean throw; both get the same 400 as a parse error.
			Object parsed = new JSONParser().parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			request = toBean((JSONObject) parsed, AprSignatureRequest.class);
		} catch (Exception e) {
			answer(exchange, 400, json("status", "ERROR", "message", "Not a JSON signature request: " + e.getMessage()));
			return;
		}
		logger.info("Signature request: {}", request);

		AprSignatureResponse response;
		try {
			response = controller.signDocumentWizard(request);
		} catch (KDPException e) {
			// A KDPException keeps its own status; any other exception is reported as
			// SIGNATURE_WIZARD_EXCEPTION.
			answer(exchange, 500, error(e.getStatus(), e.getMessage(), request));
			return;
		} catch (Exception e) {
			logger.error("Signing wizard failed", e);
			answer(exchange, 500, error(AprOperationStatus.SIGNATURE_WIZARD_EXCEPTION, e.getMessage(), request));
			return;
		}
		// A null result is a 200 answer with status CANCELLED, not an error.
		if (response == null) {
			answer(exchange, 200, json("status", "CANCELLED"));
			return;
		}

		DSSDocument signed = response.getSignedDocument();
		String destination = request.getDocumentDestination();
		// Null flags count as false, and encoded implies attach. With encodedResponse true the
		// answer is JSON holding the Base64 document. With attachResponse true and no upload
		// answer, the answer is the raw bytes.
		boolean encoded = Boolean.TRUE.equals(request.getEncodedResponse())
				|| AprSignatureRequest.RESULT_IN_ENCODED_RESPONSE.equals(destination);
		boolean attach = encoded || Boolean.TRUE.equals(request.getAttachResponse())
				|| AprSignatureRequest.RESULT_IN_RESPONSE.equals(destination);
		RestOperationResponse upload = response.getUploadResponse();
		// The raw document is the answer only when nothing else has to be told but its name.
		if (attach && !encoded && upload == null) {
			exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + signed.getName() + "\"");
			answer(exchange, 200, signed.getMimeType().getMimeTypeString(), DSSUtils.toByteArray(signed));
			return;
		}
		JSONObject answer = json("status", "OK", "documentName", signed.getName());
		if (attach) {
			answer.put("document", Base64.getEncoder().encodeToString(DSSUtils.toByteArray(signed)));
		}
		if (upload != null) {
			answer.put("uploadResponse", json("code", upload.getResponseCode(), "contentType", upload.getResponseContentType(),
					"body", upload.getResponseBody()));
		}
		answer(exchange, 200, answer);
	}

	private static JSONObject error(AprOperationStatus status, String message, AprSignatureRequest request) {
		// errorRedirectURL comes from the request and is a JSON null when absent.
		return json("status", "ERROR", "code", status.getCode(), "label", status.getLabel(), "message", message,
				"errorRedirectURL", request.getErrorRedirectURL());
	}

	/**
	 * The bean whose properties the object's keys name; byte arrays come as Base64 and nested
	 * objects as beans. An unknown key or a value of the wrong type throws.
	 */
	static <B> B toBean(JSONObject json, Class<B> type) throws Exception {
		// Needs a no-argument constructor the caller can reach, else reflection throws.
		B bean = type.getDeclaredConstructor().newInstance();
		Map<String, PropertyDescriptor> properties = new HashMap<>();
		// Stopping at Object leaves out the getClass property, so a "class" key counts as unknown.
		for (PropertyDescriptor property : Introspector.getBeanInfo(type, Object.class).getPropertyDescriptors()) {
			properties.put(property.getName(), property);
		}
		for (Object key : json.keySet()) {
			PropertyDescriptor property = properties.get(key);
			if (property == null || property.getWriteMethod() == null) {
				throw new IllegalArgumentException("unknown property " + key);
			}
			Class<?> propertyType = property.getPropertyType();
			Object value = json.get(key);
			// json-simple parses numbers as Long or Double, so Float properties take any Number.
			// Other numeric properties get a plain cast, so 1 into an Integer property throws
			// ClassCastException. A null value for a primitive property makes invoke throw.
			Object converted = value == null ? null
					: propertyType == byte[].class ? Base64.getDecoder().decode((String) value)
					: propertyType == Float.class ? (Object) ((Number) value).floatValue()
					: value instanceof JSONObject ? toBean((JSONObject) value, propertyType)
					: propertyType.cast(value);
			property.getWriteMethod().invoke(bean, converted);
		}
		return bean;
	}

	@SuppressWarnings("unchecked")
	private static JSONObject json(Object... keysAndValues) {
		JSONObject object = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			object.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return object;
	}

	private static void answer(HttpExchange exchange, int status, JSONObject body) throws IOException {
		answer(exchange, status, "application/json; charset=UTF-8", body.toJSONString().getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		// Headers must be added before sendResponseHeaders, which sends them; the stream is closed
		// after the write, ending the body.
		exchange.getResponseHeaders().add("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
