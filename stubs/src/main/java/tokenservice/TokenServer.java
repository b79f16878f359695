// Stand-in for SiteImprove's token service: not the real service. It answers on localhost only.
package tokenservice;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.UUID;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

/**
 * Answers GET /auth/token?cms=VERSION with {"token":"..."}, a new random token each time.
 */
public class TokenServer {

    /**
     * @param args The port, 8081 when none is given
     */
    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
    }

    /**
     * @param port The port, 0 for any free one
     * @return the started server
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/auth/token", exchange -> {
            byte[] body = new JSONObject().put("token", UUID.randomUUID().toString()).toString().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
