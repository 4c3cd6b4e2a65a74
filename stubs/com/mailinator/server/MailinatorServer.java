// Stand-in for the Mailinator web API server, which can't be had here. It answers the client's
// two calls under /api on 127.0.0.1 from a JSON data file of delivered mail:
// {"token": the API token it accepts, "inboxes": {name: [{id, from, fromfull, subject, parts}]}}.
package com.mailinator.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MailinatorServer {

    /** Starts serving the mail in dataFile on 127.0.0.1:port (0 for a free port). */
    public static HttpServer start(int port, File dataFile) throws IOException, JSONException {
        // The data file is read only once, when the server starts, so mail added to it later never
        // shows up, unlike the live service, whose inboxes fill as mail arrives.
        JSONObject mail = new JSONObject(
                new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", exchange -> {
            try {
                answer(exchange, mail);
            } catch (JSONException e) {
                send(exchange, 500, new JSONObject());
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, JSONObject mail)
            throws IOException, JSONException {
        Map<String, String> query = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(URLDecoder.decode(nameValue[0], "UTF-8"),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        if (!mail.getString("token").equals(query.get("token"))) {
            send(exchange, 401, new JSONObject().put("error", "bad token"));
            return;
        }
        JSONObject inboxes = mail.getJSONObject("inboxes");
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/api/inbox")) {
            JSONArray delivered = inboxes.optJSONArray(String.valueOf(query.get("to")));
            JSONArray messages = new JSONArray();
            for (int i = 0; delivered != null && i < delivered.length(); i++) {
                JSONObject msg = delivered.getJSONObject(i);
                messages.put(new JSONObject().put("id", msg.getString("id"))
                        .put("from", msg.getString("from"))
                        .put("fromfull", msg.getString("fromfull"))
                        .put("subject", msg.getString("subject")));
            }
            send(exchange, 200, new JSONObject().put("messages", messages));
            return;
        }
        if (path.equals("/api/email")) {
            for (Iterator<String> names = inboxes.keys(); names.hasNext(); ) {
                JSONArray delivered = inboxes.getJSONArray(names.next());
                for (int i = 0; i < delivered.length(); i++) {
                    if (delivered.getJSONObject(i).getString("id").equals(query.get("id"))) {
                        send(exchange, 200, new JSONObject().put("data", delivered.get(i)));
                        return;
                    }
                }
            }
        }
        send(exchange, 404, new JSONObject().put("error", "not found"));
    }

    private static void send(HttpExchange exchange, int status, JSONObject body)
            throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
