/*
 * Implements the SDK's IErminService binder with methods that only append one line per call to
 * calls, so a test can check what the agent sent and in what order. getDeviceId answers with a
 * fixed id. install() registers this binder for the intent ErminUtils resolves, or makes that
 * intent's action unbindable so calls have to wait. reset() clears the agent singletons and the
 * activity-manager state that would outlive a test. sign() computes the signature that the reach
 * tests attach to their messages.
 */
package com.evriza.ermin.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.evriza.ermin.IErminService;
import com.evriza.ermin.android.sdk.reach.ErminReachAgent;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** The test's host part: the service binder ErminAgent gets, recording each call. */
public class AgentHost extends IErminService.Stub {
    public final List<String> calls = new ArrayList<String>();

    public void startActivity(String name, Bundle extras) { calls.add("startActivity " + name); }
    public void endActivity() { calls.add("endActivity"); }
    public void startJob(String name, Bundle data) { calls.add("startJob " + name); }
    public void endJob(String name) { calls.add("endJob " + name); }
    public void sendEvent(String name, Bundle data) { calls.add("sendEvent " + name); }
    public void sendSessionEvent(String name, Bundle data) { calls.add("sendSessionEvent " + name); }
    public void sendJobEvent(String event, String job, Bundle data) { calls.add("sendJobEvent " + event + " job=" + job); }
    public void sendError(String name, Bundle data) { calls.add("sendError " + name); }
    public void sendSessionError(String name, Bundle data) { calls.add("sendSessionError " + name); }
    public void sendJobError(String error, String job, Bundle data) { calls.add("sendJobError " + error + " job=" + job); }
    /**
     * Records only the target and the extension in the reach namespace, which is what the reach
     * tests compare.
     */
    public void sendMessage(Bundle m) {
        calls.add("sendMessage to=" + m.getString("to") + " " + m.getBundle("extensions").getString("urn:evriza:ermin:reach:0"));
    }
    public String getDeviceId() { return "device-1"; }

    /**
     * Forgets the SDK singletons of an earlier test, then either registers this binder for the
     * agent's bind intent or (bind false) makes that intent unbindable.
     */
    public static AgentHost install(boolean bind) throws Exception {
        reset();
        Application app = RuntimeEnvironment.getApplication();
        AgentHost host = new AgentHost();
        Intent intent = ErminUtils.resolveErminService(app, 1, 1);
        // As on Android, unbinding does not call onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // When bind is true, bindService on the intent connects to this host; otherwise binding
        // fails and the agent has no service.
        if (bind)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), host);
        else
            shadowOf(app).declareActionUnbindable(intent.getAction());
        return host;
    }

    /** Leaves no agent, listener or current activity behind for the next test. */
    public static void reset() throws Exception {
        // Nulls the private static instance field of both agent classes through reflection, so no
        // agent object carries over into the next test.
        for (Class<?> c : new Class<?>[] { ErminAgent.class, ErminReachAgent.class }) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // The listener list belongs to the manager singleton, so it is emptied in place.
        Field listeners = ErminActivityManager.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(ErminActivityManager.getInstance())).clear();
        ErminActivityManager.getInstance().removeCurrentActivity();
    }

    /** Signs as the backend does (see SignatureVerifier). */
    public static String sign(String payload) throws Exception {
        // The API id is appended before hashing the UTF-8 bytes. Formatting the unsigned
        // BigInteger with %032x keeps leading zeros, so the result is always 32 hex digits.
        byte[] md5 = MessageDigest.getInstance("MD5").digest((payload + ErminUtils.API_ID).getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, md5));
    }
}
