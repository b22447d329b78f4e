// Stand-in for the game's network client. The real one speaks the game's own protocol over UDP,
// which no served package speaks; this one speaks a plain line protocol over TCP (one message a
// line, fields split by a tab, a line break inside a field written as \n) to GameServer.
package stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GameClient {
    /** Called on the client's own thread. */
    public interface Listener {
        void onConnected();

        void onMessage(String[] fields);

        /** clean: the server closed the connection; else it was reset or never made. */
        void onClose(boolean clean);
    }

    private final Listener listener;
    // Connecting and sending run here, in order, never on the caller's thread.
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private volatile Socket socket;
    private volatile boolean closed;
    private PrintWriter out;

    public GameClient(Listener listener) {
        this.listener = listener;
    }

    /** Connects and sends "join nick" first. */
    public void connect(final String host, final int port, String nick) {
        writer.execute(() -> {
            try {
                socket = new Socket(host, port);
                out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
                new Thread(this::read).start();
            } catch (IOException e) {
                if (!closed) listener.onClose(false);
                close();
            }
        });
        send("join", nick);
    }

    public synchronized void send(String... fields) {
        if (closed) return;
        final String line = line(fields);
        writer.execute(() -> {
            if (out != null) out.println(line);
        });
    }

    /** Leaves without telling the listener. */
    public synchronized void close() {
        if (closed) return;
        closed = true;
        writer.execute(() -> {
            try {
                if (socket != null) socket.close();
            } catch (IOException ignored) {
            }
        });
        writer.shutdown();
    }

    private void read() {
        boolean clean = false;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            if (!closed) listener.onConnected();
            String line;
            while ((line = in.readLine()) != null) {
                if (!closed) listener.onMessage(fields(line));
            }
            clean = true;
        } catch (IOException ignored) {
        }
        if (!closed) listener.onClose(clean);
        close();
    }

    public static String line(String... fields) {
        return String.join("\t", fields).replace("\n", "\\n");
    }

    public static String[] fields(String line) {
        String[] f = line.split("\t", -1);
        for (int i = 0; i < f.length; i++) f[i] = f[i].replace("\\n", "\n");
        return f;
    }
}
