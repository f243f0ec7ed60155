/*
 * Renders the XML child of an IQ packet that carries push messages for one application. It writes
 * a messages root in the push namespace, an appid attribute when one is set, and one message
 * element per PushMessage holding its id, reply-to, CDATA payload and signature.
 */
package com.evriza.ermin;

import java.util.Iterator;
import java.util.List;

/** IqPacket rendering a batch of push messages, wrapped in a root element. */
public final class MessageBatch extends IqPacket {
    private String appId;
    private List   messages;

    /** Batch without messages. */
    public MessageBatch(final String appId) {
        this.appId = appId;
    }

    /**
     * The raw list must hold only PushMessage objects, or rendering fails on the cast.
     */
    public MessageBatch(final String appId, final List messages) {
        this.appId = appId;
        this.messages = messages;
    }

    /** Return attached messages. */
    public final List getMessages() {
        return messages;
    }

    /**
     * Null message fields are appended by StringBuilder as the text "null".
     */
    @Override
    public final String getChildXml() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("<messages xmlns='")
            .append("urn:evriza:ermin:push:0").append("'");
        if (appId != null)
            buffer.append(" appid='").append(appId).append("'");
        // A null or empty list gives a self-closing root, for example <messages
        // xmlns='urn:evriza:ermin:push:0' appid='a'/>.
        if (messages == null || messages.isEmpty())
            buffer.append("/>");
        else {
            buffer.append(">");
            // Each message becomes <message id='..' replyto='..'><payload><![CDATA[..]]></payload>
            // followed by a newline, then <signature>..</signature></message>.
            for (Iterator i = messages.iterator(); i.hasNext();) {
                PushMessage message = (PushMessage)i.next();
                buffer.append("<message id='")
                    .append(message.getId())
                    .append("' ");
                buffer.append("replyto='")
                    .append(message.getReplyTo())
                    .append("'>");
                buffer.append("<payload><![CDATA[")
                    .append(message.getPayload())
                    .append("]]></payload>\n");
                buffer.append("<signature>")
                    .append(message.getSignature())
                    .append("</signature>");
                buffer.append("</message>");
            }
            buffer.append("</messages>");
        }
        return buffer.toString();
    }

}
