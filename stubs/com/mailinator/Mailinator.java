// Replacement for the Mailinator web API's Java client, which no registry serves. It makes the
// API's HTTP calls and parses their JSON answers. The API's address is
// https://api.mailinator.com/api unless the system property "mailinator.api" names another.
package com.mailinator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Mailinator {

    public static ArrayList<InboxMessage> getInboxMessages(String apiKey, String inbox)
            throws IOException {
        try {
            JSONArray messages = get("/inbox?token=" + encode(apiKey) + "&to=" + encode(inbox))
                    .getJSONArray("messages");
            ArrayList<InboxMessage> inboxMessages = new ArrayList<InboxMessage>();
            for (int i = 0; i < messages.length(); i++) {
                JSONObject msg = messages.getJSONObject(i);
                inboxMessages.add(new InboxMessage(msg.getString("id"), msg.getString("from"),
                        msg.getString("fromfull"), msg.getString("subject")));
            }
            return inboxMessages;
        } catch (JSONException e) {
            throw new IOException("Unexpected inbox answer", e);
        }
    }

    public static Email getEmail(String apiKey, String id) throws IOException {
        try {
            JSONArray parts = get("/email?token=" + encode(apiKey) + "&id=" + encode(id))
                    .getJSONObject("data").getJSONArray("parts");
            ArrayList<Email.EmailPart> emailParts = new ArrayList<Email.EmailPart>();
            for (int i = 0; i < parts.length(); i++) {
                JSONObject part = parts.getJSONObject(i);
                JSONObject headerObject = part.getJSONObject("headers");
                Map<String, String> headers = new HashMap<String, String>();
                for (Iterator<String> names = headerObject.keys(); names.hasNext(); ) {
                    String name = names.next();
                    headers.put(name, headerObject.getString(name));
                }
                emailParts.add(new Email.EmailPart(headers, part.getString("body")));
            }
            return new Email(emailParts);
        } catch (JSONException e) {
            throw new IOException("Unexpected email answer", e);
        }
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static JSONObject get(String path) throws IOException, JSONException {
        String base = System.getProperty("mailinator.api", "https://api.mailinator.com/api");
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Mailinator answered " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }
}
