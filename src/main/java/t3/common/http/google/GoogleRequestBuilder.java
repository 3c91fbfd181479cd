/*
 * Wraps one Google HttpRequest, and each builder call changes that request's headers or settings
 * in place. execute disables exceptions for error statuses and copies the status, headers and body
 * text into an HttpResult.
 */
package t3.common.http.google;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import t3.common.http.HttpRequestBuilder;
import t3.common.http.HttpResult;
import t3.common.http.UserAgent;

class GoogleRequestBuilder implements HttpRequestBuilder {
	private final HttpRequest request;

	GoogleRequestBuilder(final HttpRequest request) {
		this.request = request;
		this.request.getHeaders().setUserAgent(UserAgent.buildUserAgent());
	}

	@Override
	public HttpRequestBuilder withBearerToken(final String accessToken) {
		final HttpHeaders headers = request.getHeaders();
		// Copies the existing values into a new list before appending, so the list read from the
		// headers is not changed in place. Each call adds one more Bearer value.
		List<String> authorization = headers.getAuthorizationAsList();
		if (authorization == null) {
			authorization = new ArrayList<>();
		} else {
			authorization = new ArrayList<>(authorization);
		}

		authorization.add("Bearer " + accessToken);
		headers.setAuthorization(authorization);

		return this;
	}

	@Override
	public HttpRequestBuilder withHeader(final String name, final String value) {
		request.getHeaders().set(name, value);
		return this;
	}

	@Override
	public HttpRequestBuilder withTimeout(final int milliseconds) {
		// Sets only the connect timeout; the read timeout stays at the library default.
		request.setConnectTimeout(milliseconds);
		return this;
	}

	@Override
	public HttpResult execute() throws IOException {
		// This makes 4xx and 5xx responses come back as an HttpResult with their status, instead
		// of being thrown as exceptions.
		request.setThrowExceptionOnExecuteError(false);

		final HttpResponse response = request.execute();

		final Map<String, List<String>> headers = new HashMap<>();
		for (String key : response.getHeaders().keySet()) {
			// Names are kept as the library reports them; HttpResult lower-cases them.
			headers.put(key, response.getHeaders().getHeaderStringValues(key));
		}

		return new HttpResult(
				response.getStatusCode(),
				response.getStatusMessage(),
				headers,
				response.parseAsString());
	}
}
