package hk.gartano.android;

import java.util.Date;

/**
 * A chat message as the device keeps it: whose store it is in, sender, receiver, text, time and
 * whether it has been read.
 */
final class ChatMessage {

    final String owner;
    final String from;
    final String to;
    final String body;
    final Date date;
    final boolean read;

    ChatMessage(String owner, String from, String to, String body, Date date, boolean read) {
        this.owner = owner;
        this.from = from;
        this.to = to;
        this.body = body;
        this.date = date;
        this.read = read;
    }
}
