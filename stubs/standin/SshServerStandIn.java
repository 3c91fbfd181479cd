package standin;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * Stand-in for an SSH server that connections tunnel through: starts org.apache.sshd:sshd-core on
 * 127.0.0.1 with password login for one user and TCP forwarding (local and dynamic, so `ssh -D`
 * makes a SOCKS proxy) allowed. The port is the system property "ssh.port" (2222 by default; 0
 * picks a free one), the user and password "ssh.user" and "ssh.password" (tester/secret by
 * default). The host key is made anew on each start.
 */
public final class SshServerStandIn {

    private final SshServer server = SshServer.setUpDefaultServer();

    public SshServerStandIn(int port, String user, String password) throws IOException {
        server.setHost("127.0.0.1");
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        server.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        server.start();
    }

    public int getPort() {
        return server.getPort();
    }

    public void stop() throws IOException {
        server.stop(true);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        SshServerStandIn standIn = new SshServerStandIn(Integer.getInteger("ssh.port", 2222),
                System.getProperty("ssh.user", "tester"), System.getProperty("ssh.password", "secret"));
        System.out.println("SSH server stand-in listening on 127.0.0.1:" + standIn.getPort());
        new CountDownLatch(1).await();
    }
}
