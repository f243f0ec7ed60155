/*
 * Runs the TasKiller launcher activity under Robolectric against a faked device, then records what
 * it shows. The shadow package and activity managers get five installed, running apps, one task
 * and memory figures. The app gets permissions and a connected Wi-Fi network, and the ErminService
 * bind intent is routed to a service created in-process. It then draws the activity's window to a
 * PNG and prints the grid's labels and the memory text. Last, it waits for the backend to receive
 * a session start and prints what the backend received.
 */
package com.solrezo.TasKillerFull;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import backend.Backend;

import com.evriza.ermin.android.sdk.ErminUtils;
import com.evriza.ermin.android.service.ErminService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs TasKiller, the launcher activity, in Robolectric as Android does. This class plays
 * the device only (running apps, the app's signature, the calling uid, binding ErminService) and
 * runs the backend stand-in where the manifest points the service; it leaves the screen in
 * taskiller.png under the build directory and prints what it shows and what the backend received.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TasKillerStart {
	/** Running apps on the device: package, label, icon colour. */
	private static final Object[][] APPS = { { "org.example.mail", "Mail", 0xFF1E88E5 },
			{ "org.example.browser", "Browser", 0xFFFB8C00 }, { "org.example.music", "Music", 0xFF8E24AA },
			{ "org.example.maps", "Maps", 0xFF43A047 }, { "org.example.camera", "Camera", 0xFF546E7A } };

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		ActivityManager am = (ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE);

		// The device: this app signed and owning our uid, the other apps installed and running.
		pm.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {
				new Signature("TasKiller start signing key".getBytes("UTF-8")) };
		// Makes the calling uid own this package; calls from a uid owning another package are
		// refused by the bound service.
		pm.setPackagesForUid(Process.myUid(), app.getPackageName());
		List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		// The app's own process comes first, with pid 100, so it is among the processes the task
		// list reads.
		processes.add(new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 100, new String[] { app.getPackageName() }));
		for (Object[] a : APPS) {
			String pkg = (String) a[0];
			PackageInfo pi = new PackageInfo();
			pi.packageName = pkg;
			pi.applicationInfo = new ApplicationInfo();
			pi.applicationInfo.packageName = pkg;
			pi.applicationInfo.nonLocalizedLabel = (String) a[1];
			pm.installPackage(pi);
			// Each icon is a solid colour taken from APPS, so the apps are told apart in the saved
			// picture.
			pm.setApplicationIcon(pkg, new ColorDrawable((Integer) a[2]));
			// Each pid follows from the list size at that point: Mail gets 101 + 1 = 102, and
			// Camera, the fifth app, gets 106.
			processes.add(new ActivityManager.RunningAppProcessInfo(pkg, 101 + processes.size(), new String[] { pkg }));
		}
		shadowOf(am).setProcesses(processes);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.id = 12;
		// Only Mail has a task, id 12, so only Mail's entry gets a nonzero id in
		// TaskListAdapter.refresh().
		task.baseActivity = new ComponentName("org.example.mail", "org.example.mail.Inbox");
		task.topActivity = task.baseActivity;
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		tasks.add(task);
		shadowOf(am).setTasks(tasks);
		ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
		// 187 MiB free out of 512 MiB, the source of the memory line printed below.
		mem.availMem = 187L * 1024 * 1024;
		mem.totalMem = 512L * 1024 * 1024;
		shadowOf(am).setMemoryInfo(mem);
		// Install-time permissions, and a Wi-Fi network.
		shadowOf(app).grantPermissions("android.permission.ACCESS_NETWORK_STATE", "android.permission.WAKE_LOCK");
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// newInstance does not set the type name, so it is set here to make getTypeName() return
		// WIFI.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		// The backend stand-in at the address the service's meta-data gives, and the service bound as Android binds it.
		Backend backend = new Backend(47818, ErminUtils.API_ID).start();
		// The service is created here and its binder is handed out for the resolved intent, so the
		// activity's bindService reaches this instance.
		ErminService service = Robolectric.buildService(ErminService.class).create().get();
		Intent bind = ErminUtils.resolveErminService(app, 1, 1);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));

		// setup() takes the activity through create, start and resume, and
		// windowFocusChanged(true) then gives it window focus.
		TasKiller activity = Robolectric.buildActivity(TasKiller.class).setup().windowFocusChanged(true).get();

		View screen = activity.getWindow().getDecorView();
		// setup has laid out the decor view, so its width and height size the bitmap; NATIVE
		// graphics mode makes draw put real pixels into it.
		Bitmap bmp = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bmp));
		// Written to the directory in the buildDir system property, or to target when that
		// property is unset.
		File png = new File(System.getProperty("buildDir", "target"), "taskiller.png");
		FileOutputStream out = new FileOutputStream(png);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		GridView grid = (GridView) activity.findViewById(R.id.Conteneur);
		System.out.println("TasKiller screen (" + grid.getNumColumns() + " columns), saved to " + png.getAbsolutePath());
		// Prints only the grid's current child views, which can be fewer than the adapter's
		// entries.
		for (int i = 0; i < grid.getChildCount(); i++) {
			System.out.println("  task: " + ((TextView) grid.getChildAt(i).findViewById(R.id.txtTask)).getText());
		}
		System.out.println("  " + ((TextView) activity.findViewById(R.id.txtMem)).getText());

		// Waits up to 10000 ms for a received item containing <startSession; the Runnable idles
		// the main looper so that work posted there by the activity and the service runs while it
		// waits.
		backend.await("<startSession", 10000, new Runnable() {
			public void run() {
				shadowOf(Looper.getMainLooper()).idle();
			}
		});
		System.out.println("The backend stand-in received:");
		for (String item : backend.received())
			System.out.println("  " + item);
		backend.stop();
	}
}
