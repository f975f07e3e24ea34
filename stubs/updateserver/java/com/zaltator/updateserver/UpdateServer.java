// Stand-in for the app's update server (which can't be had here), written for this app: a plain HTTP
// server on this machine that serves a folder (stubs/updateserver/www: the app-update and firmware
// JSON, the firmware zips, an APK), writing its own address into the JSON where it says
// http://update.server. Run: java stubs/updateserver/java/com/zaltator/updateserver/UpdateServer.java [PORT [FOLDER]]
package com.zaltator.updateserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {
    private static final String HERE = "http://update.server";   // the JSON's placeholder for this server's address

    private final HttpServer http;
    public final String url;   // http://127.0.0.1:PORT, what -Dupdate.server takes

    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "stubs/updateserver/www"));
        System.out.println("Update server at " + server.url + " (run the app with -Dupdate.server=" + server.url + ")");
    }

    /** Serves the folder on the given port of 127.0.0.1 (0: a free one) until stop(). */
    public UpdateServer(int port, File folder) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        url = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            if (body != null && file.getName().endsWith(".json")) body = new String(body, UTF_8).replace(HERE, url).getBytes(UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
    }

    public void stop() {
        http.stop(0);
    }
}
