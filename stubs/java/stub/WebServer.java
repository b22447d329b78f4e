// Stand-in for the app's web service (update check and news message), for tests and tries on this
// machine. The app's URLs stay as they are: the JVM's proxy setting (http.proxyHost=127.0.0.1,
// http.proxyPort=port()) sends them here.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class WebServer {
    private final HttpServer server;

    /**
     * check_update.php answers updateText when the request's version is older than newestVersion,
     * else NONE; notif_last.php answers "<id>%<text>" when the request's ID is older than
     * newestMessageId, else -1.
     */
    public WebServer(final int newestVersion, final String updateText, final int newestMessageId, final String messageText) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/check_update.php", exchange ->
                answer(exchange, Integer.parseInt(param(exchange, "version")) < newestVersion ? updateText : "NONE"));
        server.createContext("/notif_last.php", exchange ->
                answer(exchange, Integer.parseInt(param(exchange, "ID")) < newestMessageId ? newestMessageId + "%" + messageText : "-1"));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String param(HttpExchange exchange, String name) {
        for (String pair : exchange.getRequestURI().getQuery().split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
