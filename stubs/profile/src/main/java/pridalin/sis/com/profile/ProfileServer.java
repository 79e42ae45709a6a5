/*
 * Stand-in for the profile server (an outside service that can't be had here): accepts the app's
 * POST of the phone profile at the path the app uses, prints and keeps each body, and answers 200,
 * or the status it is told to give, so the app's retries can be seen.
 *
 * Usage: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=pridalin.sis.com.profile.ProfileServer -Dexec.args=18080
 * and point the app at it with -Dprofile.addr=http://127.0.0.1:18080 (the pom does so for tests).
 */
package pridalin.sis.com.profile;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProfileServer {
    public static final String PATH = "/api/sc/mg/getProfileV3";
    /** Every body received, in order, whatever was answered. */
    public final List<String> bodies = new CopyOnWriteArrayList<>();
    /** The status answered to each POST. */
    public volatile int status = 200;
    private final HttpServer server;

    public ProfileServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if ("POST".equals(exchange.getRequestMethod())) {
                bodies.add(body);
                System.out.println("[profile] " + status + " <- " + body);
            }
            byte[] reply = "{}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders("POST".equals(exchange.getRequestMethod()) ? status : 405, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new ProfileServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
    }
}
