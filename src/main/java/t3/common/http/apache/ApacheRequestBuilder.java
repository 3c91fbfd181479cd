/*
 * Wraps one Apache request and applies each builder call to it directly. execute then passes the
 * request and the proxy selector to a new ApacheExecutor. The User-Agent header is set at
 * construction, so a later withHeader call for that name replaces it.
 */
package t3.common.http.apache;

import java.io.IOException;
import java.net.ProxySelector;
import java.util.function.Consumer;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;

import t3.common.http.HttpRequestBuilder;
import t3.common.http.HttpResult;
import t3.common.http.UserAgent;

class ApacheRequestBuilder implements HttpRequestBuilder {
	private final HttpRequestBase request;
	private final ProxySelector proxySelector;

	ApacheRequestBuilder(final HttpRequestBase request, final ProxySelector proxySelector) {
		this.request = request;
		this.request.setHeader("User-Agent", UserAgent.buildUserAgent());

		this.proxySelector = proxySelector;
	}

	@Override
	public HttpRequestBuilder withBearerToken(final String accessToken) {
		// addHeader appends, so calling this twice sends two Authorization headers. withHeader, by
		// contrast, replaces any existing value.
		request.addHeader("Authorization", "Bearer " + accessToken);
		return this;
	}

	@Override
	public HttpRequestBuilder withHeader(final String name, final String value) {
		request.setHeader(name, value);
		return this;
	}

	@Override
	public HttpRequestBuilder withTimeout(final int milliseconds) {
		// Sets only the connect timeout. The socket read timeout keeps whatever the current config
		// holds.
		applyConfig(request, (builder) -> {
			builder.setConnectTimeout(milliseconds);
		});
		return this;
	}

	@Override
	public HttpResult execute() throws IOException {
		final ApacheExecutor executor = new ApacheExecutor();

		return executor.execute(request, proxySelector);
	}

	/**
	 * Copies the request's existing config, or DEFAULT when none is set, so settings applied
	 * earlier survive each change.
	 */
	private static void applyConfig(final HttpRequestBase request, final Consumer<RequestConfig.Builder> callback) {
		RequestConfig config = request.getConfig();
		if (config == null) {
			config = RequestConfig.DEFAULT;
		}

		RequestConfig.Builder builder = RequestConfig.copy(config);
		callback.accept(builder);
		request.setConfig(builder.build());
	}
}
