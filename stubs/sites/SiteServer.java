package sites;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

/**
 * Stand-in for the outside sites the app reaches (the game data site, its emulator configs and
 * the app store), on a loopback port. Every answer comes from the data folder: a request's path
 * names a file under it, or a folder whose "index" file answers; a POST to an existing folder or
 * file answers 200, as the reachability check wants; anything else is 404.
 */
public class SiteServer {

    private final HttpServer server;

    public SiteServer(File data, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, data));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, File data) throws IOException {
        String root = data.getCanonicalPath();
        File target = new File(data, URI.create(exchange.getRequestURI().getRawPath()).getPath()).getCanonicalFile();
        boolean exists = target.exists() && (target.getPath().equals(root) || target.getPath().startsWith(root + File.separator));
        File file = target.isDirectory() ? new File(target, "index") : target;
        byte[] body = exists && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        if ("POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(exists ? 200 : 404, -1);
        } else if (body == null || "HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(body == null ? 404 : 200, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** Serves the data folder (first argument) on the port (second argument, 0 for any). */
    public static void main(String[] args) throws IOException {
        SiteServer server = new SiteServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Game data site: http://localhost:" + server.getPort() + "/gamedata");
        System.out.println("App store list: http://localhost:" + server.getPort() + "/appstore/api/v1/apps");
    }
}
