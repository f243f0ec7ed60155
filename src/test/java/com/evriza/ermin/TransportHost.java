/*
 * Prepares the host side of the transport tests under Robolectric and cleans it up again. start()
 * resets the SDK singletons and makes the package manager report this app as signed and as the
 * owner of the test's uid. It grants network-state access with Wi-Fi up, starts a Backend and
 * writes its URL into ErminService's metadata, then creates the service and registers the
 * service's binder for the intent the SDK resolves. The static backend and service fields are
 * shared by every helper, so start() must come before await, settle, until and reporter, and
 * stop() must come after them.
 */
package com.evriza.ermin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;

import backend.Backend;

import com.evriza.ermin.android.sdk.AgentHost;
import com.evriza.ermin.android.sdk.ErminUtils;
import com.evriza.ermin.android.service.ErminService;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part in the transport tests: the stand-in backend on a free port, the device facts
 * (this app signed and owning the calling uid) and ErminService bound as Android binds it.
 */
public class TransportHost {
    public static Backend backend;
    static ServiceController<ErminService> service;

    /**
     * Runs the main-looper tasks that are due. Backend.await gets it, and wait() runs it in each
     * round, so work posted to the looper goes on while a test waits.
     */
    public static final Runnable PUMP = new Runnable() {
        public void run() {
            shadowOf(Looper.getMainLooper()).idle();
        }
    };

    /** Starts the stand-in, points the app at it, creates ErminService and registers its binder. */
    public static ErminService start() throws Exception {
        AgentHost.reset();
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo pi = pm.getInternalMutablePackageInfo(app.getPackageName());
        // The package gets a signature and owns Process.myUid(), so lookups by the calling uid
        // find this signed app.
        pi.signatures = new Signature[] { new Signature("0a1b2c3d") };
        pm.setPackagesForUid(Process.myUid(), app.getPackageName());
        shadowOf(app).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi(true));
        // Port 0 leaves the choice of a free port to the OS, and url() then gives the address in
        // use.
        backend = new Backend(0, ErminUtils.API_ID).start();
        // Only the ErminService entry gets the ermin:backend key, and it is set before the service
        // is built.
        for (ServiceInfo s : pi.services)
            if (s.name.equals(ErminService.class.getName()))
                s.metaData.putString("ermin:backend", backend.url());
        service = Robolectric.buildService(ErminService.class).create();
        Intent intent = ErminUtils.resolveErminService(app, 1, 1);
        // A bindService with this intent now connects to this very service instance, through the
        // binder its onBind returned.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
            service.get().onBind(intent));
        return service.get();
    }

    public static NetworkInfo wifi(boolean up) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
            : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
            up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", "WIFI");
        return info;
    }

    public static String await(String text) {
        return backend.await(text, 10000, PUMP);
    }

    /** Lets time pass on the main looper. */
    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits until every request got its answer. */
    static void settle() {
        // First the backend must see an <info stanza, then the reporter's timeoutTask must no
        // longer be scheduled.
        await("<info");
        final BaseTask retry = ReflectionHelpers.getField(reporter(), "timeoutTask");
        wait("answers", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return !retry.isScheduled();
            }
        });
    }

    /** Waits until the connection is in the given state. */
    static void until(final ConnectionState state) {
        wait(state.toString(), new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return reporter().state == state;
            }
        });
    }

    static void wait(String what, java.util.concurrent.Callable<Boolean> done) {
        try {
            // Runs at most 2000 rounds of pump plus a 5 ms sleep, about 10 s plus pump time, and
            // the check after the loop decides. The AssertionError thrown there is an Error, so
            // the catch, which wraps exceptions from call() or sleep, lets it through.
            for (int i = 0; i < 2000 && !done.call(); i++) {
                PUMP.run();
                Thread.sleep(5);
            }
            if (!done.call())
                throw new AssertionError("No " + what + " in state " + reporter().state);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static ConnectionManager reporter() {
        return ReflectionHelpers.getField(service.get(), "reporter");
    }

    public static void stop() throws Exception {
        // Stops the service, then the backend, then resets the singletons, so the next start()
        // finds nothing left over.
        service.destroy();
        backend.stop();
        AgentHost.reset();
    }
}
