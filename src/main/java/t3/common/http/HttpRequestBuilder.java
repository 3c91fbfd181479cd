package t3.common.http;

import java.io.IOException;

/**
 * A request being prepared by a RestClient; execute() sends it.
 */
public interface HttpRequestBuilder {

	HttpRequestBuilder withBearerToken(final String accessToken);

	HttpRequestBuilder withHeader(final String name, final String value);

	HttpRequestBuilder withTimeout(final int milliseconds);

	HttpResult execute() throws IOException;
}
