/*
 * Connection state while a connect attempt is in progress. Close and network loss cancel the
 * connect task and start a close task. An error is turned into a report code and reported with its
 * stack trace, and a retry is scheduled with a doubling delay; an HTTP 410 from the API instead
 * invalidates every channel and moves to the killed state. A successful connect resets the delay,
 * requests the server epoch, swaps the log acknowledgement listener for the packet dispatcher and
 * moves to connected.
 */
package com.evriza.ermin;

import android.util.Log;

import java.util.Iterator;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.json.JSONException;
import org.json.JSONObject;

final class ConnectingState extends ConnectionManager.State {
    ConnectingState(ConnectionManager connection) {
        connection.super();
        this.connection = connection;
    }

    /**
     * Any running connect task is cancelled before a close task ends the stream.
     */
    private final void cancelConnecting() {
        // cancel(true) stops the task even if it is already running.
        connection.connectTask.cancel(true);
        connection.new CloseTask().execute(connection.xmpp);
    }

    public final String toString() {
        return "Connecting";
    }

    private ConnectionManager connection;

    public final ConnectionState onClose() {
        cancelConnecting();
        return super.onClose();
    }

    public final ConnectionState onNetworkLost() {
        cancelConnecting();
        return connection.disconnectedState;
    }

    public final ConnectionState onError(Exception e) {
        // The default code comes from the exception class name minus a trailing Exception or
        // Error, e.g. SocketTimeoutException gives "xmpp/SocketTimeout".
        String code = "xmpp/"
                + e.getClass().getSimpleName().replaceAll("(Exception|Error)$", "");
        if (e instanceof ConnectionManager.ApiException) {
            Throwable cause = e.getCause();
            if (cause != null && cause instanceof HttpResponseException) {
                int httpStatus = ((HttpResponseException) cause).getStatusCode();
                switch (httpStatus) {
                case HttpStatus.SC_GONE:
                    for (Iterator i = connection.channelList.iterator(); i.hasNext();) {
                        ErminChannel channel = (ErminChannel) i.next();
                        channel.onInvalidated();
                    }
                    // This return skips the report and the retry scheduling below, so no retry
                    // follows a 410.
                    return connection.killedState;

                default:
                    // Any other status, e.g. 503, gives "xmpp-disco/503".
                    code = "xmpp-disco/" + httpStatus;
                }
            } else {
                code = "xmpp-disco";
            }
        } else if (e instanceof XmppException) {
            XmppException xmppException = (XmppException) e;
            ErrorInfo condition = xmppException.getError();
            if (condition != null) {
                code = "xmpp/" + condition.getCode();
            }
            // A stream error overrides the condition code, and otherwise a cause overrides it, so
            // the condition code survives only when there is neither.
            StreamError streamError = xmppException.getStreamError();
            if (streamError != null) {
                code = "xmpp/stream/" + streamError.getCode();
            } else if (e.getCause() != null) {
                code = "xmpp/"
                        + e.getCause().getClass().getSimpleName()
                                .replaceAll("(Exception|Error)$", "");
            }
        }
        JSONObject error = new JSONObject();
        try {
            error.put("stackTrace", Log.getStackTraceString(e));
        } catch (JSONException e1) {
            throw new RuntimeException(e1);
        }
        connection.report(code, error);

        // The first retry waits 1 minute, and each later failure doubles the wait up to 1 hour: 1,
        // 2, 4, 8, 16, 32, then 60 minutes, since 64 is capped.
        if (connection.retryDelay == null)
            connection.retryDelay = 1 * 60 * 1000L;
        else
            connection.retryDelay = Math.min(connection.retryDelay * 2, 60 * 60 * 1000L);
        ConnectionManager.mainHandler.postDelayed(new Runnable() {
            public final void run() {
                // If the network is gone when the delay ends, the state is left unchanged.
                if (connection.networkAvailable) {
                    connection.state = connection.state.onNetworkAvailable();
                }
            }
        }, connection.retryDelay);
        return connection.disconnectedState;
    }

    public final ConnectionState onConnected() {
        // Reset retry delay
        connection.retryDelay = null;

        // Get server epoch
        IqPacket iq = new EpochIq();
        iq.setType(IqPacket.Type.GET);
        iq.setTo(connection.serverJid);
        iq.setId("epoch");
        connection.sendMessage(iq);

        // Connect channels to server
        connection.lastConnectAttempt = System.currentTimeMillis();
        try {
            // From here on, incoming packets go to the packet dispatcher instead of the log
            // acknowledgement listener.
            connection.xmpp.removeListener(connection.logAckListener, null);
            connection.xmpp.addListener(connection.packetDispatcher, null);
            connection.xmpp.connect(connection);
            return connection.connectedState;
        } catch (RuntimeException e) {
            // If connect throws, the connected state's loss handler disables the channels and
            // starts connecting again.
            return connection.connectedState.onConnectionLost();
        }
    }
}
