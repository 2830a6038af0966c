// Shared by the stand-in servers (SchedulesServer, TripPlannerServer): an HTTP server on
// 127.0.0.1 at a free port, answering every path through handle.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

abstract class LoopbackServer<S extends LoopbackServer<S>> {
    private HttpServer server;

    abstract void handle(HttpExchange ex) throws IOException;

    @SuppressWarnings("unchecked")
    public synchronized S start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", this::handle);
            server.start();
        }
        return (S) this;
    }

    /** http://127.0.0.1:port followed by path. */
    synchronized String url(String path) {
        if (server == null) throw new IllegalStateException("not started");
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }
}
