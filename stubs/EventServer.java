/*
 * Stand-in for the event server that RTRemote long-polls; not part of the library.
 * java stubs/EventServer.java PORT: each non-blank line on standard input is one event, passed on
 * as it is; a GET answers those queued since the last answer as one JSON array, waiting up to 10 s
 * for the first. It ends when its input ends.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class EventServer {

    public static void main(final String[] args) throws Exception {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            final List<String> answer = new ArrayList<>();
            try {
                final String first = events.poll(10, TimeUnit.SECONDS);
                if (first != null) {
                    answer.add(first);
                    events.drainTo(answer);
                }
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            final byte[] body = ("[" + String.join(",", answer) + "]").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                events.add(line);
            }
        }
        server.stop(0);
    }
}
