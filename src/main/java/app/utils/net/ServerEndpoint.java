/*
 * Declares two accessors that an implementing class supplies: a host string and an integer port.
 */
package app.utils.net;

public interface ServerEndpoint {
    String getHost();

    int getPort();
}
