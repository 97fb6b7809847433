/*
 * Stand-in for the show's scan web service (the server behind the scan_webservice string
 * resource), which cannot be had here. It answers GET /scan/<show code>?user=<id>&code=<scan>
 * from a JSON data file {"<show code>": {"<code>": {record}, ...}, ...}:
 *   known code   -> 200 {"status":"ok","scan":{record, "rawScan":"<code>"}}
 *   unknown code -> 200 {"status":"error","message":"unknown code"}
 *   unknown show -> 404 {"status":"error","message":"unknown show"}
 * Start (as the README shows): ScanServer <port> <data file>
 */
package com.syrivel.stubs.scanserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class ScanServer {

    private static final String PATH = "/scan/";

    private final JSONObject shows;
    private final HttpServer server;

    /**
     * Reads the data file and binds the loopback address; port 0 takes a free port.
     */
    public ScanServer(int port, File dataFile) throws IOException, ParseException {
        Reader reader = new InputStreamReader(Files.newInputStream(dataFile.toPath()), StandardCharsets.UTF_8);
        try {
            shows = (JSONObject) new JSONParser().parse(reader);
        } finally {
            reader.close();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @SuppressWarnings("unchecked")
    private void answer(HttpExchange exchange) throws IOException {
        JSONObject body = new JSONObject();
        Object codes = shows.get(exchange.getRequestURI().getPath().substring(PATH.length()));
        String code = parseQuery(exchange.getRequestURI().getRawQuery()).get("code");
        Object record = codes instanceof JSONObject ? ((JSONObject) codes).get(code) : null;
        if (record instanceof JSONObject) {
            JSONObject scan = new JSONObject();
            scan.putAll((JSONObject) record);
            scan.put("rawScan", code);
            body.put("status", "ok");
            body.put("scan", scan);
        } else {
            body.put("status", "error");
            body.put("message", codes instanceof JSONObject ? "unknown code" : "unknown show");
        }
        int status = codes instanceof JSONObject ? 200 : 404;
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> values = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    /**
     * Arguments: port, data file.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: ScanServer <port> <data file>");
            System.exit(2);
        }
        ScanServer scanServer = new ScanServer(Integer.parseInt(args[0]), new File(args[1]));
        scanServer.start();
        System.out.println("Scan service stand-in on http://127.0.0.1:" + scanServer.getPort() + PATH);
    }
}
