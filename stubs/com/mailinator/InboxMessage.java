// Replacement for the Mailinator web API's Java client, which no registry serves: one entry of
// an inbox listing.
package com.mailinator;

public class InboxMessage {

    private final String id;
    private final String from;
    private final String fromfull;
    private final String subject;

    public InboxMessage(String id, String from, String fromfull, String subject) {
        this.id = id;
        this.from = from;
        this.fromfull = fromfull;
        this.subject = subject;
    }

    public String getId() {
        return id;
    }

    public String getFrom() {
        return from;
    }

    public String getFromfull() {
        return fromfull;
    }

    public String getSubject() {
        return subject;
    }
}
