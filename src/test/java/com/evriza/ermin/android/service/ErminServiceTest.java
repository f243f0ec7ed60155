/*
 * Robolectric tests that drive the Ermin service through its agent, a TasKiller activity,
 * broadcasts and direct onStart calls, then check the XML-like events that TransportHost's backend
 * received. Each test gets a service from TransportHost.start in setUp and stops the host in
 * tearDown. The helpers event, attr and count read backend.received(). event polls and runs
 * TransportHost.PUMP between scans until a matching element appears or ten seconds pass, attr
 * pulls one single-quoted attribute, and count counts raw substring hits. Time-based behaviour
 * such as the session timeout is advanced with idleFor rather than real sleeps.
 */
package com.evriza.ermin.android.service;

import static com.evriza.ermin.TransportHost.backend;
import static com.evriza.ermin.TransportHost.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.evriza.ermin.TransportHost;
import com.evriza.ermin.android.sdk.ErminAgent;
import com.evriza.ermin.android.sdk.ErminUtils;
import com.solrezo.TasKillerFull.TasKiller;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ErminServiceTest {
    /**
     * Tests call this object's onStart and onUnbind directly to feed it intents that Robolectric
     * only records.
     */
    ErminService service;
    /**
     * Robolectric's application context, shared by the agent, the broadcasts and the shadow
     * lookups of started services.
     */
    Application app = RuntimeEnvironment.getApplication();
    ErminAgent agent;

    /**
     * Starts the service first and only then fetches the agent for the application context.
     */
    @Before
    public void setUp() throws Exception {
        service = TransportHost.start();
        agent = ErminAgent.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        TransportHost.stop();
    }

    /** The first event named tag (and holding text) that reached the backend, waiting for it. */
    public static String event(String tag, String text) {
        // Matches either a self-closing <tag .../> or a full <tag ...>...</tag>. DOTALL lets a
        // body span lines, and the lazy .*? stops at the first closing tag. The space after the
        // tag name means an element with no attributes never matches. For example, tag event
        // matches <event name='mark' sid='1'/>.
        Pattern p = Pattern.compile("<" + tag + " [^>]*(/>|>.*?</" + tag + ">)", Pattern.DOTALL);
        // Ten-second deadline. The do-while scans at least once even when the deadline has already
        // passed.
        long end = System.currentTimeMillis() + 10000;
        do {
            // Checks every match in every received item and returns the first whose full text
            // contains text. An empty text accepts the first match.
            for (String item : backend.received())
                for (Matcher m = p.matcher(item); m.find();)
                    if (m.group().contains(text))
                        return m.group();
            // Nothing matched yet, so the transport pump runs to let pending work reach the
            // backend before the next scan.
            TransportHost.PUMP.run();
        } while (System.currentTimeMillis() < end);
        // The failure message includes everything received, so a missing or misshaped event can be
        // seen directly.
        throw new AssertionError("No " + tag + " with " + text + " in " + backend.received());
    }

    public static String attr(String event, String name) {
        // The leading space keeps name from matching inside a longer attribute, so id never
        // matches sid. Returns the first value, or null when the attribute is absent.
        Matcher m = Pattern.compile(" " + name + "='([^']*)'").matcher(event);
        return m.find() ? m.group(1) : null;
    }

    /** How often the backend got the text. */
    public static int count(String text) {
        // Splits the string form of the whole received list on the quoted text, with limit -1 so
        // trailing empty pieces are kept. The piece count minus one is the number of hits: "a<x
        // b<x" split on "<x" gives 3 pieces, so the count is 2.
        return backend.received().toString().split(Pattern.quote(text), -1).length - 1;
    }

    static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        // Lowercase hex of the digest, read as a positive BigInteger and left-padded to 32 digits
        // because BigInteger drops leading zeros. The tests compare it with the crash and location
        // ids the service reports.
        return String.format("%032x", new BigInteger(1, d));
    }

    /** E1: TasKiller in front starts a session, coming back within the timeout keeps it, leaving ends it. */
    @Test
    public void activityTracking() throws Exception {
        // setup() drives the activity to resumed, which must open a session and report the
        // activity.
        ActivityController<TasKiller> activity = Robolectric.buildActivity(TasKiller.class).setup();
        // An empty text takes the first startSession of any kind. Its sid links the later checks.
        String sid = attr(event("startSession", ""), "sid");
        String name = ErminUtils.buildErminActivityName(TasKiller.class);
        // The activity event must carry that same session id.
        assertEquals(sid, attr(event("activity", "name='" + name + "'"), "sid"));
        activity.pause();
        // Nine seconds in the background, then the activity returns, so the session must survive.
        idleFor(9000);
        activity.resume();
        activity.pause();
        // A second nine-second pause. The marker event is then awaited so the service has
        // processed work before endSession is checked as absent.
        idleFor(9000);
        agent.sendEvent("mark", null);
        event("event", "name='mark'");
        assertEquals(0, count("<endSession"));
        // One more second makes ten since the last pause, which the test expects to cross the
        // session timeout.
        idleFor(1000);
        assertEquals(sid, attr(event("endSession", ""), "sid"));
        // Only one startSession was ever sent, so the resume rejoined the existing session.
        assertEquals(1, count("<startSession"));
    }

    /** TasKiller's licence check gets the device id from the bound service; refused, piracy_day moves five days on. */
    @Test
    public void licenceCheck() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Seeds a small value so the rewritten timestamp can be told apart from it.
        prefs.edit().putLong("piracy_day", 1000).commit();
        // Lower bound for the new value, taken before the activity starts its check.
        long before = System.currentTimeMillis();
        Robolectric.buildActivity(TasKiller.class).setup();
        // Lets the exchange with the bound service complete.
        TransportHost.PUMP.run();
        long next = prefs.getLong("piracy_day", 0);
        long days5 = 5L * 24 * 3600 * 1000;
        // The refused check must store a time five days (432,000,000 ms) after some moment inside
        // this test's run.
        assertTrue(next >= before + days5 && next <= System.currentTimeMillis() + days5);
    }

    /** E2: each agent call gives its event; bad calls are refused. */
    @Test
    public void agentApi() throws Exception {
        // A session event before any session, an event with a null name, and ending a job never
        // started must all produce nothing. The final counts check this.
        agent.sendSessionEvent("lonely", null);
        agent.sendEvent(null, null);
        agent.endJob("never");
        // Starting an activity opens the session that the session events below attach to.
        agent.startActivity(null, "Main", null);
        Bundle data = new Bundle();
        data.putString("k", "v");
        // The job's Bundle is expected as JSON inside startJob, as the "k":"v" check shows.
        agent.startJob("sync", data);
        agent.sendEvent("e1", data);
        agent.sendSessionEvent("se", null);
        agent.sendJobEvent("sync", "je", null);
        agent.sendError("r1", null);
        agent.sendSessionError("sr", null);
        agent.sendJobError("sync", "jr", null);
        Bundle msg = new Bundle();
        msg.putString("to", "friend@backend");
        msg.putString("body", "hello");
        Bundle ext = new Bundle();
        // The extension value is raw XML and must reach the backend unescaped inside the message.
        ext.putString("x", "<reply xmlns='urn:test'>yes</reply>");
        msg.putBundle("extensions", ext);
        agent.sendMessage(msg);
        agent.endJob("sync");
        String sid = attr(event("startSession", ""), "sid");
        String job = event("startJob", "name='sync'");
        String jobid = attr(job, "jobid");
        assertTrue(job, job.contains("\"k\":\"v\""));
        // A plain event carries the infoid of the device info event instead of a session or job
        // id. The same holds for sendError below.
        assertEquals(attr(event("info", ""), "infoid"), attr(event("event", "name='e1'"), "infoid"));
        assertEquals(sid, attr(event("event", "name='se'"), "sid"));
        assertEquals(jobid, attr(event("event", "name='je'"), "jobid"));
        assertEquals(attr(event("info", ""), "infoid"), attr(event("error", "name='r1'"), "infoid"));
        assertEquals(sid, attr(event("error", "name='sr'"), "sid"));
        assertEquals(jobid, attr(event("error", "name='jr'"), "jobid"));
        // Both the body text and the extension's XML must appear in what await returns for
        // <message.
        assertTrue(TransportHost.await("<message").contains("hello"));
        assertTrue(TransportHost.await("<message").contains("<reply xmlns='urn:test'>yes</reply>"));
        assertEquals(jobid, attr(event("endJob", ""), "jobid"));
        assertEquals(0, count("lonely"));
        assertEquals(1, count("<endJob"));
        // Exactly three events, e1, se and je, reached the backend. The lonely and null-named ones
        // never left.
        assertEquals(3, count("<event "));
    }

    /** E3: an uncaught exception starts the service with the crash, which reaches the backend. */
    @Test
    public void crashReport() throws Exception {
        // One exception instance, so its class and first stack frame can be used to recompute the
        // expected crash id.
        final RuntimeException boom = new IllegalStateException("boom");
        Thread thread = new Thread() {
            public void run() {
                // Left uncaught on purpose, so the uncaught-exception handling picks it up.
                throw boom;
            }
        };
        thread.start();
        thread.join();
        // Robolectric only records the service start that carries the crash, so each intent with a
        // CRASH_TYPE extra is handed to onStart by hand.
        for (Intent started : shadowOf(app).getAllStartedServices())
            if (started.hasExtra("com.evriza.ermin.intent.extra.CRASH_TYPE"))
                service.onStart(started, 2);
        String crash = event("crash", "");
        // The crash id is the MD5 of the class name followed by the first frame's toString.
        assertEquals(md5(boom.getClass().getName() + boom.getStackTrace()[0]), attr(crash, "crashid"));
        assertTrue(crash, crash.contains("boom"));
    }

    /** E4: device and network info, its update, shutdown, and the service stopping once unbound. */
    @Test
    public void upkeep() throws Exception {
        // Device info is sent once the service runs. Robolectric's phone model is robolectric.
        String info = event("info", "\"phoneModel\":\"robolectric\"");
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // Sets the mTypeName field by reflection to MOBILE, the type name the update is expected
        // to report.
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
            .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mobile));
        // The connectivity broadcast must yield a fresh info event with the network type. It must
        // keep the device fields and get a new infoid.
        String update = event("info", "\"networkType\":\"MOBILE\"");
        assertTrue(update, update.contains("\"phoneModel\":\"robolectric\""));
        assertNotEquals(attr(info, "infoid"), attr(update, "infoid"));

        agent.startActivity(null, "Main", null);
        agent.startJob("sync", null);
        String sid = attr(event("startSession", ""), "sid");
        String jobid = attr(event("startJob", ""), "jobid");
        // A shutdown broadcast must close both the open session and the open job.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        assertEquals(sid, attr(event("endSession", ""), "sid"));
        assertEquals(jobid, attr(event("endJob", ""), "jobid"));

        agent.endActivity();
        // After the activity ends, 31 seconds of idle time is expected to make the agent unbind.
        idleFor(31000);
        assertTrue(shadowOf(app).getUnboundServiceConnections().size() > 0);
        // Unbind is delivered by hand. With no client left, the service must stop itself.
        service.onUnbind(ErminUtils.resolveErminService(app, 1, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** E4: a location geocoded into a country gives a location event. */
    @Test
    @Config(shadows = Places.class)
    public void location() throws Exception {
        // A network fix whose coordinates don't matter, since the Places shadow answers every
        // lookup with the same address.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setTime(1000);
        // Location updates arrive as an intent whose action is the package name plus
        // .ON_LOCATION_CHANGED, carrying the fix under KEY_LOCATION_CHANGED.
        Intent update = new Intent(app.getPackageName() + ".ON_LOCATION_CHANGED");
        update.putExtra(LocationManager.KEY_LOCATION_CHANGED, fix);
        service.onStart(update, 3);
        // The expected locid is the MD5 of exactly this JSON, so key order, spelling and spacing
        // must match what the service builds.
        String place = "{\"country\":\"France\",\"region\":\"IDF\",\"locality\":\"Paris\"}";
        assertEquals(md5(place), attr(event("location", "Paris"), "locid"));
    }

    /** The device's geocoder: every place is in Paris. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Ignores the coordinates and max and returns one English-locale address. Its country,
         * admin area and locality appear as country, region and locality in the location JSON.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address a = new Address(Locale.ENGLISH);
            a.setCountryName("France");
            a.setAdminArea("IDF");
            a.setLocality("Paris");
            return Collections.singletonList(a);
        }
    }
}
