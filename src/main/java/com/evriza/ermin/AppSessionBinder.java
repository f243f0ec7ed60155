/*
 * Tracks one client package's analytics data (sessions, activities, jobs, events, errors, crashes,
 * location and app info) and turns each call into an XML element sent over that package's
 * transport channel. Binder calls go through runApiCall, which checks that the calling uid owns
 * packageName and runs the work on the main thread. The state field is a small state machine:
 * intent registration, binder death and channel flushing each replace it with whatever the current
 * state returns. Running jobs are stored by name in per-package SharedPreferences. The session id
 * lives only in memory and is ended by timers after endActivity or a crash.
 */
package com.evriza.ermin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.evriza.ermin.android.service.AppContext;
import com.evriza.ermin.android.service.ErminLog;
import com.evriza.ermin.android.service.ErminService;
import com.evriza.ermin.android.service.Md5Utils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import junit.framework.Assert;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Serves the IErminService calls of one package and receives lifecycle callbacks from that
 * package's channel.
 */
public final class AppSessionBinder extends IErminService.Stub implements ChannelListener {

    /** Main thread handler on which API calls are run. */
    static Handler                 handler       = AppContext.getMainHandler();
    private final String           deviceId;

    /**
     * Runs idleTimer and endSessionTimer after their delays.
     */
    private Scheduler              scheduler;
    final String                   packageName;

    /**
     * Base of infoBundle; it is merged with extraInfo on every info rebuild.
     */
    private final Bundle           defaultInfo;

    private Bundle                 extraInfo;
    /**
     * Version seen at the last info rebuild, 0 until the first one; updateAppInfo compares it with
     * the installed versionCode.
     */
    private int                    appVersionCode;
    /**
     * Null while no session is open; startActivity sets it and endSession clears it.
     */
    String                         sessionId;
    /**
     * Maps job name to job id. Starting a job under a name already stored overwrites the earlier
     * id.
     */
    private final SharedPreferences jobPrefs;

    /**
     * MD5 of the app info values. Events carry it so they refer to the info event that produced
     * it.
     */
    private String                 infoId;
    private Bundle                 infoBundle;

    private String                 locationId;
    /**
     * Gates location events; location and locationId are kept either way.
     */
    private boolean                reportLocation;
    private GeoLocation            location;

    /**
     * Holds RegisteredIntent objects; checkCaller rejects every API call while it is empty.
     * HashSet removal matches by equals and hashCode.
     */
    final Set                      boundIntents  = new HashSet();
    long lastSeenTime;
    /**
     * Delay in ms between scheduleSessionEnd and the end of the session, never below 1000 once
     * loadMetaData has run.
     */
    long                           sessionTimeout;
    boolean                        persistent;

    /**
     * Set by onChannelInvalid; from then on checkCaller rejects all API calls.
     */
    private boolean                closed;

    /**
     * Scheduled 1000 ms after scheduleSessionEnd.
     */
    private BaseTask               idleTimer;
    private BaseTask               endSessionTimer;

    /**
     * Current state. Every transition method returns the next state, which replaces this field.
     */
    SessionState                   state;
    /**
     * Plain SessionState that detach returns once owner and transport are dropped.
     */
    private final SessionState     detachedState = new SessionState();
    private final SessionState     closingState  = new ClosedState(this);
    final SessionState             boundState    = new BoundState(this);
    final SessionState             unboundState  = new UnboundState(this);
    final SessionState             initialState  = new InitialState(this);

    ErminLog         logger;

    BinderListener             owner;
    ErminChannel                   transport;

    /**
     * JSON of the last activity's extras. Together with activityName it suppresses repeated
     * identical activity events.
     */
    String activityExtras;
    String                         activityName; // Default activity is null.

    /**
     * True from scheduleSessionEnd until startActivity resumes the session or endSession runs.
     */
    private boolean sessionIdle;

    public AppSessionBinder(final String packageName, final String appKey,
        final String deviceId, final Bundle defaultInfo, final Bundle extraInfo,
        final ConnectionManager reporter, BinderListener listener) {
        // Evaluates to 10000 ms; loadMetaData replaces it with the configured value.
        sessionTimeout = Math.max(10000, 1000);
        idleTimer = new IdleTimer(this);
        endSessionTimer = new EndSessionTimer(this);
        sessionIdle = false;
        this.packageName = packageName;
        // The logger is created early because loadMetaData and the methods it calls may log.
        logger = new ErminLog(packageName + ": ");
        owner = listener;
        state = initialState;
        this.deviceId = deviceId;
        this.defaultInfo = defaultInfo;
        this.extraInfo = extraInfo;
        scheduler = new Scheduler(AppContext.getAppContext());
        Context ctx = AppContext.getAppContext();
        // One job store per package, so that clearing or flushing it leaves other packages' jobs.
        jobPrefs = ctx.getSharedPreferences("ermin.jobs." + packageName, 0);
        // Open transport channel.
        transport = reporter.openChannel(packageName, appKey, this);
        // Must follow openChannel, since loadMetaData calls transport.setBurstThreshold and sends
        // the first info event through transport.
        loadMetaData();
    }

    public final String getPackageName() {
        return packageName;
    }

    public final void registerIntent(Intent intent) {
        // The set is updated before the state handler runs, and the handler's result becomes the
        // new state.
        boundIntents.add(new RegisteredIntent(intent));
        state = state.onIntentRegistered();
    }

    public final void unregisterIntent(Intent intent) {
        boundIntents.remove(new RegisteredIntent(intent));
        state = state.onIntentUnregistered();
    }

    /**
     * Stores the fix and its id. When reporting is off, the location is only sent later if
     * setReportLocation turns reporting on.
     */
    public final void setLocation(final GeoLocation location, final String locId) {
        this.location = location;
        this.locationId = locId;
        if (reportLocation)
            sendLocation();
    }

    /**
     * Reads location directly. The event links the fix to the current infoId and carries
     * locationId and the location signature as text.
     */
    private void sendLocation() {
        XmlElement event = new XmlElement("location");
        event.setAttribute("id", generateId());
        event.setAttribute("infoid", infoId);
        event.setAttribute("locid", locationId);
        event.setText(location.getSignature());
        transport.sendEvent(event);
        if (ErminLog.debugEnabled)
            logger.info("Location triggered lat=" + location.getLatitude()
                + " lon=" + location.getLongitude() 
                + " country=" + location.getCountry() 
                + " region=" + location.getRegion() 
                + " locality=" + location.getLocality());
    }

    public final void reportCrash(String crashType, String marker,
        String escapedStack) {
        // Identical type and marker pairs hash to the same crashId. For example, type "NPE" with a
        // null marker hashes "NPE", and with marker "x" it hashes "NPEx".
        String crashId = Md5Utils.md5Hex(marker == null ? crashType
            : crashType + marker);

        // Send the crash message.
        XmlElement request = new XmlElement("crash");
        request.setAttribute("id", generateId());
        request.setAttribute("infoid", infoId);
        request.setAttribute("sid", sessionId);
        request.setAttribute("crashid", crashId);
        // The stack is expected to be escaped already and is set as-is.
        request.setEscapedText(escapedStack);

        transport.sendEvent(request);
        logger.info("Crash triggered:\n" + escapedStack);

        // Schedule the end of a running session.
        if (sessionId != null && !sessionIdle) {
            scheduleSessionEnd();
        }
    }

    public final void onBinderKilled() {
        // The state decides how to react to the client's death and returns the next state.
        state = state.onBinderKilled();
    }

    /**
     * Clears stored jobs, notifies the owner and moves to the closing state.
     */
    final SessionState beginClose() {
        // commit writes synchronously, so stored jobs are gone before the owner is told the binder
        // closed.
        jobPrefs.edit().clear().commit();
        owner.onBinderClosed(this);
        return closingState;
    }

    /**
     * Drops the owner and channel references and parks the binder in detachedState.
     */
    final SessionState detach() {
        owner = null;
        transport = null;
        return detachedState;
    }

    /**
     * Sends endSession for the current id, then resets every session field. A later startActivity
     * then opens a new session and sends its activity again, even with the same name.
     */
    final void endSession() {
        XmlElement event = new XmlElement("endSession");
        event.setAttribute("sid", sessionId);
        // Reference the current location by its id when reported.
        if (location != null && reportLocation)
            event.setAttribute("locid", locationId);
        transport.sendEvent(event); // Send end session element.
        logger.info("Session ended");
        sessionId = null;
        activityName = null;
        activityExtras = null;
        sessionIdle = false;
    }

    /**
     * Only sends the event; callers remove the job from jobPrefs themselves.
     */
    private void endJobRecord(final String jobId) {
        // Create end job event.
        XmlElement event = new XmlElement("endJob");
        event.setAttribute("jobid", jobId);
        // Reference the current location by its id when reported.
        if (location != null && reportLocation)
            event.setAttribute("locid", locationId);
        transport.sendEvent(event); // Send end job element.
    }

    /**
     * Ends the open session and every stored job, then empties the store. The timers are cancelled
     * first so they cannot fire on a session already ended here.
     */
    private void flushSessionsAndJobs() {
        if (sessionId != null) {
            if (idleTimer.isScheduled())
                idleTimer.cancel();
            if (endSessionTimer.isScheduled())
                endSessionTimer.cancel();
            endSession();
        }
        // Flush jobs.
        Map<String, ?> jobs = jobPrefs.getAll();
        for (Map.Entry<String, ?> e : jobs.entrySet()) {
            endJobRecord(e.getValue().toString());
            logger.info("Job " + e.getKey() + " ended");
        }
        jobPrefs.edit().clear().commit();
    }

    // API call dispatching

    private void runApiCall(final Runnable task) {
        try {
            final int pid = getCallingPid();
            final int uid = getCallingUid();
            if (Thread.currentThread() == AppContext.getMainThread()) {
                checkCaller(uid, pid);
                task.run();
            } else
                handler.post(new Runnable() {

                    public final void run() {
                        try {
                            checkCaller(uid, pid);
                            task.run();
                        } catch (final RuntimeException e) {
                            logger.error(e.getMessage());
                        }
                    } });
        } catch (RuntimeException e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * Must run on the main thread. It rejects calls in this order: closed, no bound intent, then a
     * uid whose packages do not include packageName. A uid shared by several packages passes if
     * any of them matches.
     */
    private void checkCaller(int uid, int pid) {
        Assert.assertEquals(AppContext.getMainThread(), Thread.currentThread());
        if (closed)
            throw new IllegalStateException("Backend is closed");
        if (boundIntents.isEmpty())
            throw new IllegalStateException("IPC call while unbound");

        // Make sure the calling package matches the one sent at creation.
        String[] packages = AppContext.getAppContext().getPackageManager()
            .getPackagesForUid(uid);

        for (String p : packages)
            if (p.equals(packageName))
                return;
        throw new SecurityException("Invalid caller pid=" + pid + " uid=" + uid);
    }

    /**
     * Reads the ermin settings from the package's manifest meta-data. An unknown package or absent
     * meta-data gives reportLocation true, a 10000 ms timeout, burst threshold 0 and not
     * persistent. A missing key with meta-data present gives -1, which setSessionTimeout maps to
     * 10000 while setBurstThreshold passes it on unchanged.
     */
    final void loadMetaData() {

        // Load default ermin configuration from manifest meta-data.
        Context ctx = AppContext.getAppContext();
        ApplicationInfo ai = null;
        try {
            ai = ctx.getPackageManager().getApplicationInfo(packageName,
                PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // Defaults are used below.
        }
        Bundle meta = (ai == null ? null : ai.metaData);

        // Metadata defaults.
        if (meta == null) {
            setReportLocation(true);
            setSessionTimeout(10000);
            setBurstThreshold(0);
            persistent = false;
        } else {
            setReportLocation(meta.getBoolean("ermin:reportLocation", true));
            setSessionTimeout(meta.getInt("ermin:sessionTimeout", -1));
            setBurstThreshold(meta.getInt("ermin:burstThreshold", -1));
            persistent = meta.getBoolean("ermin:persistent", false);
        }

        // Update persistent app storage.
        String p = ErminService.class.getName();
        // Persistent packages are recorded as keys with an empty value in preferences named after
        // ErminService; non-persistent ones are removed.
        SharedPreferences.Editor f = ctx.getSharedPreferences(p, Context.MODE_PRIVATE).edit();
        if (persistent)
            f.putString(packageName, "");
        else
            f.remove(packageName);
        f.commit();
        // Passes true. On the first load appVersionCode is still 0, so any nonzero installed
        // versionCode counts as a change, and jobs left in jobPrefs are ended and cleared.
        updateAppInfo(true);
    }

    /**
     * With checkUpdate false it always rebuilds and resends the info. With true it does so only
     * when the installed versionCode differs from appVersionCode. If the package cannot be found,
     * nothing is sent and infoId keeps its value.
     */
    private void updateAppInfo(boolean checkUpdate) {

        // Retrieves application version code.
        Context ctx = AppContext.getAppContext();
        PackageManager pm = ctx.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return; // Ignore application info update.
        }

        // Create Android application info bundle with default information.
        // Update information: versionCode, versionName and extraInfo.
        if (!checkUpdate || pi.versionCode != appVersionCode) {
            // Update id because application has been updated since last
            // start.
            appVersionCode = pi.versionCode;

            // Clear existing sessions except if this method is called for the
            // first time (during initialization).
            if (checkUpdate)
                flushSessionsAndJobs();

            // Merge default and custom information.
            infoBundle = new Bundle(defaultInfo);
            // Keys in extraInfo override defaultInfo keys of the same name.
            infoBundle.putAll(extraInfo);
            // Append application version information.
            infoBundle.putInt("applicationVersionCode", appVersionCode);
            infoBundle.putString("applicationVersionName", pi.versionName);

            // Create a checksum of application info.
            StringBuilder info = new StringBuilder();
            // Only the values are concatenated, not the keys. Values "1" and "a" give "1a"
            // whatever their keys.
            for (String key : infoBundle.keySet()) {
                Object val = infoBundle.get(key);
                info.append(val);
            }
            infoId = Md5Utils.md5Hex(info.toString());

            // Send info to server.
            XmlElement event = new XmlElement("info");
            event.setAttribute("id", generateId()); // event id
            event.setAttribute("infoid", infoId);
            // The whole merged bundle goes to the server as JSON text, and the event is tagged
            // with its checksum.
            event.setEscapedText(PushMessage.toJson(infoBundle).toString());
            transport.sendEvent(event);
        }
    }

    /**
     * Negative values mean the default, and anything under 1000 is raised to 1000. For example, -1
     * gives 10000, 500 gives 1000 and 30000 stays 30000.
     */
    private void setSessionTimeout(final long timeout) {
        if (timeout < 0)
            sessionTimeout = 10000; // Use default
        else
            sessionTimeout = timeout;
        sessionTimeout = Math.max(1000, sessionTimeout); // Enforce min.
    }

    private void setReportLocation(final boolean report) {
        // Sends the stored fix when reporting switches from off to on. sendLocation does not read
        // the flag, so sending before updating it works.
        if (!reportLocation && report && location != null)
            sendLocation();
        this.reportLocation = report;
    }

    private void setBurstThreshold(final long threshold) {
        // Uses transport, so it must not run before the constructor opens the channel.
        transport.setBurstThreshold(threshold);
    }

    static String generateId() {
        // A random UUID without dashes, which is 32 hex characters.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    // Implementation of IErminService

    @Override
    public final void startActivity(final String activity, final Bundle extras) {        
        // If current session has been idle, no need to restart it or create a new
        // one as it has not yet been actually closed.
        runApiCall(new Runnable() { public final void run() {

        // A null activity is allowed and means the default activity; only the empty string is
        // rejected.
        if ("".equals(activity))
            throw new IllegalArgumentException("Activity name cannot be empty");
        // A session made idle by endActivity is resumed here instead of ending and restarting it.
        if (sessionIdle) {
            logger.debug("Session resumed");
            if (idleTimer.isScheduled())
                idleTimer.cancel();
            endSessionTimer.cancel(); // Currently scheduled end session.
            sessionIdle = false;
        }
        if (sessionId == null) {
            sessionId = generateId();
            // Create start session event.
            XmlElement event = new XmlElement("startSession");
            event.setAttribute("infoid", infoId);
            event.setAttribute("sid", sessionId);
          transport.sendEvent(event); // Send start session element.
          // Log information.
          if (activity == null)
              logger.info("Session started (default activity)");
          else
              logger.info("Session started");
        }
        // String.valueOf turns null into "null", which keeps the comparison null-safe. The same
        // name with the same extras JSON sends nothing; a changed name or changed extras sends a
        // new activity event.
        String extrasJson = extras == null ? null 
                : PushMessage.toJson(extras).toString();
        if (!String.valueOf(activity).equals(String.valueOf(activityName)) 
                || !String.valueOf(extrasJson).equals(String.valueOf(activityExtras))) {
            activityName = activity;
            activityExtras = extrasJson;
            // Create activity event.
            XmlElement request = new XmlElement("activity");
            request.setAttribute("id", generateId()); // event id
            request.setAttribute("sid", sessionId);
            request.setAttribute("name", activity);
            request.setBundle(extras);
            transport.sendEvent(request);
            logger.info("Activity \"" + (activity == null ? "default" : activity)
                          + "\" started");
        }

        }});
    }

    @Override
    public final void endActivity() {
        // Does not end the session at once; it only schedules the end, which a later startActivity
        // can cancel.
        runApiCall(new Runnable() { public final void run() {

        if (sessionId == null)
            throw new IllegalStateException("Cannot end activity, no activity"
                + " started");
        if (sessionIdle)
            throw new IllegalStateException("Activity already ended"
                + " (session is idle), this is not an error if you see this"
                + " when leaving a tab activity.");
        scheduleSessionEnd();

        }});
    }

    final void scheduleSessionEnd() {
        // With a 10000 ms timeout, idleTimer fires at 1000 ms and endSessionTimer at 10000 ms
        // unless startActivity resumes first. sessionIdle is set right away, not when idleTimer
        // fires.
        scheduler.schedule(endSessionTimer, sessionTimeout);
        sessionIdle = true;
        scheduler.schedule(idleTimer, 1000);
        logger.debug("Session will be idle in 1000 ms");
        logger.debug("Session will be ended in " + sessionTimeout + " ms");
    }

    @Override
    public final void startJob(final String name, final Bundle data) {
        runApiCall(new Runnable() { public final void run() {

        if (name == null)
            throw new IllegalArgumentException("null name not allowed");
        // A fresh id on every start. It is stored by name before sending, so the endJob event and
        // job events can find it.
        String jobId = generateId();
        XmlElement event = new XmlElement("startJob");
        event.setAttribute("infoid", infoId);
        event.setAttribute("jobid", jobId);
        event.setAttribute("name", name);
        event.setBundle(data);
        jobPrefs.edit().putString(name, jobId).commit();
        transport.sendEvent(event);
        logger.info("Job \"" + name + "\" started");

        }});
    }

    @Override
    public final void endJob(final String name) {
        runApiCall(new Runnable() { public final void run() { 

        // An unknown name throws, which runApiCall logs. The name is removed from the store before
        // endJob is sent.
        String jobId = jobPrefs.getString(name, null);
        if (jobId == null)
            throw new IllegalArgumentException("Cannot end job \"" + name
                + "\" : not started.");
        jobPrefs.edit().remove(name).commit();
        endJobRecord(jobId);
        logger.info("Job \"" + name + "\" ended");

        }});
    }

    @Override
    public final void sendEvent(final String name, final Bundle data) {
        // An application-level event, tagged with infoId rather than with a session or job.
        runApiCall(new Runnable() { public final void run() { 

        // Check
        if (name == null)
            throw new IllegalArgumentException("null name not allowed");
        // Transfer
        XmlElement request = new XmlElement("event");
        request.setAttribute("id", generateId()); // event id
        request.setAttribute("infoid", infoId);
        request.setAttribute("name", name);
        request.setBundle(data);
        transport.sendEvent(request);
        // Report
        logger.info("Event \"" + name + "\" triggered");

        }});
    }

    @Override
    public final void sendSessionEvent(final String name, final Bundle data) {
        runApiCall(new Runnable() { public final void run() { 

        // Check
        if (name == null)
            throw new IllegalArgumentException("null name not allowed");
        if (sessionId == null)
            throw new IllegalStateException("Cannot send session event:"
                + " session not started");
        // Transfer
        XmlElement request = new XmlElement("event");
        request.setAttribute("id", generateId()); // event id
        request.setAttribute("sid", sessionId);
        request.setAttribute("name", name);
        request.setBundle(data);
        transport.sendEvent(request);
        // Report
        logger.info("Event \"" + name + "\" (for Session) triggered");

        }});
    }

    @Override
    public final void sendJobEvent(final String eventName, final String jobName,
        final Bundle data) {
        runApiCall(new Runnable() { public final void run() { 

        // Check
        String jobId = jobPrefs.getString(jobName, null);
        if (jobId == null)
            throw new IllegalArgumentException("Cannot send job event,"
                + " no such job: \"" + jobName + "\"");
        // Transfer
        XmlElement request = new XmlElement("event");
        request.setAttribute("id", generateId()); // event id
        request.setAttribute("jobid", jobId);
        request.setAttribute("name", eventName);
        request.setBundle(data);
        transport.sendEvent(request);
        // Report
        logger.info("Event \"" + eventName + "\" (for Job \"" 
                + jobName + "\") triggered");

        }});
    }


    @Override
    public final void sendError(final String name, final Bundle data) {
        // An application-level error, tagged with infoId.
        runApiCall(new Runnable() { public final void run() { 

        // Check
        if (name == null)
            throw new IllegalArgumentException("null name not allowed");
        // Transfer
        XmlElement request = new XmlElement("error");
        request.setAttribute("id", generateId()); // event id
        request.setAttribute("infoid", infoId);
        request.setAttribute("name", name);
        request.setBundle(data);
        transport.sendEvent(request);
        // Report
        logger.info("Error \"" + name + "\" triggered");

        }});
    }

    @Override
    public final void sendSessionError(final String name, final Bundle data) {
        runApiCall(new Runnable() { public final void run() { 

        // Check
        if (name == null)
            throw new IllegalArgumentException("null name not allowed");
        if (sessionId == null)
            throw new IllegalStateException("Cannot send session error:"
                + " session not started");
        // Transfer
        XmlElement request = new XmlElement("error");
        request.setAttribute("id", generateId()); // error id
        request.setAttribute("sid", sessionId);
        request.setAttribute("name", name);
        request.setBundle(data);
        transport.sendEvent(request);
        // Report
        logger.info("Error \"" + name + "\" (for Session) triggered");

        }});
    }

    @Override
    public final void sendJobError(final String errorName, final String jobName, 
        final Bundle data) {
        runApiCall(new Runnable() { public final void run() { 

        // Check
        if (errorName == null)
            throw new IllegalArgumentException("null name not allowed");
        String jobId = jobPrefs.getString(jobName, null);
        if (jobId == null)
            throw new IllegalArgumentException("Cannot send job error,"
                + " no such job: \"" + jobName + "\"");
        // Transfer
        XmlElement request = new XmlElement("error");
        request.setAttribute("id", generateId()); // error id
        request.setAttribute("jobid", jobId);
        request.setAttribute("name", errorName);
        request.setBundle(data);
        transport.sendEvent(request);
        // Report
        logger.info("Error \"" + errorName + "\" (for Job \""
            + jobName + "\") triggered");

        }});
    }

    @Override
    public final void sendMessage(final Bundle params) {
        // Only "to" is required. A missing body becomes an empty body. An unparsable type is
        // ignored, leaving the message's default type. Any extension that fails to parse turns
        // into IllegalArgumentException, so runApiCall logs it and the message is not sent.
        runApiCall(new Runnable() { public final void run() { 

        // Make and send request.
        // Mandatory argument validation.
        if (!params.containsKey("to"))
            throw new IllegalArgumentException(
                "sendMessage: missing 'to' parameter");
        OutgoingMessage msg = new OutgoingMessage(params.getString("to"));
        msg.setId(params.getString("id"));
        msg.setSubject(params.getString("subject"));
        msg.setThread(params.getString("thread"));
        String body = params.getString("body");
        if (body == null)
            msg.setBody("");
        else
            msg.setBody(null, body);

        // Optional argument handling.
        try {
            msg.setType(OutgoingMessage.MessageType.parse(params.getString("type")));
        } catch (RuntimeException e) {/* ignore */}

        // Extensions.
        Bundle extensions = params.getBundle("extensions");
        if (extensions != null)
            for (String key : extensions.keySet())
                try {
                    msg.addExtension(new XmlExtension(extensions
                        .getString(key)));
                } catch (final XmlPullParserException e) {
                    throw new IllegalArgumentException(e);
                } catch (final IOException e) {
                    throw new IllegalArgumentException(e);
                }

        transport.sendMessage(msg);

        }});
    }

    @Override
    public final String getDeviceId() {
        return deviceId;
    }

    @Override
    public final void onChannelUnboundAndFlushed() {
        // The state decides what follows once the channel is unbound and flushed.
        state = state.onChannelUnboundAndFlushed();
    }

    @Override
    public final void onChannelInvalid() {
        // Stored jobs are dropped without sending endJob events, and every later API call is
        // rejected.
        jobPrefs.edit().clear().commit();
        closed = true;
        // State has no incidence in this case.
    }

    /**
     * Replaces the custom info and passes false, so a new infoId and info event are produced even
     * when the version is unchanged.
     */
    public final void updateExtraInfo(final Bundle extras) {
        this.extraInfo = extras;
        // Re-generates infoId without closing sessions or jobs.
        updateAppInfo(false);
    }

    public final void flush() {
        // Ends the open session and all stored jobs right away.
        flushSessionsAndJobs();
    }


    @Override
    protected final void finalize() {
    }

}
