// Stand-in for the game server, for tests and tries: listens on 127.0.0.1, hands out what the bots
// sent, one line each with its fields split by a tab, and speaks GameClient's line protocol.
package stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class GameServer {
    private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private volatile Socket client;

    public GameServer() throws IOException {
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    final Socket s = server.accept();
                    client = s;
                    new Thread(() -> read(s)).start();
                }
            } catch (IOException ignored) {
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The next line that a bot sent, or null when none came within the given time. */
    public String next(long millis) throws InterruptedException {
        return received.poll(millis, TimeUnit.MILLISECONDS);
    }

    /** Sends one message to the bot that connected last. */
    public void send(String... fields) throws IOException {
        PrintWriter out = new PrintWriter(new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8), true);
        out.println(GameClient.line(fields));
    }

    /** Closes the bot's connection cleanly (a disconnect). */
    public void close() throws IOException {
        client.shutdownOutput();
    }

    /** Resets the bot's connection (a lost connection). */
    public void reset() throws IOException {
        client.setSoLinger(true, 0);
        client.close();
    }

    public void stop() throws IOException {
        server.close();
        if (client != null) client.close();
    }

    private void read(Socket s) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) received.add(line);
        } catch (IOException ignored) {
        }
    }
}
