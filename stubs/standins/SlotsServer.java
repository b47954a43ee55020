package standins;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

/**
 * Stand-in for the slots game server, started on this machine with Constants.getSlotsServer() pointed at it:
 * /google_iab_verify keeps the last data it got and answers answer.
 */
public class SlotsServer {
    public static volatile String received;
    public static volatile String answer = "{\"code\":0}";

    public static void start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/google_iab_verify", exchange -> {
            received = URLDecoder.decode(exchange.getRequestURI().getRawQuery().substring(5), "UTF-8");
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(answer.getBytes("UTF-8"));
            exchange.close();
        });
        server.start();
        System.setProperty("slots.server", "http://localhost:" + server.getAddress().getPort());
    }
}
