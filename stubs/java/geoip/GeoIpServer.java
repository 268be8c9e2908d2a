// Stand-in for the outside geo-IP service that DeviceUtils.fetchPublicIpInfo asks, served on loopback:
// the same JSON shape, with the caller's address as ip and, having no place database, only whether
// that address is a reserved one as its country.
package geoip;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class GeoIpServer {
    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            InetAddress caller = exchange.getRemoteAddress().getAddress();
            boolean reserved = caller.isLoopbackAddress() || caller.isSiteLocalAddress() || caller.isLinkLocalAddress();
            byte[] body = String.format("{\"ip\":\"%s\",\"data\":{\"country\":\"%s\",\"city\":\"\",\"district\":\"\"}}",
                    caller.getHostAddress(), reserved ? "Reserved" : "Unknown").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
