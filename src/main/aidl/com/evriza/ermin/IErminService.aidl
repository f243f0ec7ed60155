package com.evriza.ermin;

import android.os.Bundle;

/** Calls an app's ErminAgent makes on the bound ErminService; the binder runs them for that app. */
interface IErminService {
    void startActivity(String activity, in Bundle extras);
    void endActivity();
    void startJob(String name, in Bundle data);
    void endJob(String name);
    void sendEvent(String name, in Bundle data);
    void sendSessionEvent(String name, in Bundle data);
    void sendJobEvent(String eventName, String jobName, in Bundle data);
    void sendError(String name, in Bundle data);
    void sendSessionError(String name, in Bundle data);
    void sendJobError(String errorName, String jobName, in Bundle data);
    void sendMessage(in Bundle params);
    String getDeviceId();
}
