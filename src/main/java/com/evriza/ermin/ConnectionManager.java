package com.evriza.ermin;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.evriza.ermin.android.service.AppContext;
import com.evriza.ermin.android.service.ErminLog;
import com.evriza.ermin.android.service.ErminService;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The service's connection to the backend. It finds the server (discovery URL in the service
 * meta-data "ermin:backend"), keeps an XMPP stream to it, binds one channel per application,
 * sends the channels' logs, pings when idle, retries after failures and fetches push messages.
 * Each event replaces the state with the one the current state returns.
 */
public class ConnectionManager {
    /** Idle time after which the connection pings. */
    private static final long PING_DELAY = 5 * 60 * 1000L;

    /** Handler of the main thread, where every state change runs. */
    static Handler mainHandler;

    /**
     * Base of the connection states: closing (onClose) leaves for the Invalid state, any other
     * event keeps the state.
     */
    class State extends ConnectionState {
        public ConnectionState onClose() {
            return new InvalidXmppState(ConnectionManager.this);
        }
    }

    /** Ends the stream in the background. */
    final class CloseTask extends AsyncTask<XmppConnection, Void, Void> {
        protected final Void doInBackground(XmppConnection... xmpp) {
            xmpp[0].close();
            return null;
        }
    }

    /** Discovery, stream and login in the background; the outcome moves the state on. */
    final class ConnectTask extends AsyncTask<XmppConnection, Void, Object> {
        protected final Object doInBackground(XmppConnection... xmpp) {
            try {
                return xmpp[0].open(getDiscoveryUrl());
            } catch (Exception e) {
                return e;
            }
        }

        protected final void onPostExecute(Object result) {
            if (result instanceof Exception)
                state = state.onError((Exception) result);
            else {
                serverJid = (String) result;
                state = state.onConnected();
            }
        }
    }

    /** Discovery failed; the cause says why (an HttpResponseException for an HTTP status). */
    static final class ApiException extends Exception {
        ApiException(Throwable cause) {
            super(cause);
        }
    }

    final XmppConnection xmpp;
    final ErminLog logger = new ErminLog("Connection: ");
    final MessageBroadcaster broadcaster;
    final List channelList = new CopyOnWriteArrayList();
    /** Channels by the id of their bind request. */
    final Map channels = new ConcurrentHashMap();
    /** Bound channels by application id. */
    final Map channelsById = new ConcurrentHashMap();
    /** Enabled application ids by package, whose messages are fetched on a tickle. */
    private final Map pushApps = new HashMap();

    final ConnectionState disconnectedState = new DisconnectedXmppState(this);
    final ConnectionState connectedState = new ConnectedXmppState(this);
    final ConnectionState killedState = new KilledXmppState(this);
    private final ConnectionState connectingState = new ConnectingState(this);
    ConnectionState state = disconnectedState;

    final PacketListener logAckListener = new LogAckListener(this);
    final PacketListener packetDispatcher = new PacketDispatcher(this);
    ConnectTask connectTask;
    String serverJid;
    Long retryDelay;
    boolean networkAvailable;
    long lastConnectAttempt;

    private final Scheduler scheduler = new Scheduler(AppContext.getAppContext());
    /** Pings after PING_DELAY without a packet read. */
    private final BaseTask idleTask = new PingTask(this);
    /** Reconnects when a request got no answer in time. */
    private final BaseTask timeoutTask = new TimeoutTask(this);

    public ConnectionManager(String deviceId, Bundle deviceInfo, MessageBroadcaster broadcaster) {
        mainHandler = AppContext.getMainHandler();
        this.xmpp = new XmppConnection(deviceId, logger);
        this.broadcaster = broadcaster;
    }

    /** Stops the timers and the listeners of the connection; the stream is ended apart. */
    static void stopConnection(ConnectionManager connection) {
        connection.cancelTask();
        connection.xmpp.removeListener(connection.packetDispatcher, null);
        connection.xmpp.removeListener(connection.logAckListener, null);
    }

    /** Starts connecting and returns the Connecting state. */
    static ConnectionState startConnecting(ConnectionManager connection) {
        connection.connectTask = connection.new ConnectTask();
        connection.connectTask.execute(connection.xmpp);
        return connection.connectingState;
    }

    final void cancelTask() {
        idleTask.cancel();
        timeoutTask.cancel();
    }

    /** Sends on the stream; a request that gets no answer in time makes the connection retry. */
    final void sendMessage(Packet packet) {
        xmpp.send(packet);
        if (packet instanceof IqPacket && !timeoutTask.isScheduled())
            scheduler.schedule(timeoutTask, Timeouts.getLongTimeout());
    }

    final void report(String code, JSONObject error) {
        logger.error("Connection failed: " + code + " " + error);
    }

    /** A packet was read: the connection is not idle. */
    final void refresh() {
        scheduler.schedule(idleTask, PING_DELAY);
    }

    /** A packet was read: the wait for an answer is over. */
    final void checkChannels() {
        timeoutTask.cancel();
    }

    final ErminChannel openChannel(String packageName, String appKey, ChannelListener listener) {
        ErminChannel channel = new ErminChannel(this, packageName, appKey, listener);
        channelList.add(channel);
        if (state == connectedState) {
            bindChannel(channel);
            channel.onConnected();
        }
        return channel;
    }

    /** Asks the server for the channel's application id. */
    final void bindChannel(ErminChannel channel) {
        Iq bind = new Iq();
        bind.setType(IqPacket.Type.SET);
        bind.setTo(serverJid);
        XmlElement item = new XmlElement("bind");
        item.setNamespaceEnabled(true);
        item.setAttribute("package", channel.packageName);
        item.setText(channel.appKey);
        bind.addItem(item);
        channels.put(bind.getId(), channel);
        sendMessage(bind);
    }

    final void unbindChannel(ErminChannel channel) {
        channelList.remove(channel);
        removeValue(channels.values(), channel);
        removeValue(channelsById.values(), channel);
        onDisabled(channel.packageName, channel.appKey);
        channel.onUnbound();
    }

    private static void removeValue(Collection values, Object value) {
        for (Iterator i = values.iterator(); i.hasNext();)
            if (i.next() == value)
                i.remove();
    }

    final void onEnabled(String packageName, String appId) {
        pushApps.put(packageName, appId);
    }

    final void onDisabled(String packageName, String appKey) {
        pushApps.remove(packageName);
    }

    /** Messages wait: fetches those of every enabled application. */
    final void onTickle(String name, String namespace) {
        for (Iterator i = pushApps.entrySet().iterator(); i.hasNext();) {
            Map.Entry app = (Map.Entry) i.next();
            // The answer's id names the package whose receivers get the messages.
            MessageBatch fetch = new MessageBatch((String) app.getValue());
            fetch.setId((String) app.getKey());
            sendMessage(fetch);
        }
    }

    public void setNetworkInfo(boolean connected, Bundle networkInfo) {
        networkAvailable = connected;
        state = connected ? state.onNetworkAvailable() : state.onNetworkLost();
    }

    public void close() {
        networkAvailable = false;
        state = state.onClose();
    }

    private static String getDiscoveryUrl() throws PackageManager.NameNotFoundException {
        Context context = AppContext.getAppContext();
        Bundle metaData = context.getPackageManager().getServiceInfo(
            new ComponentName(context, ErminService.class), PackageManager.GET_META_DATA).metaData;
        return metaData == null ? null : metaData.getString("ermin:backend");
    }
}
