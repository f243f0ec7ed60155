package com.evriza.ermin;

/**
 * An IQ packet: a request (get, set) or its answer (result, error) with one child element.
 */
public abstract class IqPacket extends Packet {
    /** IQ types. */
    public enum Type {
        GET, SET, RESULT, ERROR
    }

    private Type type = Type.GET;

    public final Type getType() {
        return type;
    }

    public final void setType(Type type) {
        this.type = type;
    }

    public final String getElementName() {
        return "iq";
    }

    /**
     * The XML inside the iq element; by default the packet's items and properties.
     */
    public String getChildXml() {
        return toXml();
    }

    /**
     * The whole iq element as written on the stream.
     */
    public final String getStanza() {
        StringBuilder buf = new StringBuilder("<iq");
        if (getId() != null)
            buf.append(" id='").append(HexUtil.escapeAttribute(getId())).append("'");
        if (getTo() != null)
            buf.append(" to='").append(HexUtil.escapeAttribute(getTo())).append("'");
        if (getFrom() != null)
            buf.append(" from='").append(HexUtil.escapeAttribute(getFrom())).append("'");
        buf.append(" type='").append(type.name().toLowerCase()).append("'>");
        buf.append(getChildXml());
        buf.append("</iq>");
        return buf.toString();
    }
}
