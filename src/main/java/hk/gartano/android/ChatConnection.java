/*
 * Holds a chat connection to JidUtils.DOMAIN on port 5222. It adds two helpers: one sends a single
 * chat message as a packet, and one looks up a roster group by name.
 */
package hk.gartano.android;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

/**
 * The connection to the IM server, im.vendor.example on port 5222.
 */
final class ChatConnection extends XMPPConnection {

    ChatConnection() {
        super(new ConnectionConfiguration(JidUtils.DOMAIN, 5222));
    }

    void sendMessage(String to, String body) {
        Message message = new Message(to, Message.Type.chat);
        message.setBody(body);
        sendPacket(message);
    }

    RosterGroup getRosterGroup(String name) {
        return getRoster().getGroup(name);
    }
}
