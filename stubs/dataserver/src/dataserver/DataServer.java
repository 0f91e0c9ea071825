/*
 * Stand-in for the maker's timetable data server, which can't be had here. It speaks the same
 * protocol: POST /getfilename.php (form fields DataVersion, AppVersion, LanguageCode) answers
 * JSON {ResultCode, DataVersion, Message, FileName}, with ResultCode 1 only when its own data
 * version is newer than the app's; GET /files/NAME answers a zip of the feed in stubs/dataserver/feed,
 * made on request.
 *
 * Start: java stubs/dataserver/src/dataserver/DataServer.java   (port 80 of 127.0.0.1; the app's
 * host names point there through the JVM setting -Djdk.net.hosts.file=stubs/dataserver/hosts)
 */
package dataserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DataServer {

    // version of the feed this server holds; the app ships with data version 3
    public static final int DATA_VERSION = 4;
    public static final String[] FEED_FILES = {"calendar.txt", "calendar_dates.txt", "routes.txt",
            "stop_times.txt", "stops.txt", "trips.txt"};

    public static void main(String[] args) throws IOException {
        start(80, new File("stubs/dataserver/feed"));
        System.out.println("data server stand-in on http://127.0.0.1:80, data version " + DATA_VERSION);
    }

    public static HttpServer start(int port, File feedDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/getfilename.php", exchange -> answerFileName(exchange));
        server.createContext("/files/", exchange -> answerFile(exchange, feedDir));
        server.start();
        return server;
    }

    static String fileName() {
        return "metro_data_" + DATA_VERSION + ".zip";
    }

    static void answerFileName(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        int appVersion = Integer.parseInt(form.get("DataVersion"));
        byte[] answer = appVersion < DATA_VERSION
                ? json(1, "K dispozici jsou nové jízdní řády.", fileName())
                : json(0, "Jízdní řády jsou aktuální.", "");
        send(exchange, 200, answer, "application/json; charset=utf-8");
    }

    static void answerFile(HttpExchange exchange, File feedDir) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        if (!name.equals(fileName())) {
            send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8), "text/plain");
            return;
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String file : FEED_FILES) {
                out.putNextEntry(new ZipEntry(file));
                out.write(Files.readAllBytes(new File(feedDir, file).toPath()));
                out.closeEntry();
            }
        }
        send(exchange, 200, zip.toByteArray(), "application/zip");
    }

    static byte[] json(int resultCode, String message, String fileName) {
        return ("{\"ResultCode\":" + resultCode + ",\"DataVersion\":" + DATA_VERSION + ",\"Message\":\"" + message
                + "\",\"FileName\":\"" + fileName + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
