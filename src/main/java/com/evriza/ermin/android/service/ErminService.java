/*
 * Android service that keeps one AppSessionBinder per client package and supplies those binders
 * with device, network and location context; the package is named by the host of the intent's data
 * URI. onCreate checks the manifest meta-data, initializes AppContext, gathers device information
 * and a device ID, starts the ConnectionManager, and then subscribes to connectivity, location and
 * shutdown broadcasts. Network changes and reverse-geocoded placemarks go to the ConnectionManager
 * and to every binder. The service stops itself once every binder reports closed, or 30 seconds
 * after creation if no binder exists.
 */
package com.evriza.ermin.android.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evriza.ermin.AppSessionBinder;
import com.evriza.ermin.ConnectionManager;
import com.evriza.ermin.BinderListener;
import com.evriza.ermin.GeoLocation;
import com.evriza.ermin.MessageBroadcaster;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import junit.framework.Assert;

public class ErminService extends Service implements BinderListener
{
	// Members
	// -------
	
	// System objects
	private boolean started;
	private ShutdownReceiver shutdownReceiver;
	private TelephonyManager telephonyManager;
	private ConnectivityReceiver connectivityReceiver;
	private boolean hasWakeLockPermission;
	private WifiManager.WifiLock wifiLock;
	private LocationManager locationManager;
	/**
	 * Package-specific action set on the location PendingIntent; onStart matches it to tell
	 * location deliveries from crash reports.
	 */
	private String locationAction;
	private PendingIntent locationIntent;
	
	// Infos on device lifecycle
	private long lastLocationTime;
	/**
	 * Latest accepted placemark and the MD5 of its signature; getBinder hands them to binders
	 * created later, and the key suppresses repeated updates for the same place.
	 */
	private GeoLocation lastPlacemark;
	private String lastPlacemarkKey;
	private String deviceId;
	private Bundle deviceInfo;
	private Bundle networkInfo;
	private boolean connected;
	
	// API
	private ConnectionManager reporter;
	/**
	 * Every binder created since onCreate, keyed by package name; entries are removed only by the
	 * clear in onDestroy.
	 */
	private Map<String, AppSessionBinder> binders;
	/**
	 * Binders whose sessions reported closed, always a subset of binders, so equal sizes mean
	 * every session is closed.
	 */
	private Map<String, AppSessionBinder> closedBinders;
	
	// Logs
	private ErminLog logger;
	
	// Background tasks
	private LocationTask geocodeTask;
	
	
	// Service entry points
	// --------------------
	
	@Override public void onCreate()
	{
		// Check service metadata in manifest
		try
		{
			PackageManager pm = getPackageManager();
			ComponentName cn = new ComponentName(this, ErminService.class);
			ServiceInfo si = pm.getServiceInfo(cn, PackageManager.GET_META_DATA);
			Bundle metadata = si.metaData;
			// junit Assert throws AssertionFailedError, so missing meta-data, an API level other
			// than 1, or a different ermin:api:id makes onCreate fail; a NameNotFoundException
			// skips the checks.
			Assert.assertNotNull("Missing API level and API ID in AndroidManifest.xml",
					metadata);
			
			Assert.assertEquals("Declared API level must match service implementation, you MUST correct it in your AndroidManifest.xml",
					1, metadata.getInt("ermin:api:level"));
			
			String configAppId = metadata.getString("ermin:api:id");
			String actualAppId = "d6182b5b73e69b64fd0e2c84d22fd0a9";
			Assert.assertEquals("Declared API ID must match service implementation, you MUST correct it in your AndroidManifest.xml",
					actualAppId, configAppId);
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		
		// Init system objects
		AppContext.init(getApplicationContext());
		// Created after AppContext.init because ErminLog's static block reads the application
		// context on first use.
		logger = new ErminLog("Service: ");
		binders = new HashMap<>();
		closedBinders = new HashMap<>();
		
		// Initialize device info
		deviceInfo = new Bundle();
		deviceInfo.putString("firmwareVersion", android.os.Build.VERSION.RELEASE);
		deviceInfo.putInt("androidAPILevel", Integer.parseInt(android.os.Build.VERSION.SDK));
		deviceInfo.putString("firmwareName", android.os.Build.ID);
		deviceInfo.putString("phoneModel",  android.os.Build.MODEL);
		deviceInfo.putString("phoneBrand",  android.os.Build.BRAND);
        try
        {
        	// MANUFACTURER is read by reflection; any failure just leaves phoneManufacturer out of
        	// the bundle.
        	Field fieldMANUFACTURER = Build.class.getDeclaredField("MANUFACTURER");
        	deviceInfo.putString("phoneManufacturer",
        			fieldMANUFACTURER.get(null).toString());
        }
        catch (Exception e) {}
        deviceInfo.putString("locale", Locale.getDefault().getLanguage());
		// Offset in minutes at the current instant, daylight saving included: UTC+2 gives
		// 7,200,000 ms / 60 / 1000 = 120.
		int timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60 / 1000;
		deviceInfo.putInt("timeZoneOffset", timeZoneOffset);
		deviceInfo.putString("servicePackage", AppContext.getAppContext().getPackageName());
		deviceInfo.putString("serviceVersion", "0.4.3");
		
		// Read current network state
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		NetworkInfo currentNetworkInfo = null;
        // Without ACCESS_NETWORK_STATE the info stays null and updateNetworkInfo records
        // networkType "NONE".
        if (checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED)
		{
			ConnectivityManager connectivityManager = (ConnectivityManager)
					getSystemService(Context.CONNECTIVITY_SERVICE);
			currentNetworkInfo = connectivityManager.getActiveNetworkInfo();
		}
		else
			logger.warn("Network type unavailable for first logs, " +
					"you may want to add android.permission.ACCESS_NETWORK_STATE");
		// Relies on telephonyManager being set just above, since updateNetworkInfo reads carrier
		// details from it.
		updateNetworkInfo(currentNetworkInfo);
		deviceId = readDeviceId();
		
		// Start the connection manager
		reporter = new ConnectionManager(deviceId, deviceInfo, new MessageBroadcaster());
		reporter.setNetworkInfo(connected, networkInfo);
		
		// Grab wifi connection if possible to keep it when phone sleeps
		hasWakeLockPermission = (checkCallingOrSelfPermission("android.permission.WAKE_LOCK")
				== PackageManager.PERMISSION_GRANTED);
		if (hasWakeLockPermission)
		{
			WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "ermin");
			if (!wifiLock.isHeld())
				wifiLock.acquire();
		}
		
		// Subscribe to network changes
		connectivityReceiver = new ConnectivityReceiver();
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		// Subscribe to location changes
		locationAction = getPackageName()+".ON_LOCATION_CHANGED";
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Location updates arrive as start intents to this service carrying locationAction, and
		// onStart routes them to handleLocation.
		Intent serviceIntent = new Intent(this, ErminService.class);
		serviceIntent.setAction(locationAction);
		
		Location lastCheckedLocation;
		if (checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION")
				== PackageManager.PERMISSION_GRANTED)
		{
			lastCheckedLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			locationIntent = PendingIntent.getService(this, 1, serviceIntent, 0);
			// Network-provider updates at most every 600,000 ms (10 minutes) and after at least
			// 100 m of movement; without coarse location permission none are requested and
			// locationIntent stays null.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10*60*1000, 100, locationIntent);
		}
		else
		{
			lastCheckedLocation = null;
		}
		if (lastCheckedLocation != null)
			handleLocation(lastCheckedLocation);
		
		// Subscribe to OS shutdown event
		shutdownReceiver = new ShutdownReceiver();
		registerReceiver(shutdownReceiver, new IntentFilter(android.content.Intent.ACTION_SHUTDOWN));
		
		// Remove preferences of packages that are no longer installed
		SharedPreferences prefs = getSharedPreferences(ErminService.class.getName(), MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Every key other than "deviceID" is treated as a package name. getBinder returns null for
		// uninstalled packages, whose entries are removed, and it creates and stores a binder for
		// each installed one.
		for (String packageName: prefs.getAll().keySet())
			if (!"deviceID".equals(packageName) && getBinder(packageName) == null)
				editor.remove(packageName);
		editor.commit();
		
		// Stop self 30s after startup if no client binds
		new Handler().postDelayed(new Runnable() {
				public void run()
				{
					// Runs 30,000 ms after onCreate on the main thread's looper and stops the
					// service only if no binder exists at all, closed ones included.
					if (binders.isEmpty()) { stopSelf(); }
				}
		}, 30 * 1000);
	}
	
	@Override public void onDestroy()
	{
		// Stop listening to location
		if (checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION")
				== PackageManager.PERMISSION_GRANTED)
		{
			// Guarded by the same permission check as onCreate, where locationIntent was created
			// only under that permission.
			locationIntent.cancel();
			locationManager.removeUpdates(locationIntent);
		}
		if (geocodeTask != null)
			geocodeTask.cancel(true);
		
		// Close sessions
		for (AppSessionBinder binder: binders.values())
			binder.onBinderKilled();
		binders.clear();
		closedBinders.clear();
		
		// Close connection
		reporter.close();
		
		// Stop listening
		unregisterReceiver(connectivityReceiver);
		unregisterReceiver(shutdownReceiver);
		if (hasWakeLockPermission)
			wifiLock.release();
	}
	
	/**
	 * Handles two kinds of start intent: location updates carrying locationAction, and crash
	 * reports whose data URI host names a client package. Any non-null intent marks the service
	 * started and then checks whether it can stop.
	 */
	@Override public void onStart(Intent intent, int startId)
	{
		if (intent != null)
		{
			if (locationAction != null && locationAction.equals(intent.getAction()))
			{
				Location location = (Location) intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
				if (location != null)
					handleLocation(location);
			}
			else
			{
				// getBinder may create a binder here, so a crash report also works for a package
				// that never bound.
				String packageName = getIntentHost(intent);
				if (packageName != null)
				{
					AppSessionBinder binder = getBinder(packageName);
					if (binder != null)
					{
						String crashType = intent.getStringExtra("com.evriza.ermin.intent.extra.CRASH_TYPE");
						String crashLocation = intent.getStringExtra("com.evriza.ermin.intent.extra.CRASH_LOCATION");
						String crashStack = intent.getStringExtra("com.evriza.ermin.intent.extra.CRASH_STACK_TRACE");
						if (crashType != null && crashStack != null)
						{
							// A fresh intent is registered before reportCrash and unregistered
							// after it, so the binder holds a registration during the report even
							// with no bound client.
							Intent closeIntent = new Intent(this, ErminService.class);
							binder.registerIntent(closeIntent);
							binder.reportCrash(crashType, crashLocation, crashStack);
							binder.unregisterIntent(closeIntent);
						}
					}
				}
			}
			
			started = true;
			// With no binders, 0 == 0 and the service stops at once, for example on a location
			// update while no binder has been created.
			stopWhenIdle();
		}
	}
	
	@Override public IBinder onBind(Intent intent)
	{
		// A missing host or an uninstalled package yields a null binder, so the bind gets no
		// interface.
		String packageName = getIntentHost(intent);
		AppSessionBinder binder = (packageName == null ? null : getBinder(packageName));
		if (binder != null)
			binder.registerIntent(intent);
		// The first successful bind also starts the service, so it survives clients unbinding; the
		// resulting onStart sets started.
		if (binder != null && !started)
			startService(new Intent(this, ErminService.class));
		return binder;
	}
	
	@Override public void onRebind(Intent intent)
	{
		String packageName = getIntentHost(intent);
		if (packageName != null)
		{
			// Uses binders.get rather than getBinder, so a rebind never creates a binder.
			AppSessionBinder binder = binders.get(packageName);
			if (binder != null)
				binder.registerIntent(intent);
		}
	}
	
	/**
	 * Returning true makes the system call onRebind instead of onBind when a client binds again
	 * after all clients unbound.
	 */
	@Override public boolean onUnbind(Intent intent)
	{
		// Close session for packageName
		String packageName = getIntentHost(intent);
		if (packageName != null)
		{
			AppSessionBinder binder = binders.get(packageName);
			if (binder != null)
				binder.unregisterIntent(intent);
		}
		
		// Have onRebind called for later binds
		return true;
	}

	
	// Lifecycle helpers
	// -----------------

	private static String getIntentHost(Intent intent)
	{
		Uri uri = intent.getData();
		return (uri == null ? null : uri.getHost());
	}

	@SuppressWarnings("deprecation")
	private AppSessionBinder getBinder(String packageName)
	{
		AppSessionBinder binder = binders.get(packageName);
		if (binder == null)
		{
			// Get and validate client identity
			String signatureBase64 = null;
			try
			{
				PackageInfo packageInfo = getPackageManager().getPackageInfo(
						packageName, PackageManager.GET_SIGNATURES);
				// The first signing certificate's char string identifies the client to the binder.
				signatureBase64 = packageInfo.signatures[0].toCharsString();
			}
			catch (PackageManager.NameNotFoundException e)
			{
				return null;
			}
			
			// Create binder
			binder = new AppSessionBinder(packageName, signatureBase64,
					deviceId, deviceInfo, networkInfo, reporter, this);
			binders.put(packageName, binder);
			
			// Report location to new app
			if (lastPlacemark != null)
				binder.setLocation(lastPlacemark, lastPlacemarkKey);
		}
		
		return binder;
	}
	
	/**
	 * Prefers a hash of ANDROID_ID with brand and model. Otherwise it uses a UUID kept in
	 * .genemoid on external storage, and as a last resort a UUID kept in shared preferences under
	 * "deviceID".
	 */
	private String readDeviceId()
	{
		String deviceId = null;
		
		// Check if the model is the simulator
		String simulator = "google_sdk";
		// On the emulator model "google_sdk", ANDROID_ID is not used.
		boolean simulated = android.os.Build.MODEL.equals(simulator);
		if (!simulated)
		{
			// Use Android ID on real devices
			deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		
		if (deviceId != null)
		{
			// Prefix ANDROID_ID with brand and model before hashing
			String md5Prefix = android.os.Build.BRAND + android.os.Build.MODEL;
			// Brand "acme", model "X1" and ANDROID_ID "abc" give md5Hex("acmeX1abc"); md5Hex works
			// here because onCreate runs on the main thread.
			String preMd5String = md5Prefix + deviceId;
			deviceId = Md5Utils.md5Hex(preMd5String);
		}
		else
		{
			// Lowercase hex in 8-4-4-4-12 groups, the form UUID.randomUUID().toString() produces.
			String uuidRegExp = "[a-f0-9]{8}-([a-f0-9]{4}-){3}[a-f0-9]{12}";
			File idInSdcardFile = new File(Environment.getExternalStorageDirectory() + "/.genemoid");
			
			// Try to read generated ID from SDCard
			try
			{
				BufferedReader in = new BufferedReader(new FileReader(idInSdcardFile));
				deviceId = in.readLine();
				in.close();
				// A missing file, an empty file (readLine returns null) or a line not in UUID form
				// all end in the catch with a null ID.
				if (!deviceId.matches(uuidRegExp))
					throw new IllegalArgumentException(deviceId + " is not a 128bits UUID");
			}
			catch (Exception e)
			{
				deviceId = null;
			}
			
			// Try to write generated ID into SDCard
			try
			{
				if (deviceId == null)
				{
					// Only reached with no valid ID; a new random UUID replaces the file's
					// contents, and a write failure falls back to preferences.
					idInSdcardFile.createNewFile();
					FileWriter out = new FileWriter(idInSdcardFile);
					deviceId = UUID.randomUUID().toString();
					out.write(deviceId);
					out.close();
				}
			}
			catch (IOException e)
			{
				deviceId = null;
			}
			
			// Fallback on ID in shared preferences
			if (deviceId == null)
			{
				SharedPreferences prefs = getSharedPreferences(ErminService.class.getName(), MODE_PRIVATE);
				// This is the key that the preference pruning in onCreate skips.
				deviceId = prefs.getString("deviceID", null);
				if (deviceId == null)
				{
					deviceId = UUID.randomUUID().toString();
					prefs.edit().putString("deviceID", deviceId).commit();
				}
			}
		}
		
		return deviceId;
	}
	
	/**
	 * Builds a new Bundle on each call instead of editing the old one, which lets
	 * ConnectivityReceiver compare the previous and current bundles.
	 */
	private void updateNetworkInfo(NetworkInfo androidNetworkInfo)
	{
		connected = (androidNetworkInfo != null &&
				androidNetworkInfo.getState() == NetworkInfo.State.CONNECTED);
		networkInfo = new Bundle();
		if (connected)
		{
			networkInfo.putString("networkType", androidNetworkInfo.getTypeName());
			String subtype = androidNetworkInfo.getSubtypeName();
			if (subtype != null && subtype.length() > 0)
				networkInfo.putString("networkSubtype", androidNetworkInfo.getSubtypeName());
		}
		else
		{
			networkInfo.putString("networkType", "NONE");
		}
		
		String carrierName = telephonyManager.getNetworkOperatorName();
		if (!TextUtils.isEmpty(carrierName))
			networkInfo.putString("carrierName", carrierName);
		String carrierCountry = telephonyManager.getNetworkCountryIso();
		if (!TextUtils.isEmpty(carrierCountry))
			networkInfo.putString("carrierCountry", carrierCountry);
	}

	/**
	 * Since closedBinders is a subset of binders, equal sizes mean no open session remains; with
	 * no binders at all, 0 == 0 also stops.
	 */
	private void stopWhenIdle()
	{
		// Stop when every binder is closed
		if (binders.size() == closedBinders.size())
		{
			stopSelf();
		}
	}
	
	private void handleLocation(Location location)
	{
		// Only fixes newer than the last handled one start a geocode; older or repeated fixes are
		// dropped.
		if (location.getTime() > lastLocationTime)
		{
			lastLocationTime = location.getTime();
			
			// Cancelling the previous task keeps a slower, older geocode from overwriting the
			// newer result, since a cancelled AsyncTask skips onPostExecute.
			if (geocodeTask != null)
				geocodeTask.cancel(true);
			geocodeTask = new LocationTask();
			geocodeTask.execute(location);
		}
	}
	
	@Override public final void onBinderClosed(AppSessionBinder binder)
	{
		String packageName = binder.getPackageName();
		Assert.assertEquals(binder, binders.get(packageName));
		closedBinders.put(packageName, binder);
		stopWhenIdle();
	}
	
	@Override public final void onBinderReopened(AppSessionBinder binder)
	{
		Assert.assertEquals(binder,
				closedBinders.remove(binder.getPackageName()));
	}
	
	
	// Inner classes
	// -------------
	
	private final class ShutdownReceiver extends BroadcastReceiver
	{
		@Override public final void onReceive(Context context, Intent intent)
		{
			for (AppSessionBinder binder: binders.values())
				binder.flush();
		}
	}

	private final class ConnectivityReceiver extends BroadcastReceiver
	{
		@Override public final void onReceive(Context context, Intent intent)
		{
			Bundle extras = intent.getExtras();
			Bundle oldNetworkInfo = networkInfo;
			NetworkInfo i = (NetworkInfo) extras.getParcelable(ConnectivityManager.EXTRA_NETWORK_INFO);
			updateNetworkInfo(i);
			
			// Sizes are compared first. With equal sizes, each key of the new bundle is compared
			// by value, and a key missing from the old bundle gives null, which never equals the
			// new string.
			boolean networkInfoDifferent = (oldNetworkInfo.size() != networkInfo.size());
			if (!networkInfoDifferent)
			{
				for (String key: networkInfo.keySet())
				{
					if (!networkInfo.get(key).equals(oldNetworkInfo.get(key)))
					{
						networkInfoDifferent = true;
						break;
					}
				}
			}
			// Only a real change, such as networkType going from "WIFI" to "MOBILE", reaches the
			// reporter and the binders.
			if (networkInfoDifferent)
			{
				reporter.setNetworkInfo(connected, networkInfo);
				for (AppSessionBinder binder: binders.values())
					binder.updateExtraInfo(networkInfo);
			}
		}
	}
	
	private final class LocationTask extends GeocodeTask
	{
		/**
		 * onPostExecute runs on the main thread, which Md5Utils.md5Hex requires.
		 */
		@Override protected final void onPostExecute(GeoLocation result)
		{
			GeoLocation loc = result;
			String locKey = Md5Utils.md5Hex(loc.getSignature());
			// Results without a country, as after a failed or empty geocode, or with the same key
			// as the current placemark are ignored.
			if (loc.getCountry() != null && !locKey.equals(lastPlacemarkKey))
			{
				lastPlacemark = loc;
				lastPlacemarkKey = locKey;
				for (AppSessionBinder binder: binders.values())
					binder.setLocation(loc, locKey);
			}
		}
	}
	
}
