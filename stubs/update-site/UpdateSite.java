/*
 * Stand-in for the vendor's update site, for trying the program's update check on this machine.
 * It is not part of the program.
 *
 * Start:  java stubs/update-site/UpdateSite.java NEWEST_VERSION [PORT]      (PORT defaults to 8099)
 * Then point the program at it with the UpdateSite key in common.props or -DUpdateSite=http://127.0.0.1:PORT/
 *
 * On any path it answers ?version=V&java=J[&userid=U] with an empty body when V is NEWEST_VERSION,
 * and with NEWEST_VERSION otherwise; a request without a version gets 400.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class UpdateSite {

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: java UpdateSite.java NEWEST_VERSION [PORT]");
            System.exit(1);
        }
        String newest = args[0];
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8099;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String version = null;
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("version=")) {
                    version = URLDecoder.decode(pair.substring(8), StandardCharsets.UTF_8);
                }
            }
            int status = version == null ? 400 : 200;
            String body = version == null ? "Missing version" : version.equals(newest) ? "" : newest;
            System.out.println(exchange.getRequestURI() + " -> " + status + " '" + body + "'");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("Update site stand-in on http://127.0.0.1:" + port + "/ (newest version " + newest + ")");
    }
}
