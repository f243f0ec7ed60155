package com.evriza.ermin;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One application's channel on the backend connection. It keeps the application's events until
 * the channel is bound to the application's id, sends them as logs, and keeps each log until the
 * backend acknowledges it; logs not acknowledged when the connection goes are sent again.
 */
final class ErminChannel {
    /** A state that reacts only to some of the channel's events. */
    class BaseState extends ChannelState {
    }

    /** The channel's place on the connection. */
    final class Binding {
        /** Takes the channel off the connection; its listener learns why. */
        void release() {
            platform.unbindChannel(ErminChannel.this);
        }
    }

    /** Carries the channel's packets; told when the channel is enabled or disabled. */
    final ConnectionManager platform;
    final Binding binding = new Binding();
    final String packageName;
    final String appKey;
    String appId;
    private final ChannelListener listener;

    /** Bind request sent, waiting for the application id. */
    final ChannelState idleState = new ConnectedState(this);
    /** Bound: events go out as logs. */
    final ChannelState enabledState = new DisconnectedState(this);
    /** No connection: events are kept. */
    final ChannelState disconnectedState = new InvalidState(this);
    /** Refused by the backend, or unbound: nothing more goes out. */
    final ChannelState disabledState = new KilledState(this);
    private ChannelState state = disconnectedState;

    private boolean active = true;
    private boolean connected;
    private boolean unbindRequested;
    private long burstThreshold;
    private boolean flushPosted;
    private int nextIndex;
    /** Events not sent yet. */
    private final List pending = new LinkedList();
    /** Entries of the logs sent and not acknowledged, by log index. */
    private final Map inFlight = new TreeMap();
    private final List messages = new LinkedList();

    private final Runnable flushTask = new Runnable() {
        public void run() {
            flushPosted = false;
            flush();
        }
    };

    ErminChannel(ConnectionManager platform, String packageName, String appKey, ChannelListener listener) {
        this.platform = platform;
        this.packageName = packageName;
        this.appKey = appKey;
        this.listener = listener;
    }

    static void setActive(ErminChannel channel, boolean active) {
        channel.active = active;
    }

    /** The channel is bound: what it kept goes out. */
    static void notifyConnected(ErminChannel channel) {
        channel.connected = true;
        channel.flush();
    }

    /** Events are sent at most every threshold ms, together; 0 or less sends each at once. */
    final void setBurstThreshold(long threshold) {
        burstThreshold = threshold;
    }

    final void sendEvent(XmlElement event) {
        if (!active)
            return;
        pending.add(event);
        if (burstThreshold <= 0)
            flush();
        else if (connected && !flushPosted) {
            flushPosted = true;
            ConnectionManager.mainHandler.postDelayed(flushTask, burstThreshold);
        }
    }

    final void sendMessage(OutgoingMessage message) {
        if (!active)
            return;
        messages.add(message);
        flush();
    }

    /** Unbinds the channel once every event it holds is acknowledged. */
    final void unbind() {
        unbindRequested = true;
        checkFlushed();
    }

    private void flush() {
        if (!connected)
            return;
        while (!messages.isEmpty())
            platform.sendMessage((Packet) messages.remove(0));
        if (pending.isEmpty())
            return;
        LogPacket log = new LogPacket(appId);
        log.setType(IqPacket.Type.SET);
        log.setTo(platform.serverJid);
        int index = nextIndex++;
        log.setId(appId + ":" + index);
        log.getEntries().addAll(pending);
        inFlight.put(index, new ArrayList(pending));
        pending.clear();
        platform.sendMessage(log);
    }

    private void acknowledged(int index) {
        inFlight.remove(index);
        checkFlushed();
    }

    private void checkFlushed() {
        if (unbindRequested && pending.isEmpty() && inFlight.isEmpty() && messages.isEmpty()
            && state != disabledState)
            platform.unbindChannel(this);
    }

    /** The connection is ready: the channel waits for its binding. */
    final void onConnected() {
        state = state.onConnected();
    }

    final void onEnabled(String appId) {
        state = state.onEnabled(appId);
    }

    /** The connection is gone: logs not acknowledged are kept to be sent again. */
    final void onDisabled() {
        connected = false;
        ConnectionManager.mainHandler.removeCallbacks(flushTask);
        flushPosted = false;
        List resend = new ArrayList();
        for (Object entries : inFlight.values())
            resend.addAll((List) entries);
        inFlight.clear();
        pending.addAll(0, resend);
        state = state.onDisabled();
    }

    /** The backend is gone for good (HTTP 410). */
    final void onInvalidated() {
        state = state.onInvalidated();
    }

    final void onLogAcknowledged(int index) {
        acknowledged(index);
    }

    final void onMessageSent(int index) {
        acknowledged(index);
    }

    /** Off the connection: refused by the backend, or unbound as asked. */
    final void onUnbound() {
        connected = false;
        state = disabledState;
        if (unbindRequested)
            listener.onChannelUnboundAndFlushed();
        else
            listener.onChannelInvalid();
    }
}
