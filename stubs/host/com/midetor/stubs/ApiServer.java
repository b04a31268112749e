package com.midetor.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the web API behind HttpConstants.BASE_URL, on 127.0.0.1: the newest app version,
 * the newest firmware (its metadata and the file at its downloadUrl), the app-download page, and
 * posted feedback, which it keeps in {@link #feedback}. Answers code 1000 on success, another code
 * with a message on a bad request. One server serves a whole run.
 */
public class ApiServer {
    private static ApiServer instance;

    public final String url;
    public volatile int appVersion = 1;
    public volatile String firmwareVersion = "1.2.4";
    /** The newest firmware file; none is found while null. */
    public volatile byte[] firmware = new byte[3000];
    /** Each posted feedback as it arrived: feedType, feedContact, feedContent. */
    public final List<JsonObject> feedback = new CopyOnWriteArrayList<>();

    private ApiServer(HttpServer server) {
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) (i * 31 + 7);
        }
        server.createContext("/kuais/lutrack/zen/kZenVersion/getZenVersion",
                e -> json(e, "{\"code\":1000,\"message\":\"ok\",\"data\":{\"version\":" + appVersion + "}}"));
        server.createContext("/kuais/lutrack/zen/kZenOta/getZenOtaLast", e -> json(e,
                "{\"code\":1000,\"message\":\"ok\",\"data\":{\"version\":\"" + firmwareVersion
                        + "\",\"versionNum\":" + firmwareVersion.replace(".", "") + ",\"name\":\"firmware\""
                        + ",\"downloadUrl\":\"" + url + "firmware/" + firmwareVersion + ".bin\"}}"));
        server.createContext("/firmware/", e -> {
            byte[] file = firmware;
            send(e, file == null ? 404 : 200, "application/octet-stream", file == null ? new byte[0] : file);
        });
        server.createContext("/zenAppDown/", e -> send(e, 200, "text/html",
                ("<html><body>App " + appVersion + "</body></html>").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/kuais/lutrack/zen/kZenFeedback/addFeedBack", this::addFeedback);
        server.start();
    }

    /** The run's server, started on first use. */
    public static synchronized ApiServer get() {
        if (instance == null) {
            try {
                instance = new ApiServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    private void addFeedback(HttpExchange exchange) throws IOException {
        JsonObject body = new Gson().fromJson(new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8), JsonObject.class);
        if (body == null || !body.has("feedContent") || body.get("feedContent").getAsString().trim().isEmpty()) {
            json(exchange, "{\"code\":1001,\"message\":\"反馈内容不能为空\"}");
            return;
        }
        feedback.add(body);
        json(exchange, "{\"code\":1000,\"message\":\"ok\",\"data\":\"ok\"}");
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
