/*
 * Stand-in for Road Kill's hiscore server (http://scores.example/midp/hiscore/),
 * which is not rebuilt here. It speaks the protocol of unnamed.NetworkScoreStore
 * and keeps the best 10 scores in memory for as long as it runs.
 *
 *   java stubs/HiscoreServer.java PORT
 *
 * The game reaches it through the JVM's proxy setting:
 * -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT
 *
 * GET of the URL: an int count, then for each score writeUTF(name) and
 * writeInt(score), best first. GET with ?score=S&name=N: stores the score and
 * answers writeInt(0); with no name or a score that is no number it answers 1.
 */

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HiscoreServer {

    private static final List<Object[]> scores = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", HiscoreServer::handle);
        server.start();
        System.out.println("hiscore stand-in listening on localhost:" + args[0]);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) {
            out.writeInt(scores.size());
            for (Object[] entry : scores) {
                out.writeUTF((String) entry[0]);
                out.writeInt((Integer) entry[1]);
            }
        } else {
            out.writeInt(save(query));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.size());
        OutputStream body = exchange.getResponseBody();
        bytes.writeTo(body);
        body.close();
    }

    /** Stores the score the query names; 0 when stored, 1 when the query can't be used. */
    private static int save(String query) throws IOException {
        String name = null;
        int score;
        String scoreText = null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (pair.startsWith("name=")) name = value;
            else if (pair.startsWith("score=")) scoreText = value;
        }
        try {
            score = Integer.parseInt(scoreText);
        } catch (NumberFormatException e) {
            return 1;
        }
        if (name == null || name.trim().isEmpty()) return 1;
        int at = 0;
        while (at < scores.size() && (Integer) scores.get(at)[1] >= score) at++;
        scores.add(at, new Object[]{name, score});
        if (scores.size() > 10) scores.remove(10);
        return 0;
    }
}
