/*
 * Stand-in for the menu service that R.string.sydavia_json_get_menu names, which is not available here.
 * It answers a POST of {"applicationId": "..."} with the menu stored for that application:
 * the JSON array in <folder>/<applicationId>.json, or 404 for an application it doesn't know.
 * Start it with: java stubs/menuservice/MenuService.java [port] [folder]
 */
package menuservice;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MenuService {

    private static final Pattern APPLICATION_ID = Pattern.compile("\"applicationId\"\\s*:\\s*\"([^\"]*)\"");

    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher applicationId = APPLICATION_ID.matcher(body);
            Path menu = folder.resolve((applicationId.find() ? applicationId.group(1) : "") + ".json");
            if (Files.isRegularFile(menu)) {
                byte[] answer = Files.readAllBytes(menu);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/menuservice/menus");
        start(port, folder);
        System.out.println("Menu service on http://localhost:" + port + "/menu, menus from " + folder);
    }
}
