/*
 * Tests how ErminAgent uses the service binder, through AgentHost. Each case installs the host as
 * bound or unbindable, then drives the agent or an ErminActivity. It idles the main looper so
 * posted work runs, and compares the calls the host recorded. The unbindable cases show calls
 * being queued and replayed in order once onServiceConnected is called by hand, with only the
 * newest 200 kept. The bound cases show an activity reporting its start and end, and the binding
 * being dropped 30 s after a call when no activity is current. tearDown resets the singletons
 * between tests.
 */
package com.evriza.ermin.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;

import com.evriza.ermin.android.sdk.activity.ErminActivity;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ErminAgentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        AgentHost.reset();
    }

    @Test
    public void activityReportsItsStartAndEnd() throws Exception {
        AgentHost host = AgentHost.install(true);
        // setup() runs create, start and resume; after idling, the manager holds this activity as
        // current under the alias Ermin.
        ActivityController<ErminActivity> controller = Robolectric.buildActivity(ErminActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ermin", ErminActivityManager.getInstance().getCurrentActivityAlias());
        assertEquals(controller.get(), ErminActivityManager.getInstance().getCurrentActivity().get());
        // Pausing clears the current alias and leads to an endActivity call.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ErminActivityManager.getInstance().getCurrentActivityAlias());
        assertEquals(Arrays.asList("startActivity Ermin", "endActivity"), host.calls);
    }

    @Test
    public void callsAreQueuedUntilBoundThenRunInOrder() throws Exception {
        // Unbindable, so nothing reaches the host until the connection is made by hand below.
        AgentHost host = AgentHost.install(false);
        ErminAgent agent = ErminAgent.getInstance(app);
        agent.startJob("sync", null);
        agent.sendJobEvent("sync", "step", null);
        agent.sendJobError("sync", "fail", null);
        agent.sendSessionEvent("tap", null);
        agent.sendError("oops", null);
        agent.sendSessionError("lost", null);
        agent.endJob("sync");
        final String[] id = new String[1];
        agent.getDeviceId(new ErminAgent.DeviceIdListener() {
            public void onDeviceIdGot(String deviceId) { id[0] = deviceId; }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.calls.isEmpty());
        // Calling onServiceConnected directly replays the queue in call order, answers the
        // getDeviceId listener and leaves pendingTasks empty.
        agent.serviceConnection.onServiceConnected(new ComponentName(app, "Service"), host);
        assertEquals(Arrays.asList("startJob sync", "sendJobEvent step job=sync", "sendJobError fail job=sync",
                "sendSessionEvent tap", "sendError oops", "sendSessionError lost", "endJob sync"), host.calls);
        assertEquals("device-1", id[0]);
        assertTrue(agent.pendingTasks.isEmpty());
    }

    @Test
    public void queueKeepsThe200Latest() throws Exception {
        AgentHost host = AgentHost.install(false);
        ErminAgent agent = ErminAgent.getInstance(app);
        // 205 events against a limit of 200 drop e0 to e4, so e5 is replayed first and e204 last.
        for (int i = 0; i < 205; i++)
            agent.sendEvent("e" + i, new Bundle());
        agent.serviceConnection.onServiceConnected(new ComponentName(app, "Service"), host);
        assertEquals(200, host.calls.size());
        assertEquals("sendEvent e5", host.calls.get(0));
        assertEquals("sendEvent e204", host.calls.get(199));
    }

    @Test
    public void bindingIsReleased30sAfterACallWithNoActivity() throws Exception {
        AgentHost host = AgentHost.install(true);
        ErminAgent agent = ErminAgent.getInstance(app);
        agent.sendEvent("a", null);
        shadowOf(Looper.getMainLooper()).idle();
        agent.sendEvent("b", null);
        // 29 s after the calls the connection is not yet unbound; one more second reaches 30 s,
        // and then it is unbound and service is null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(shadowOf(app).getUnboundServiceConnections().contains(agent.serviceConnection));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(agent.serviceConnection));
        assertNull(agent.service);
        // The next call binds again
        agent.sendEvent("c", null);
        // Idling lets the new binding connect, so c is delivered as well.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("sendEvent a", "sendEvent b", "sendEvent c"), host.calls);

        // While an activity is current, the binding is kept
        Robolectric.buildActivity(ErminActivity.class).setup();
        // 31 s is past the 30 s release, yet service stays set while the activity is current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(agent.service != null);
    }
}
