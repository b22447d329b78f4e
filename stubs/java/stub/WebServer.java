// Stand-in for the app's web service (update check and news message), for tests and tries on this
// machine. It answers over HTTPS with a certificate for service.example that the JDK's keytool
// makes and that this JVM then trusts (javax.net.ssl.trustStore). The app's URLs stay as they are:
// the JVM's proxy setting (https.proxyHost=127.0.0.1, https.proxyPort=port()) sends them to this
// proxy, whose CONNECT tunnel ends at the HTTPS server.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebServer {
    private static final String HOST = "service.example";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static SSLContext context;

    private final HttpsServer server;
    private final ServerSocket proxy;

    /**
     * check_update.php answers updateText when the request's version is older than newestVersion,
     * else NONE; notif_last.php answers "<id>%<text>" when the request's ID is older than
     * newestMessageId, else -1.
     */
    public WebServer(final int newestVersion, final String updateText, final int newestMessageId, final String messageText) throws IOException {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context()));
        server.createContext("/check_update.php", exchange ->
                answer(exchange, Integer.parseInt(param(exchange, "version")) < newestVersion ? updateText : "NONE"));
        server.createContext("/notif_last.php", exchange ->
                answer(exchange, Integer.parseInt(param(exchange, "ID")) < newestMessageId ? newestMessageId + "%" + messageText : "-1"));
        server.start();
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(this::tunnel);
    }

    public int port() {
        return proxy.getLocalPort();
    }

    public void stop() {
        server.stop(0);
        try {
            proxy.close();
        } catch (IOException ignored) {
        }
    }

    // Answers each CONNECT, then passes the bytes both ways between the client and the HTTPS server
    private void tunnel() {
        try {
            while (true) {
                Socket client = proxy.accept();
                InputStream in = client.getInputStream();
                // The request's head ends with an empty line
                int b, last = 0;
                while ((b = in.read()) != -1 && (last = last << 8 | b) != 0x0d0a0d0a) ;
                Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                pipe(in, target);
                pipe(target.getInputStream(), client);
            }
        } catch (IOException ignored) {
            // The proxy was closed
        }
    }

    private static void pipe(InputStream in, Socket to) {
        daemon(() -> {
            try (OutputStream out = to.getOutputStream()) {
                in.transferTo(out);
            } catch (IOException ignored) {
            }
        });
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    // Made once per JVM: the server's key and certificate, which the JVM's clients then trust
    private static synchronized SSLContext context() throws IOException {
        if (context != null) return context;
        try {
            File keys = File.createTempFile("web", ".p12");
            keys.delete();
            keys.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "web", "-keyalg", "RSA", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST,
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", new String(PASSWORD))
                    .inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keys)) {
                store.load(in, PASSWORD);
            }

            // The client trusts the certificate that the key store holds
            System.setProperty("javax.net.ssl.trustStore", keys.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(store, PASSWORD);
            context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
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
