/*
 * Tests the link between ErminService and the backend. It covers session delivery in acknowledged
 * logs, events kept while the backend is down, giving up after discovery answers 410, following
 * the network, pinging when idle, and pushed reach messages being shown and answered.
 * TransportHost starts the service and the backend, and its reporter exposes the connection's
 * state machine. await and until block until the backend receives some text or the reporter
 * reaches a state. tearDown stops the host after every test.
 */
package com.evriza.ermin;

import static com.evriza.ermin.TransportHost.await;
import static com.evriza.ermin.TransportHost.backend;
import static com.evriza.ermin.TransportHost.reporter;
import static com.evriza.ermin.TransportHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.evriza.ermin.android.sdk.ErminAgent;
import com.evriza.ermin.android.sdk.reach.activity.ErminTextAnnouncementActivity;
import com.solrezo.TasKillerFull.R;
import com.solrezo.TasKillerFull.TasKiller;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** E5 to E7 with ErminService bound as Android binds it and the stand-in backend running. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        TransportHost.stop();
    }

    /**
     * The reporter's first channel, cast so its state and inFlight map can be read.
     */
    private static ErminChannel channel() {
        return (ErminChannel) reporter().channelList.get(0);
    }

    /** E5: the start connects, binds TasKiller's channel and sends its session in acknowledged logs. */
    @Test
    public void startConnectsAndSendsTheSession() throws Exception {
        TransportHost.start();
        ActivityController<TasKiller> activity = Robolectric.buildActivity(TasKiller.class).setup();
        await("<stream:stream");
        await("<epoch");
        await("<bind xmlns='urn:evriza:ermin:0' package='com.solrezo.TasKillerFull'>");
        await("<info");
        await("<startSession");
        await("<activity name='TasKiller'");
        activity.pause();
        // Idles past the session-end delay after pause, so endSession is sent.
        TransportHost.idleFor(11000);
        await("<endSession");
        TransportHost.settle();
        // Once everything has settled, no log is still waiting for acknowledgement in the
        // channel's inFlight map.
        assertTrue(((Map) ReflectionHelpers.getField(channel(), "inFlight")).isEmpty());
    }

    /** E5: events sent while the backend is down are kept and sent after the backoff. */
    @Test
    public void eventsWhileDownAreKeptAndSentOnceBack() throws Exception {
        TransportHost.start();
        TransportHost.settle();
        backend.stop();
        until(reporter().disconnectedState);
        // The first retry after losing the backend is set 60000 ms ahead.
        assertEquals(Long.valueOf(60000), reporter().retryDelay);
        ErminAgent.getInstance(app).sendEvent("offline", null);
        // Lets the event be queued while the channel is disconnected, before the backend returns.
        TransportHost.idleFor(100);
        backend.start();
        // Idling through the 60 s delay brings the reconnect that sends the kept event.
        TransportHost.idleFor(60000);
        await("name='offline'");
    }

    /** E5: HTTP 410 from discovery kills the connection and invalidates the channels for good. */
    @Test
    public void goneKillsTheConnection() throws Exception {
        TransportHost.start();
        TransportHost.settle();
        // Discovery now answers 410; restarting the backend makes the reporter run discovery
        // again.
        backend.setDiscoveryStatus(410);
        backend.stop();
        backend.start();
        // Runs up to ten retry periods, each followed by 100 ms of real time for work done outside
        // the looper, until the reporter is killed.
        for (int i = 0; i < 10 && reporter().state != reporter().killedState; i++) {
            TransportHost.idleFor(60000);
            Thread.sleep(100);
        }
        assertSame(reporter().killedState, reporter().state);
        assertTrue(reporter().channelList.isEmpty());
        // After the kill, an hour of idle time must bring no traffic at all.
        backend.clear();
        TransportHost.idleFor(3600000);
        assertTrue(backend.received().isEmpty());
    }

    /**
     * Broadcasts a connectivity change carrying a Wi-Fi info that is up or down, then idles
     * briefly so the receivers run.
     */
    private void network(boolean up) {
        NetworkInfo info = TransportHost.wifi(up);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
            .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        TransportHost.idleFor(10);
    }

    /** E5: a network loss disables the channels, a network return reconnects; idle, it pings. */
    @Test
    public void followsTheNetworkAndPingsWhenIdle() throws Exception {
        TransportHost.start();
        TransportHost.settle();
        network(false);
        assertSame(reporter().disconnectedState, reporter().state);
        assertSame(channel().disconnectedState, ReflectionHelpers.getField(channel(), "state"));
        // Cleared so that the next await only matches a new bind.
        backend.clear();
        network(true);
        await("<bind");
        until(reporter().connectedState);
        TransportHost.settle();
        // Five idle minutes on a connected channel must produce an XMPP ping.
        TransportHost.idleFor(5 * 60 * 1000);
        await("<ping xmlns='urn:xmpp:ping'");
    }

    /**
     * E6 and E7: a message queued for the app is tickled, fetched and broadcast to its receiver,
     * which shows the announcement; one for another package reaches no receiver; the user's OK
     * goes back to the backend.
     */
    @Test
    public void pushedAnnouncementIsShownAndAnswered() throws Exception {
        TransportHost.start();
        TransportHost.settle();
        String ns = "urn:evriza:ermin:reach:0";
        // Queued for another package; the single broadcast expected later shows that this one
        // reached no receiver.
        backend.queueMessage("org.example.other", "<announcement xmlns='" + ns + "' id='x'/>", "reach@127.0.0.1");
        backend.queueMessage(app.getPackageName(), "<announcement xmlns='" + ns + "' id='a1' type='text/plain'>"
            + "<title>Hello</title><body>News</body><action><label>OK</label></action><notification type='system'><title>Note</title></notification>"
            + "</announcement>", "reach@127.0.0.1");
        // Waits for the backend to receive the fetch of the queued messages.
        await("<messages xmlns='urn:evriza:ermin:push:0'");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Idles in 10 ms steps, at most 500 of them, until the announcement's notification is
        // posted.
        for (int i = 0; i < 500 && shadowOf(nm).size() == 0; i++)
            TransportHost.idleFor(10);
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        // The activity is started with the intent saved in the notification's content intent, as a
        // tap on the notification would start it.
        Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        ActivityController<ErminTextAnnouncementActivity> screen =
            Robolectric.buildActivity(ErminTextAnnouncementActivity.class, open).setup();
        View ok = screen.get().findViewById(R.id.action);
        // Clicking OK and then pausing the screen sends the reply, with an ok element, to the
        // sender of the message.
        ok.performClick();
        screen.pause();
        String reply = await("<message xmlns");
        assertTrue(reply, reply.contains("to='reach@127.0.0.1'") && reply.contains("<announcement xmlns='" + ns
            + "' id='a1'><ok></ok></announcement>"));
    }
}
