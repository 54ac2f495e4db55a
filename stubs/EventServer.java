// Stand-in for the analytics server (add_event_sand.php), which can't be had here.
// Run: java stubs/EventServer.java [port]  (listens on 127.0.0.1, port 8080 by default)
// POST /add_event_sand.php: prints the event's form fields on one line and answers 200.
// Any other path answers 404, any other method 405.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class EventServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            int code = 404;
            if (exchange.getRequestURI().getPath().equals("/add_event_sand.php")) {
                code = 405;
                if (exchange.getRequestMethod().equals("POST")) {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    StringBuilder line = new StringBuilder("event:");
                    for (String field : body.split("&")) {
                        line.append(' ').append(URLDecoder.decode(field, StandardCharsets.UTF_8));
                    }
                    System.out.println(line);
                    code = 200;
                }
            }
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        System.out.println("analytics stand-in listening on http://127.0.0.1:" + port + "/add_event_sand.php");
    }
}
