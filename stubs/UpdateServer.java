/*
 * Stand-in for the update server at UpdateService.HOST, which can't be had here.
 * A small HTTP server on this machine: GET or POST of any path answers with the file of the
 * given folder that bears the path's last name (/gbh/apk/version.txt -> folder/version.txt),
 * 404 where the folder has none. What it serves is what the folder holds.
 * Start: java stubs/UpdateServer.java stubs/update 8080
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UpdateServer {

    public static HttpServer start(Path folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = folder.resolve(path.substring(path.lastIndexOf('/') + 1));
            String method = exchange.getRequestMethod();
            if (!method.equals("GET") && !method.equals("POST")) {
                exchange.sendResponseHeaders(405, -1);
            } else if (Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("serving " + args[0] + " at http://127.0.0.1:" + server.getAddress().getPort());
    }
}
