// Stand-in for the theme host, which can't be reached here: serves the files of one folder as
// /apis/theme/images/p30/wallpapers/<name> on a free loopback port, and makes that port the JVM's
// HTTP proxy, so that requests for BASE_URL's host reach it. A name the folder lacks gets a 404.
package themehost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ThemeHost {

    private static final String WALLPAPERS = "/apis/theme/images/p30/wallpapers/";

    private final HttpServer server;

    public ThemeHost(final File folder) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                File file = new File(folder, path.substring(Math.min(path.length(), WALLPAPERS.length())));
                if (!path.startsWith(WALLPAPERS) || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] body = Files.readAllBytes(file.toPath());
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            }
        });
        server.start();
        System.setProperty("http.proxyHost", loopback.getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }
}
