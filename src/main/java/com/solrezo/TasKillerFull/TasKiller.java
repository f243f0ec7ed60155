/*
 * Shows running apps in a grid or list and lets the user kill, ignore or bring forward each one,
 * or kill all of them at once. The ignore list lives in default shared preferences as one
 * "@"-joined string under "ignore". GetIgnoreList, PutInIgnoreList and RemoveFromIgnoreList each
 * read, edit and rewrite that whole string, and a TaskListAdapter built from it drives both the
 * screen and the static KillAll and getTasksCount helpers. Widget, show and autokill requests go
 * to the TasKillerLauncher service as intents whose data is a path such as "/runWidget/". onCreate
 * upgrades the stored preferences, builds the UI, then starts the service, autokill and a license
 * check.
 */
package com.solrezo.TasKillerFull;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.solrezo.TasKillerFull.action.ActionItem;
import com.solrezo.TasKillerFull.action.QuickAction;
import com.evriza.ermin.android.sdk.ErminAgent;
import com.evriza.ermin.android.sdk.activity.ErminActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TasKiller extends ErminActivity {
	public static final boolean FULL_VERSION=true;
	private static final int VERSION_BUG=44;
	private TaskListAdapter _tasks;
	private boolean _iconMode=true;
	private static boolean autokill=false;
	// Placeholder salt for the license obfuscator
	private static final byte[] AERand=new byte[]{
			  0, 0, 0,
			0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0};
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    	
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing "version" reads as 1, so a fresh install runs every upgrade step below in
        // order; once 44 is stored, all of them are skipped.
        int version = settings.getInt("version",1);
        // On version 1 the base list is added here and again in the next block; PutInIgnoreList
        // skips duplicates, so each entry is stored once.
        if(version==1){
        	AddBaseIgnoreList();
        }
        if(version<25){
        	//clean ignorelist
        	RemoveFromIgnoreList(this,"com.solrezo.KeepScreen");
        	RemoveFromIgnoreList(this,"com.solrezo.KeepScreenLite");

        	RemoveFromIgnoreList(this,"com.android.launcher");
        	RemoveFromIgnoreList(this,"com.htc.launcher");
        	RemoveFromIgnoreList(this,"com.htc.android.mail");
        	RemoveFromIgnoreList(this,"com.solrezo.TasKiller");
        	RemoveFromIgnoreList(this,"com.solrezo.TasKillerFull");
        	
        	AddBaseIgnoreList();
        }
        // Example: stored version 30 skips the first two blocks, adds launcher2 here, then has 44
        // written below.
        if(version<31){
        	PutInIgnoreList("com.android.launcher2");
        }
        if(version<VERSION_BUG){
        	SharedPreferences.Editor ed=settings.edit();
        	ed.putInt("version", VERSION_BUG);
        	//Just reset adsense fixed
        	ed.putInt("adSenseMessage",2);
        	ed.commit();
        }
        PackageManager pm=getPackageManager();
       // The adapter must get the ignore list, icon and display settings before refresh(), because
       // refresh builds the rows from them.
       _tasks=new TaskListAdapter((ActivityManager)getSystemService(ACTIVITY_SERVICE),pm);
       _tasks.setIgnoreList(GetIgnoreList(this));
       _tasks.setIconSize(settings.getBoolean("icons",true));
       _iconMode=settings.getBoolean("iconsmode", true);
       _tasks.setDisplayIcons(_iconMode);
       _tasks.setShowIgnore(settings.getBoolean("show_ignored", false));
       _tasks.refresh();
    	GridView liste=(GridView)findViewById(R.id.Conteneur);
    	if(_iconMode){
	        DisplayMetrics metrics=new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(metrics);
	        // Example: a 480-pixel-wide screen gets 5 icon columns and a 320-pixel one gets 3;
	        // list mode always uses one column.
	        if(metrics.widthPixels>400){
	        	liste.setNumColumns(5);
	        } else {
	        	liste.setNumColumns(3);
	        }
    	}else {
    	
    		liste.setNumColumns(1);
    	}
	     liste.setAdapter(_tasks);
    	 liste.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				 // The adapter row id is passed on, and CloseApp uses it as the index for
				 // _tasks.getItem.
				 CloseApp((int)id,v);
			}
    		 
    	 });
    	 if(_iconMode)liste.setColumnWidth(64);
    	 
    	 registerForContextMenu(liste);
    	 liste.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
		    	// The item ids 0, 1 and 2 set here are the cases onContextItemSelected switches
		    	// on.
		    	menu.add(0,0,0,v.getResources().getString(R.string.mainSwitch));
		    	menu.add(0,1,0,v.getResources().getString(R.string.mainIgnore));
		    	menu.add(0,2,0,v.getResources().getString(R.string.mainForceKill));
			
			}
		});
    	ImageButton btKill=(ImageButton)findViewById(R.id.btKillAll);
    	btKill.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				KillAll(TasKiller.this);
				finish();
			}
    		
    	});
    	// The default is true, so the persistent notification appears only after the user has set
    	// "disable_notification" to false.
    	if(!settings.getBoolean("disable_notification", true)) NotifyService();
    	ExecuteAction();
        final ConnectivityManager mgr=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        try{
	        if(mgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState()==NetworkInfo.State.CONNECTED){
	        	
	        }
	        if(mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState()==NetworkInfo.State.CONNECTED){
	        	
	        }
        } catch(Exception e){
        	e.printStackTrace();
        }
        // The request to TasKillerLauncher is sent from a separate thread, and onCreate does not
        // wait for it.
        Thread th=new Thread(new Runnable() {
			
			@Override
			public void run() {
				Intent i=new Intent();
		        i.setData(Uri.parse("/runWidget/"));
		        ComponentName comp=new ComponentName(getPackageName(),getPackageName()+".TasKillerLauncher");
		        i.setComponent(comp);
		        startService(i);
			}
		});
		th.start();
		runAutoKill(this);
		// "piracy_day" defaults to 0, the epoch, so the first launch always runs the check. After
		// any result that stores a date, the check is skipped until that date has passed.
		long pday=PreferenceManager.getDefaultSharedPreferences(this).getLong("piracy_day", 0);
		final Date dnow = new Date();
		Date pd=new Date();
		pd.setTime(pday);
		if(pd.before(dnow)){
			
			ErminAgent.getInstance(getBaseContext()).getDeviceId(new ErminAgent.DeviceIdListener() {
				
				@Override
				public void onDeviceIdGot(String deviceId) {
					ServerManagedPolicy police= new ServerManagedPolicy(getBaseContext(),new AESObfuscator(AERand,getPackageName(),deviceId));
					LicenseChecker lvlc= new LicenseChecker(getBaseContext(), police, "YOUR_BASE64_LICENSE_PUBLIC_KEY");
					lvlc.checkAccess(new LicenseCheckerCallback() {
						
						@Override
						public void dontAllow() {
							Log.d("Taskiller","REGISTERED VERSION OF TASKILLER");
							// 1000*3600*24*5 is 432,000,000 ms, which is 5 days and still within
							// int range. It is added to the time onCreate ran.
							long next = dnow.getTime()+1000*3600*24*5;
							PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putLong("piracy_day",next).commit();
						}
						
						@Override
						public void applicationError(LicenseCheckerCallback.ApplicationErrorCode errorCode) {
							// Errors store no new date, so the check runs again on the next
							// launch.
							Log.d("Taskiller","MARKET NOT FOUND ???");
						}
						
						@Override
						public void allow() {
							Log.d("Taskiller","REGISTERED VERSION OF TASKILLER");
							long next = dnow.getTime()+1000*3600*24*5;
							PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putLong("piracy_day",next).commit();
						}
					});
				}
			});
		}
    }	

	/**
	 * The static flag lets only the first call in a process act while "sleepkill" is on. Nothing
	 * in this class resets it, so later calls do nothing until the process restarts.
	 */
	public static void runAutoKill(final Context context) {
		if(!autokill){
			if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sleepkill", false)){
				autokill=true;
				Log.d("AUTOKILL","feature is ON");
				Thread threadb=new Thread(new Runnable() {
					
					@Override
					public void run() {
						Intent i=new Intent();
				    	i.setData(Uri.parse("/enableautokill/"));
				    	ComponentName comp=new ComponentName(context.getPackageName(),context.getPackageName()+".TasKillerLauncher");
				        i.setComponent(comp);
				        context.startService(i);
					}
				});
				threadb.start();
				// Notification 667 is auto-cancel and separate from the persistent 666 that
				// NotifyService posts, so tapping it clears only this one.
				NotificationManager nmgr=(NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
				Notification n=new Notification(R.drawable.skull_icon3b,context.getResources().getString(R.string.app_name) ,System.currentTimeMillis());
				n.flags=Notification.FLAG_AUTO_CANCEL;
				CharSequence contentTitle=context.getResources().getString(R.string.app_name);
				CharSequence contentText="AutoKill ON";
				Intent notificationIntent=new Intent(context,TasKiller.class);
				PendingIntent contentIntent=PendingIntent.getActivity(context, 0, notificationIntent, 0);
				n.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
				nmgr.notify(667, n);
			}
		}
	}

	/**
	 * Each entry goes through PutInIgnoreList, which adds a name only if it is not already
	 * present, so calling this again adds no duplicates.
	 */
	private void AddBaseIgnoreList(){
    	PutInIgnoreList("com.solrezo.KeepScreen");
    	PutInIgnoreList("com.solrezo.KeepScreenLite");

    	
    	//Launchers
    	PutInIgnoreList("com.android.launcher");
    	PutInIgnoreList("com.android.launcher2");
    	PutInIgnoreList("com.htc.launcher");
    	
    	//Others
    	PutInIgnoreList("com.htc.android.mail");
    	PutInIgnoreList("com.solrezo.TasKiller");
    	PutInIgnoreList("com.solrezo.TasKillerFull");

		
	}
    
    
    private void Changelog(){
        AlertDialog.Builder b=new AlertDialog.Builder(this);
        b.setTitle(R.string.mainChangelogTitle);
        b.setIcon(android.R.drawable.ic_menu_info_details);
        b.setMessage("Taskiller now use INTERNET AND LOCATION PERMISSION.\n\nThis is to retrieve usage statistics, real time crash report and making stats about piracy when new Android Market security will be added. \n\nThis will disappear in September.\n\nExample : taskiller full's widget is pressed 4000 times per hour");
        b.setNeutralButton(R.string.mainAboutClose,null);
        b.show();

    }
    /**
     * ID is the adapter index of the tapped row. The handlers capture it and the package name, so
     * they act on that row even after the list refreshes.
     */
    private void CloseApp(final int ID,View v){
		ActivityManager mgr=(ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		final String app=((Task)_tasks.getItem(ID)).getPackage(); 

				ActionItem kill=new ActionItem();
				kill.setTitle(getResources().getString(R.string.action_kill));
				kill.setIcon(getResources().getDrawable(R.drawable.action_kill));
				ActionItem ignore=new ActionItem();
				ignore.setTitle(getResources().getString(R.string.mainIgnore));
				ignore.setIcon(getResources().getDrawable(R.drawable.action_ignore));
				ActionItem disp=new ActionItem();
				disp.setTitle(getResources().getString(R.string.mainSwitch));
				disp.setIcon(getResources().getDrawable(R.drawable.action_display));
				final QuickAction action=new QuickAction(v);
				kill.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						action.dismiss();
						// Killing this app's own entry stops the widget through the service and
						// closes the screen instead of killing the process.
						if(app.equals(getPackageName())){
							
							Intent i=new Intent();
	                    	i.setData(Uri.parse("/stopWidget/"));
	                    	ComponentName comp=new ComponentName(getPackageName(),TasKillerLauncher.class.getCanonicalName());
	                        i.setComponent(comp);
	                        startService(i);
	                        finish();
						} else {
						Task ts=((Task)_tasks.getItem(ID));
							// A task with a component is not killed. The system Running Services
							// screen opens so the user can stop it there.
							if(ts.component!=null){
								Intent i=new Intent();
								ComponentName comp=new ComponentName("com.android.settings","com.android.settings.RunningServices");
								i.setComponent(comp);
								startActivity(i);
							} else ForceKill(ID);
							refreshTasks();
						}

					}
				});
				ignore.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {

						action.dismiss();
						IgnoreApp(ID);
					
					}
				});
				disp.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						action.dismiss();

						ShowApp(ID);
					}
				});
				action.addActionItem(kill);
				action.addActionItem(ignore);
				action.addActionItem(disp);
				action.setAnimStyle(3);
						// With "onekill" off, the popup is shown and the item handlers above do
						// the work. With it on, the kill path runs at once and skips the popup.
						if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("onekill",false))
							action.show();
						else {
							if(app.equals(getPackageName())){
								Intent i=new Intent();
		                    	i.setData(Uri.parse("/stopWidget/"));
		                    	ComponentName comp=new ComponentName(getPackageName(),TasKillerLauncher.class.getCanonicalName());
		                        i.setComponent(comp);
		                        startService(i);
		                        finish();
							} else {
								final Task ts=((Task)_tasks.getItem(ID));
								if(ts.component!=null){
									Intent i=new Intent();
									ComponentName comp=new ComponentName("com.android.settings","com.android.settings.RunningServices");
									i.setComponent(comp);
									startActivity(i);
									
								} else mgr.restartPackage(app);

								
								refreshTasks();
							}
						}
	}
    /**
     * The launcher service gets the task's own id in the data path. When that id is 0, the package
     * name is sent instead.
     */
    private void ShowApp(int ID) {
		int ID2=((Task)_tasks.getItem(ID)).getID();
		
		try{
			Intent i=new Intent();
	    	i.setData(Uri.parse("/show/"+ID2));
	    	if(ID2==0) i.setData(Uri.parse("/show/"+((Task)_tasks.getItem(ID)).getPackage()));
	        ComponentName comp=new ComponentName(getPackageName(),getPackageName()+".TasKillerLauncher");
	        i.setComponent(comp);
	        startService(i);	
		} catch(Exception e){

		}
		_tasks.refresh();
		_tasks.notifyDataSetChanged();
	
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		int i=item.getItemId();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		switch(i){
			case 0:ShowApp((int)info.id); break;
			case 1:IgnoreApp((int)info.id);break;
			case 2:ForceKill((int)info.id);break;
			default:break;
		}
		return true;
	}
    /**
     * Only the first running process whose name equals the package is handled, and every package
     * in its pkgList is restarted. When no process matches, nothing is killed but the list is
     * still refreshed.
     */
    private void ForceKill(int ID) {

		ActivityManager mgr=(ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		String app=((Task)_tasks.getItem(ID)).getPackage();
		List<ActivityManager.RunningAppProcessInfo> infos=mgr.getRunningAppProcesses();
		for(int i=0;i<infos.size();i++){
			String ActivityPackage=infos.get(i).processName;
			if(ActivityPackage.equals(app)){
					for(String s:infos.get(i).pkgList){
					Log.d("TASKFORCE", s);
					mgr.restartPackage(s);
					}
					break;
				}

		}
		_tasks.refresh();
		_tasks.notifyDataSetChanged();

	
	}
	private void IgnoreApp(int ID) {
		String app=((Task)_tasks.getItem(ID)).getPackage();
		PutInIgnoreList(app);
		// The adapter holds its own copy of the list, so it has to be reloaded after the stored
		// string changes.
		_tasks.setIgnoreList(GetIgnoreList(this));
		
	}
	public static List<String> GetIgnoreList(Context c){
	  	List<String> list=new ArrayList<String>();
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
        // With nothing stored, the default "" splits into one empty entry, so the returned list
        // always has at least one element.
        String l=settings.getString("ignore","");
        String[] enums=l.split("@");
        for(int i=0;i<enums.length;i++){
	    	list.add(enums[i]);
	    }
		return list;
	}
	public static void RemoveFromIgnoreList(Context c,String app){
		List<String> list=GetIgnoreList(c);
		// remove(Object) drops only the first matching entry; if none is left, an empty string is
		// stored.
		list.remove(app);
		String liste="";
		for(int i=0;i<list.size();i++){
			if(liste.length()>0) liste+="@";
			liste+=list.get(i);
		}
		SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor ed=settings.edit();
        ed.putString("ignore", liste);
        ed.commit();	}
	public void PutInIgnoreList(String app){
		List<String> list=GetIgnoreList(this);
		if(!list.contains(app)) list.add(app);
		String liste="";
		// A separator is written only once the string is non-empty, so a leading empty entry
		// disappears. For example, [""] plus "x" is stored as "x", not "@x".
		for(int i=0;i<list.size();i++){
			if(liste.length()>0) liste+="@";
			liste+=list.get(i);
		}
		SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed=settings.edit();
        ed.putString("ignore", liste);
        ed.commit();
		
	}
	@Override
	public void onWindowFocusChanged(boolean focus){
		// Settings are re-read each time the window gains focus, such as on return from the
		// preferences screen, so changes made there take effect without recreating the activity.
		if(_tasks!=null&&focus){
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			_tasks.setIconSize(settings.getBoolean("icons",true));
			//Load exception ignore list
        	_tasks.setIgnoreList(GetIgnoreList(this));
        	_tasks.setShowIgnore(settings.getBoolean("show_ignored", false));
        	_iconMode=settings.getBoolean("iconsmode", true);
        	GridView liste=(GridView)findViewById(R.id.Conteneur);
			
			if(_iconMode){
		        DisplayMetrics metrics=new DisplayMetrics();
		        getWindowManager().getDefaultDisplay().getMetrics(metrics);
		        if(metrics.widthPixels>400){
		        	liste.setNumColumns(5);
		        } else {
		        	liste.setNumColumns(3);
		        }
	    	}else liste.setNumColumns(1);
			_tasks.setDisplayIcons(_iconMode);
        	_tasks.refresh();
        	_tasks.notifyDataSetChanged();
        	
        	if(!settings.getBoolean("disable_notification", true)) NotifyService();
        	else{
	        	NotificationManager nmgr=(NotificationManager)getSystemService(NOTIFICATION_SERVICE );
	        	// 666 is the id NotifyService posts under, so this removes the persistent
	        	// notification when it is turned off.
	        	nmgr.cancel(666);
	        }
        	// Only an ignore string exactly equal to this value triggers the reset. The value is
        	// removed, then the base list is written back.
        	if(settings.getString("ignore","").equals("com.popol.reset")){
        		RemoveFromIgnoreList(this,"com.popol.reset");
        		AddBaseIgnoreList();
        	}

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result=super.onCreateOptionsMenu(menu);
        MenuItem ignore=menu.add(R.string.mainSettings);
		ignore.setIcon(android.R.drawable.ic_menu_manage);
		ignore.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent i=new Intent();
				ComponentName comp=new ComponentName(getPackageName(),PreferenceList.class.getName());
				i.setComponent(comp);
				i.setAction(Intent.ACTION_MAIN);
				startActivityForResult(i, 0);
				// Returning false lets the menu's normal item handling run after this listener.
				return false;
			}
		});
		

		MenuItem faq=menu.add("Faq");
		faq.setIcon(android.R.drawable.ic_menu_help);
		faq.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent i=new Intent();
				ComponentName comp=new ComponentName(getPackageName(),getPackageName()+".Help");
				i.setComponent(comp);
				i.setAction(Intent.ACTION_MAIN);
				startActivityForResult(i, 0);
				return false;
			}
		});
		MenuItem apropos=menu.add(R.string.mainAbout);
		apropos.setIcon(android.R.drawable.ic_menu_info_details);
		apropos.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
			       AlertDialog.Builder b=new AlertDialog.Builder(TasKiller.this);
			        b.setTitle(R.string.mainAbout);
			        b.setIcon(android.R.drawable.ic_menu_info_details);
			        b.setMessage(R.string.mainAboutMessage);
			        b.setNeutralButton(R.string.mainAboutClose,null);
			        b.setPositiveButton(R.string.mainChangelogTitle, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Changelog();
						}
					});
			        b.show();
				return false;
			}
		});
		MenuItem killme=menu.add("Kill me");
		killme.setIcon(android.R.drawable.ic_menu_delete);
		killme.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent i=new Intent();
				// The service is asked to turn autokill off. The static autokill flag in this
				// class is left as it is.
				i.setData(Uri.parse("/disableautokill/"));
				ComponentName comp=new ComponentName(getPackageName(),TasKillerLauncher.class.getCanonicalName());
				i.setComponent(comp);
				startService(i);	
			    
				return false;
			}
		});

	
		return result;
	}
	public static void KillAll(Context c){
    	PackageManager pm=c.getPackageManager();
       // A fresh adapter is built from stored preferences, so this works from any context without
       // the activity's list.
       TaskListAdapter _tasks=new TaskListAdapter((ActivityManager)c.getSystemService(ACTIVITY_SERVICE),pm);
       _tasks.setIgnoreList(GetIgnoreList(c));
       _tasks.setIconSize(false);
       _tasks.refresh();
       int n=_tasks.getCount();
		ActivityManager mgr=(ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE);
    	 for(int i=0;i<n;i++){
	    	final String app=((Task)_tasks.getItem(i)).getPackage(); 
	    	final boolean ignored=((Task)_tasks.getItem(i)).getIgnored();
	    	// The substring test also skips any package whose name contains this app's package
	    	// name, not just an exact match.
	    	if(!app.contains(c.getPackageName())){
	    		if(!ignored){
		    		mgr.restartPackage(app);	
		    	}
	    	}
    	 }
	
	
	}
	/**
	 * Ignored tasks are never counted. "show_ignored" only decides whether they are loaded into
	 * the adapter before the loop skips them.
	 */
	public static int getTasksCount(Context c) {
		int count=0;
		boolean showIgnore = PreferenceManager.getDefaultSharedPreferences(c).getBoolean("show_ignored", false);
    	PackageManager pm=c.getPackageManager();
       TaskListAdapter _tasks=new TaskListAdapter((ActivityManager)c.getSystemService(ACTIVITY_SERVICE),pm);
       _tasks.setIgnoreList(GetIgnoreList(c));
       _tasks.setShowIgnore(showIgnore);
       _tasks.setIconSize(false);
       _tasks.refresh();
       for(int i=0;i<_tasks.getCount();i++){
    	   if(!((Task)_tasks.getItem(i)).getIgnored()) count++;
       }
		
		return count;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// _tasks is set in onCreate, so this assumes onCreate completed.
		_tasks.clear();
	}
	
	
    private void ExecuteAction() {

		refreshTasks();


	}
	private void refreshTasks(){
    	_tasks.refresh();
    	_tasks.notifyDataSetChanged();
	
    	ActivityManager.MemoryInfo mInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mInfo);
        TextView mem=(TextView)findViewById(R.id.txtMem);
        // availMem is in bytes and is divided twice by 1024 with integer division. For example,
        // 157,286,400 bytes shows as 150 M.
        mem.setText(this.getResources().getString(R.string.availMemory)+" "+String.valueOf(mInfo.availMem/1024/1024)+" M");
        
	}

	private void NotifyService() {
		NotificationManager nmgr=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		Notification n=new Notification(R.drawable.skull_icon3b,getResources().getString(R.string.app_name) ,System.currentTimeMillis());
		// FLAG_NO_CLEAR keeps the notification from being swiped away, so it goes only when
		// cancelled by id 666.
		n.flags=Notification.FLAG_NO_CLEAR;
		CharSequence contentTitle=this.getResources().getString(R.string.app_name);
		CharSequence contentText=this.getResources().getString(R.string.notification);
		Intent notificationIntent=new Intent(this,TasKiller.class);
		PendingIntent contentIntent=PendingIntent.getActivity(this, 0, notificationIntent, 0);
		n.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
		nmgr.notify(666, n);
	}
}
