/*
 * Stand-in for the game's online ranking server (games.studio.example:8080/gamma/req), which cannot
 * be had here. It is a small HTTP server on this machine only (the loopback address) that keeps each
 * nick's best score in memory and answers the game's two requests from what it was sent:
 *   req?MAX/R/<nick>/<game>/<points>     keeps the score, answers INF=<nick>=<kept score>=
 *   req?GMRR/R/0/<game>/<count>/0/R      answers GMRR-OK=<n>= and <nick>=<score>.00= for the n best
 * Anything else gets ERR. Starting it points this JVM's http.proxyHost and http.proxyPort at it, so
 * the game's requests reach it with the URL in the code as written.
 * main starts it on a free port, then the game in MicroEmulator's window (org.microemu.app.Main).
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankingServer {

    private final Map<String, Map<String, Integer>> scores = new HashMap<>();
    private HttpServer server;

    public static void main(String[] args) throws Exception {
        new RankingServer().start(0);
        org.microemu.app.Main.main(args);
    }

    /** Listens on the loopback port (0: any free one) and points this JVM's HTTP proxy at it. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/gamma/req", exchange -> {
            byte[] body = answer(exchange.getRequestURI().getRawQuery()).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", server.getAddress().getAddress().getHostAddress());
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    synchronized String answer(String query) {
        String[] field = query == null ? new String[0] : query.split("/");
        try {
            if (field.length == 5 && field[0].equals("MAX")) {
                Map<String, Integer> game = scores.computeIfAbsent(field[3], g -> new HashMap<>());
                int kept = game.merge(field[2], Integer.parseInt(field[4]), Math::max);
                return "INF=" + field[2] + "=" + kept + "=";
            }
            if (field.length == 7 && field[0].equals("GMRR")) {
                List<Map.Entry<String, Integer>> best =
                        new ArrayList<>(scores.getOrDefault(field[3], new HashMap<>()).entrySet());
                best.sort((a, b) -> b.getValue() - a.getValue());
                best = best.subList(0, Math.min(best.size(), Integer.parseInt(field[4])));
                StringBuilder reply = new StringBuilder("GMRR-OK=" + best.size() + "=");
                for (Map.Entry<String, Integer> place : best) {
                    reply.append(place.getKey()).append('=').append(place.getValue()).append(".00=");
                }
                return reply.toString();
            }
        } catch (NumberFormatException e) {
        }
        return "ERR";
    }
}
