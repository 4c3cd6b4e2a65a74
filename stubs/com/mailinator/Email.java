// Replacement for the Mailinator web API's Java client, which no registry serves: one message
// with its MIME parts in order.
package com.mailinator;

import java.util.List;
import java.util.Map;

public class Email {

    private final List<EmailPart> emailParts;

    public Email(List<EmailPart> emailParts) {
        this.emailParts = emailParts;
    }

    public List<EmailPart> getEmailParts() {
        return emailParts;
    }

    public static class EmailPart {

        private final Map<String, String> headers;
        private final String body;

        public EmailPart(Map<String, String> headers, String body) {
            this.headers = headers;
            this.body = body;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }

        public String getBody() {
            return body;
        }
    }
}
