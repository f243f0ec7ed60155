/*
 * Tests the session, job and caller rules of the bound ErminService. Each test calls ErminAgent
 * and drives the service's bind, unbind, rebind and destroy calls, then checks what the backend
 * received using the attr, event and count helpers. Each test starts the host with
 * TransportHost.start(). tearDown stops the host, except after the test that destroyed the service
 * itself; there it only stops the backend and resets the agent host. Timed behaviour is checked by
 * idling for given numbers of milliseconds.
 */
package com.evriza.ermin;

import static com.evriza.ermin.TransportHost.backend;
import static com.evriza.ermin.TransportHost.idleFor;
import static com.evriza.ermin.android.service.ErminServiceTest.attr;
import static com.evriza.ermin.android.service.ErminServiceTest.count;
import static com.evriza.ermin.android.service.ErminServiceTest.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import com.evriza.ermin.android.sdk.AgentHost;
import com.evriza.ermin.android.sdk.ErminAgent;
import com.evriza.ermin.android.sdk.ErminUtils;
import com.evriza.ermin.android.service.ErminService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;

/** Session rules of AppSessionBinder, driven through ErminAgent and the service's lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class AppSessionBinderTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * The service intent resolved for this app, reused for the unbind and rebind calls.
     */
    Intent intent = ErminUtils.resolveErminService(app, 1, 1);
    /**
     * Set by the test that destroys the service, so that tearDown does not stop the host as well.
     */
    boolean destroyed;

    @After
    public void tearDown() throws Exception {
        if (!destroyed)
            TransportHost.stop();
        else {
            backend.stop();
            AgentHost.reset();
        }
    }

    /** Starting a job name again replaces its id; only that id ends, once. */
    @Test
    public void jobsKeptByName() throws Exception {
        TransportHost.start();
        ErminAgent agent = ErminAgent.getInstance(app);
        agent.startJob("sync", null);
        agent.startJob("sync", null);
        agent.endJob("sync");
        // The second endJob finds no job left under the name, so only one endJob may reach the
        // backend.
        agent.endJob("sync");
        // The ended jobid must belong to the second start: it differs from the first startJob's
        // jobid and matches a startJob named sync.
        String end = attr(event("endJob", ""), "jobid");
        assertEquals(2, count("name='sync'"));
        assertNotEquals(attr(event("startJob", ""), "jobid"), end);
        assertEquals("sync", attr(event("startJob", "jobid='" + end + "'"), "name"));
        assertEquals(1, count("<endJob"));
    }

    /** Another package's binder, created with its own jobs store, leaves this app's jobs running. */
    @Test
    public void jobsKeptByPackage() throws Exception {
        ErminService service = TransportHost.start();
        ErminAgent agent = ErminAgent.getInstance(app);
        agent.startJob("sync", null);
        // Waits for the job start to reach the backend before the other package's binder is made.
        event("startJob", "name='sync'");
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other";
        other.versionCode = 3;
        other.signatures = new Signature[] { new Signature("0a0b") };
        shadowOf(app.getPackageManager()).installPackage(other);
        service.onBind(new Intent(intent).setData(Uri.parse("ermin://com.other")));
        agent.sendJobEvent("sync", "step", null);
        // The job event still being delivered shows that sync is still running for this app.
        event("event", "name='step'");
    }

    /** An app unbound with an idle session: calls are refused, the session ends on time, then the service stops; binding again reopens it. */
    @Test
    public void unboundAppClosesWhenSessionEnds() throws Exception {
        ErminService service = TransportHost.start();
        ErminAgent agent = ErminAgent.getInstance(app);
        agent.startActivity(null, "Main", null);
        agent.endActivity();
        String sid = attr(event("startSession", ""), "sid");
        service.onUnbind(intent);
        // Sent while unbound, so it must be refused; the zero count at the end checks this.
        agent.sendEvent("unbound", null);
        // After 9000 ms the service has not stopped. Another 1000 ms makes 10 s, when the session
        // ends with the same sid and the service stops itself.
        idleFor(9000);
        assertFalse(shadowOf(service).isStoppedBySelf());
        idleFor(1000);
        assertEquals(sid, attr(event("endSession", ""), "sid"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Rebinding lets calls through again, so back arrives while unbound never does.
        service.onRebind(intent);
        agent.sendEvent("back", null);
        event("event", "name='back'");
        assertEquals(0, count("name='unbound'"));
    }

    /** A persistent app keeps the service when it unbinds, and a new service opens its channel at once. */
    @Test
    public void persistentAppStaysOpen() throws Exception {
        Bundle meta = new Bundle();
        meta.putBoolean("ermin:persistent", true);
        // Marks this app as persistent in its application meta-data before the service starts.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
            .applicationInfo.metaData = meta;
        ErminService service = TransportHost.start();
        service.onUnbind(intent);
        assertFalse(shadowOf(service).isStoppedBySelf());
        ServiceController<ErminService> next = Robolectric.buildService(ErminService.class).create();
        String bind = "package='" + app.getPackageName() + "'";
        // Pumps the host for up to ten seconds until a second bind for this package arrives, one
        // from each service.
        for (long end = System.currentTimeMillis() + 10000; count(bind) < 2 && System.currentTimeMillis() < end;)
            TransportHost.PUMP.run();
        assertEquals(2, count(bind));
        next.destroy();
    }

    /** The service going away ends the open session and jobs. */
    @Test
    public void killedServiceEndsSessionAndJobs() throws Exception {
        TransportHost.start();
        ErminAgent agent = ErminAgent.getInstance(app);
        agent.startActivity(null, "Main", null);
        agent.startJob("sync", null);
        String sid = attr(event("startSession", ""), "sid");
        String jobid = attr(event("startJob", ""), "jobid");
        TransportHost.service.destroy();
        // Tells tearDown that the service is already gone.
        destroyed = true;
        assertEquals(sid, attr(event("endSession", ""), "sid"));
        assertEquals(jobid, attr(event("endJob", ""), "jobid"));
    }

    /** A call from a uid that does not own the bound package is refused. */
    @Test
    public void callerOfAnotherPackageRefused() throws Exception {
        TransportHost.start();
        // uid 4242 owns only com.other, not the bound package.
        shadowOf(app.getPackageManager()).setPackagesForUid(4242, "com.other");
        ErminAgent agent = ErminAgent.getInstance(app);
        agent.sendEvent("first", null);
        event("event", "name='first'");
        // Calls made while the calling uid is 4242 must be refused; once the uid is restored, real
        // arrives and no spoof was recorded.
        ShadowBinder.setCallingUid(4242);
        agent.sendEvent("spoof", null);
        ShadowBinder.setCallingUid(Process.myUid());
        agent.sendEvent("real", null);
        event("event", "name='real'");
        assertEquals(0, count("name='spoof'"));
    }
}
