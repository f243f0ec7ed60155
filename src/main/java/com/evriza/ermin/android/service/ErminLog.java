/*
 * Writes prefixed messages to android.util.Log under the tag "ermin-test", but only while
 * debugEnabled is true. The static block sets that flag once, on first use of the class, from the
 * "ermin:log:test" meta-data of the ErminService manifest entry. It gets the context from
 * AppContext, so AppContext.init must have run first. A missing service entry or missing meta-data
 * leaves logging off.
 */
package com.evriza.ermin.android.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.Log;

public final class ErminLog
{
	public static boolean debugEnabled = false;
	
	static
	{
		// Enable test logs if requested in the manifest
		Context context = AppContext.getAppContext();
		try
		{
			PackageManager pm = context.getPackageManager();
			ComponentName cn = new ComponentName(context, ErminService.class);
			ServiceInfo si = pm.getServiceInfo(cn, PackageManager.GET_META_DATA);
			Bundle metadata = si.metaData;
			if (metadata != null)
				debugEnabled = metadata.getBoolean("ermin:log:test", false);
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
	}
	
	private String prefix;
	
	/**
	 * The prefix is prepended as is: prefix "Service: " with message "ready" logs "Service:
	 * ready".
	 */
	public ErminLog(String prefix)
	{
		this.prefix = prefix;
	}
	
	public final void verbose(String msg)
	{
		if (debugEnabled)
			Log.v("ermin-test", prefix+msg);
	}
	
	public final void debug(String msg)
	{
		if (debugEnabled)
			Log.d("ermin-test", prefix+msg);
	}
	
	public final void info(String msg)
	{
		if (debugEnabled)
			Log.i("ermin-test", prefix+msg);
	}
	
	public final void warn(String msg)
	{
		if (debugEnabled)
			Log.w("ermin-test", prefix+msg);
	}
	
	public final void error(String msg)
	{
		if (debugEnabled)
			Log.e("ermin-test", prefix+msg);
	}
}
