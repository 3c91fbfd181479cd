/*
 * Holds one HTTP response (status code, reason phrase, headers and body text) in final fields and
 * parses the body with Gson on request. Header names are lower-cased when the result is built and
 * again on each lookup, so lookups ignore case. Values whose names differ only in case end up
 * merged into one list.
 */
package t3.common.http;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class HttpResult {
	private final int statusCode;
	private final String reasonPhrase;
	private final Map<String, List<String>> headers;
	private final String body;

	public HttpResult(final int statusCode,
	                  final String reasonPhrase,
	                  final Map<String, List<String>> headers,
	                  final String body) {
		this.statusCode = statusCode;
		this.reasonPhrase = reasonPhrase;
		this.headers = normalizeHeaders(headers);
		this.body = body;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getReasonPhrase() {
		return reasonPhrase;
	}

	public List<String> getHeaderValues(String name) {
		// An unknown header name yields an empty list rather than null; a null name throws
		// NullPointerException inside normalizeKey.
		return headers.getOrDefault(normalizeKey(name), Collections.emptyList());
	}

	public String getBody() {
		return body;
	}

	public JsonObject parseBodyObject() {

		// A null, empty or whitespace-only body gives an empty object instead of a parse error; a
		// body holding valid JSON that is not an object makes getAsJsonObject throw
		// IllegalStateException.
		if (StringUtils.isBlank(body)) {
			return new JsonObject();
		} else {
			final JsonParser parser = new JsonParser();

			return parser.parse(body).getAsJsonObject();
		}

	}

	public JsonArray parseBodyArray() {
		// Same blank-body rule as parseBodyObject, but a non-array JSON body throws on
		// getAsJsonArray.
		if (StringUtils.isBlank(body)) {
			return new JsonArray();
		} else {
			final JsonParser parser = new JsonParser();

			return parser.parse(body).getAsJsonArray();
		}
	}

	// Header names are compared case-insensitively, so they are stored lower-cased.
	private static Map<String, List<String>> normalizeHeaders(Map<String, List<String>> headers) {
		final Map<String, List<String>> normalizedHeaders = new HashMap<>();

		// The input map must not be null. For example, "Content-Type" -> [a] and "content-type" ->
		// [b] both land under "content-type" as [a, b] or [b, a], depending on the map's iteration
		// order.
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			normalizedHeaders
					.computeIfAbsent(normalizeKey(entry.getKey()), (k) -> new ArrayList<>())
					.addAll(entry.getValue());
		}

		return normalizedHeaders;
	}

	private static String normalizeKey(final String headerName) {
		// A fixed locale keeps lower-casing the same on every machine, whatever the default locale
		// is.
		return headerName.toLowerCase(Locale.ENGLISH);
	}
}
