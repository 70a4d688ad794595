// STAND-IN for the product update service that WebServices.checkUpdate posts to.
// Start: java UpdateServer.java <port> <latest version> [download address]
// For each POST it reads the JSON request and answers one JSON line: an update is
// required when the request's VERSION_NAME is older than the latest version.
// Port 0 picks a free port; the first line printed names the port.

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int difference = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    public static void main(String[] args) throws Exception {
        String latest = args[1];
        String address = args.length > 2 ? args[2] : "http://localhost/downloads/" + latest;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            Matcher version = Pattern.compile("\"VERSION_NAME\"\\s*:\\s*\"([0-9.]+)\"").matcher(body.toString("UTF-8"));
            boolean required = version.find() && compareVersions(version.group(1), latest) < 0;
            String answer = "{\"UPDATE_REQUIRED\":\"" + required + "\",\"RETURN_MESSAGE\":\""
                + (required ? "Version " + latest + " is available." : "You have the latest version.")
                + "\",\"RETURN_URL\":\"" + address + "\"}\n";
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("Update server on port " + server.getAddress().getPort() + ", latest version " + latest);
    }
}
