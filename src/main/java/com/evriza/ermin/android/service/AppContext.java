/*
 * Holds process-wide statics set once by init: the application context, the calling thread, a
 * Handler on that thread's looper, and the package version. The getters return null or 0 until
 * init runs, and ErminLog and Md5Utils both read these values.
 */
package com.evriza.ermin.android.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

public final class AppContext
{
	private static Context appContext;
	private static Thread mainThread;
	private static Handler mainHandler;
	private static String versionName;
	private static int versionCode;
	
	public static void init(Context context)
	{
		AppContext.appContext = context;
		AppContext.mainThread = Thread.currentThread();
		// The no-argument Handler binds to the calling thread's looper, so init must run on a
		// looper thread such as the main thread.
		AppContext.mainHandler = new Handler();
		
		try
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
			versionCode = packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			versionName = "";
			versionCode = 0;
		}
	}

	public static Context getAppContext()
	{
		return appContext;
	}

	public static Thread getMainThread()
	{
		return mainThread;
	}

	public static Handler getMainHandler()
	{
		return mainHandler;
	}

	public static String getVersionName()
	{
		return versionName;
	}

	public static int getVersionCode()
	{
		return versionCode;
	}
}
