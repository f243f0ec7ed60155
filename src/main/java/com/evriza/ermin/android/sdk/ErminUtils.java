package com.evriza.ermin.android.sdk;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;

import com.evriza.ermin.IErminService;

import java.util.List;

/**
 * Static Ermin-specific helper methods.
 */
public final class ErminUtils {
	
	/**
	 * The API identifier a service must declare in its "ermin:api:id" meta-data.
	 */
	public final static String API_ID = "d6182b5b73e69b64fd0e2c84d22fd0a9";
	
	private ErminUtils() {
	}

	/**
	 * Resolves the most featured compatible Ermin implementation running as an Android
	 * service. Services need the INTERNET permission, matching meta-data, and are
	 * preferred according to their location permissions.
	 * 
	 * @param context
	 *            The current execution context.
	 * @param lowerLevel
	 *            The lower supported Ermin API level.
	 * @param upperLevel
	 *            The upper supported Ermin API level.
	 * @return an explicit intent for the best suited implementation found, or null.
	 * @see ErminAgent
	 */
	public final static Intent resolveErminService(Context context, int lowerLevel, int upperLevel) {
		// Build a basic intent to get installed services implementing Ermin.
		Intent serviceIntent = new Intent(IErminService.class.getName(), Uri.parse("ermin://"
				+ context.getPackageName()));
		PackageManager pm = context.getPackageManager();
		// Get installed Ermin services and keep the best scored one.
		int currentScore = -1;
		for (ResolveInfo ri : pm.queryIntentServices(serviceIntent, PackageManager.GET_META_DATA)) {
			ServiceInfo service = ri.serviceInfo;
			Bundle meta = service.metaData;
			String servicePackage = service.packageName;
			// Select services having INTERNET access and meta-data.
			if (pm.checkPermission("android.permission.INTERNET", servicePackage) == PackageManager.PERMISSION_GRANTED
					&& meta != null) {
				// Restrict to API ID and levels matching.
				int level = meta.getInt("ermin:api:level");
				String id = meta.getString("ermin:api:id");
				if (level < lowerLevel || level > upperLevel || !API_ID.equals(id)) {
					continue;
				}
				// Prefer services with location permissions.
				int score = 0;
				if (pm.checkPermission(
						"android.permission.ACCESS_COARSE_LOCATION", servicePackage) == PackageManager.PERMISSION_GRANTED) {
					score += 2;
				}
				if (pm.checkPermission(
						"android.permission.ACCESS_FINE_LOCATION", servicePackage) == PackageManager.PERMISSION_GRANTED) {
					score += 1;
				}
				if (score > currentScore) {
					serviceIntent = new Intent(IErminService.class.getName(), Uri
							.parse("ermin://" + context.getPackageName()));
					serviceIntent.setComponent(new ComponentName(servicePackage, service.name));
					currentScore = score;
				}
				// Best possible score reached.
				if (currentScore == 3) {
					break;
				}
			}
		}
		// No matching service found
		if (currentScore == -1) {
			serviceIntent = null;
		}
		return serviceIntent;
	}
	
	public static boolean isInDedicatedErminProcess(Context context) {
		// Find the process the Ermin service is declared in
		PackageInfo pi;
		try {
			pi = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SERVICES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		String appProcess = pi.applicationInfo.processName;
		String servicePackageName = null;
		if (pi.services != null) {
			for (ServiceInfo service:pi.services) {
				if ("com.evriza.ermin.android.service.ErminService".equals(service.name)) {
					servicePackageName = service.processName;
					break;
				}
			}
		}
		
		if (servicePackageName != null && !servicePackageName.equals(appProcess)) {
			// When the Ermin service was declared using a dedicated process,
			// check if we run in it
			int currentPid = android.os.Process.myPid();
			ActivityManager manager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo p : processes) {
				if (p.pid == currentPid) {
					return p.processName.equals(servicePackageName);
				}
			}
		}
		
		return false;
	}
	
	public static String buildErminActivityName(Class activityClass) {
		String shortName = activityClass.getSimpleName();
		final String activitySuffix = "Activity";
		if (shortName.endsWith(activitySuffix) && shortName.length() > activitySuffix.length())
			shortName = shortName.substring(0, shortName.length() - activitySuffix.length());
		return shortName;
	}

}
