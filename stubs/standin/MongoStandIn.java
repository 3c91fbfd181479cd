package standin;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stand-in for a MongoDB server: starts de.bwaldvogel:mongo-java-server with its in-memory
 * backend on 127.0.0.1. The port is the system property "mongo.port" (27017 by default); port 0
 * picks a free one. Data lives only as long as the process.
 */
public final class MongoStandIn {

    private final MongoServer server = new MongoServer(new MemoryBackend());
    private final InetSocketAddress address;

    public MongoStandIn(int port) {
        server.bind("127.0.0.1", port);
        address = server.getLocalAddress();
    }

    public int getPort() {
        return address.getPort();
    }

    public String getConnectionString() {
        return "mongodb://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        MongoStandIn standIn = new MongoStandIn(Integer.getInteger("mongo.port", 27017));
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        System.out.println("MongoDB stand-in listening on " + standIn.getConnectionString());
        new CountDownLatch(1).await();
    }
}
