/*
 * Builds an XMPP message stanza for an application. The constructor sets the recipient, and
 * setters fill in the subject, thread, body (optionally with a language) and type, which defaults
 * to normal. getStanza writes these in a fixed order with their text escaped, then appends the
 * items added as extensions through the Packet base.
 */
package com.evriza.ermin;

/**
 * A message stanza sent on behalf of an application; its extensions are the packet's items.
 */
final class OutgoingMessage extends Packet {
    /** Message types. */
    enum MessageType {
        /**
         * The constants are lower case so that name() can be written as the stanza's type
         * attribute unchanged.
         */
        normal, chat, groupchat, headline, error;

        /** Fails for null or an unknown name. */
        static MessageType parse(String name) {
            // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
            // for null.
            return valueOf(name);
        }
    }

    private String subject;
    private String thread;
    private String body;
    private String bodyLanguage;
    private MessageType type = MessageType.normal;

    OutgoingMessage(String to) {
        setTo(to);
    }

    final void setSubject(String subject) {
        this.subject = subject;
    }

    final void setThread(String thread) {
        this.thread = thread;
    }

    final void setBody(String body) {
        this.body = body;
        // Clearing the language stops a body set without one from keeping an earlier body's
        // language.
        this.bodyLanguage = null;
    }

    /** A null or empty language stands for the default language. */
    final void setBody(String language, String body) {
        this.body = body;
        this.bodyLanguage = orDefaultLanguage(language);
    }

    final void setType(MessageType type) {
        this.type = type;
    }

    final void addExtension(XmlExtension extension) {
        addItem(extension);
    }

    public final String getElementName() {
        return "message";
    }

    /** The whole message element as written on the stream. */
    final String getStanza() {
        StringBuilder buf = new StringBuilder("<message");
        if (getId() != null)
            buf.append(" id='").append(HexUtil.escapeAttribute(getId())).append("'");
        // Unlike id, the recipient is always written; a null one comes out as to=''.
        buf.append(" to='").append(HexUtil.escapeAttribute(getTo())).append("'");
        // headline, for example, writes type='headline'.
        buf.append(" type='").append(type.name()).append("'>");
        if (subject != null)
            buf.append("<subject>").append(HexUtil.escape(subject)).append("</subject>");
        if (thread != null)
            buf.append("<thread>").append(HexUtil.escape(thread)).append("</thread>");
        if (body != null) {
            buf.append("<body");
            if (bodyLanguage != null)
                buf.append(" xml:lang='").append(HexUtil.escapeAttribute(bodyLanguage)).append("'");
            buf.append(">").append(HexUtil.escape(body)).append("</body>");
        }
        // Extensions follow the standard children, as written by the base's toXml.
        buf.append(toXml());
        buf.append("</message>");
        return buf.toString();
    }
}
