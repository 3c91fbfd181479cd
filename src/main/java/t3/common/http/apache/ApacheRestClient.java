/*
 * Implements RestClient on Apache HttpClient. Each verb method builds the matching request object,
 * attaches any body together with its Content-Type, and wraps the request in an
 * ApacheRequestBuilder. Every builder shares this client's proxy selector; a null selector means
 * no proxy at execution time. Nothing is sent until execute is called on the returned builder.
 */
package t3.common.http.apache;

import java.net.ProxySelector;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

import t3.common.http.HttpRequestBuilder;
import t3.common.http.RestClient;

public class ApacheRestClient implements RestClient {
	private final ProxySelector proxySelector;

	public ApacheRestClient(ProxySelector proxySelector) {
		this.proxySelector = proxySelector;
	}

	@Override
	public HttpRequestBuilder get(final URI uri) {
		return new ApacheRequestBuilder(new HttpGet(uri), proxySelector);
	}

	@Override
	public HttpRequestBuilder post(final URI uri) {
		return new ApacheRequestBuilder(new HttpPost(uri), proxySelector);
	}

	@Override
	public HttpRequestBuilder postForm(final URI uri, final Map<String, String> params) {
		final HttpPost request = new HttpPost(uri);
		// The header is set explicitly as well as being carried by the form entity.
		request.addHeader("Content-Type", "application/x-www-form-urlencoded");

		// Names and values are percent-encoded as UTF-8, in the map's iteration order. For
		// example, {"q": "a b"} becomes the body q=a+b.
		final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(toNameValuePairs(params), StandardCharsets.UTF_8);
		request.setEntity(entity);

		return new ApacheRequestBuilder(request, proxySelector);
	}

	@Override
	public HttpRequestBuilder postJson(final URI uri, final String json) {
		final HttpPost request = new HttpPost(uri);

		request.addHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
		// ContentType.APPLICATION_JSON carries a UTF-8 charset, so the string is encoded as UTF-8
		// bytes.
		final StringEntity content = new StringEntity(json, ContentType.APPLICATION_JSON);
		request.setEntity(content);

		return new ApacheRequestBuilder(request, proxySelector);
	}

	@Override
	public HttpRequestBuilder delete(final URI uri) {
		return new ApacheRequestBuilder(new HttpDelete(uri), proxySelector);
	}

	@Override
	public HttpRequestBuilder putJson(final URI uri, final String json) {
		final HttpPut request = new HttpPut(uri);

		request.addHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
		final StringEntity content = new StringEntity(json, ContentType.APPLICATION_JSON);
		request.setEntity(content);

		return new ApacheRequestBuilder(request, proxySelector);
	}

	@Override
	public HttpRequestBuilder patchJson(final URI uri, final String json) {
		// Uses a real PATCH request here. GoogleRestClient instead sends a POST with an override
		// header.
		final HttpPatch request = new HttpPatch(uri);

		request.addHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
		final StringEntity content = new StringEntity(json, ContentType.APPLICATION_JSON);
		request.setEntity(content);

		return new ApacheRequestBuilder(request, proxySelector);
	}

	/**
	 * Produces one pair per map entry, in the map's iteration order.
	 */
	private static List<NameValuePair> toNameValuePairs(final Map<String, String> params) {
		return params.entrySet().stream()
				.map((entry) -> new BasicNameValuePair(entry.getKey(), entry.getValue()))
				.collect(Collectors.toList());
	}
}
