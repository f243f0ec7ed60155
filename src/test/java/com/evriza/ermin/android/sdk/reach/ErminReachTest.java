/*
 * Checks the reach side end to end under Robolectric. A MESSAGE broadcast carrying an XML payload
 * and its signature goes to ErminReachMessageReceiver, and the content is stored in
 * ermin.reach.db. It is then shown as a system notification or as a banner in the current
 * ErminActivity, opened in the text, web or poll activity, and answered. Answers reach the bound
 * AgentHost as sendMessage calls addressed to the message's reply-to. The tests expect the stored
 * row to be gone once ok, cancelled or answers are sent. Further cases cover content limited to
 * named activities, the boot receiver and messages whose signature does not match.
 */
package com.evriza.ermin.android.sdk.reach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evriza.ermin.android.sdk.AgentHost;
import com.evriza.ermin.android.sdk.activity.ErminActivity;
import com.evriza.ermin.android.sdk.reach.activity.ErminPollActivity;
import com.evriza.ermin.android.sdk.reach.activity.ErminTextAnnouncementActivity;
import com.evriza.ermin.android.sdk.reach.activity.ErminWebAnnouncementActivity;
import com.solrezo.TasKillerFull.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ErminReachTest {
    /**
     * The reach namespace, used both in payloads and in the reply strings the tests expect.
     */
    private static final String NS = "urn:evriza:ermin:reach:0";
    private final Application app = RuntimeEnvironment.getApplication();
    private AgentHost host;

    @Before
    public void setUp() throws Exception {
        host = AgentHost.install(true);
    }

    @After
    public void tearDown() throws Exception {
        AgentHost.reset();
    }

    /**
     * The notification title is "Note " plus the id. more is appended inside the root element, and
     * the tests use it for behavior elements.
     */
    private static String announcement(String id, String type, String notification, String more) {
        return "<announcement xmlns='" + NS + "' id='" + id + "' type='" + type + "'><title>Hello</title>"
                + "<body>News</body><action><label>Open</label></action><exit><label>Later</label></exit>"
                + "<notification type='" + notification + "'><title>Note " + id + "</title><message>Look</message>"
                + "</notification>" + more + "</announcement>";
    }

    /** Delivers the MESSAGE broadcast as the service sends it. */
    private void deliver(String payload, String signature) {
        // Every message has id m1 and reply-to backend, so each expected reply starts with
        // "sendMessage to=backend".
        Bundle message = new Bundle();
        message.putString("id", "m1");
        message.putString("payload", payload);
        message.putString("signature", signature);
        message.putString("replyto", "backend");
        // The explicit component sends the broadcast to the receiver without relying on intent
        // filters.
        Intent intent = new Intent("com.evriza.ermin.intent.action.MESSAGE")
                .setComponent(new ComponentName(app, ErminReachMessageReceiver.class));
        app.sendBroadcast(intent.putExtra("com.evriza.ermin.intent.extra.MESSAGE", message));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void deliver(String payload) throws Exception {
        // Signed with the same API id that the receiver checks, so the message is accepted.
        deliver(payload, AgentHost.sign(payload));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The intent of the only notification, passed through a parcel as a PendingIntent is. */
    private Intent opened() {
        // Requires exactly one notification. Its saved intent is written to a Parcel and read
        // back, so the activity gets only what survives parcelling, as it would from a real
        // PendingIntent.
        assertEquals(1, notifications().size());
        Intent saved = shadowOf(notifications().getAllNotifications().get(0).contentIntent).getSavedIntent();
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        // Rewinds to the start of the parcel before reading.
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    private long stored() {
        // Flags 0 opens the database read-write; the test only counts the rows of the content
        // table.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("ermin.reach.db").getPath(), null, 0);
        long count = DatabaseUtils.queryNumEntries(db, "content");
        db.close();
        return count;
    }

    private List<String> replies() {
        List<String> replies = new ArrayList<String>();
        for (String call : host.calls)
            if (call.startsWith("sendMessage"))
                replies.add(call);
        return replies;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void announcementIsNotifiedShownAndAcknowledged() throws Exception {
        // A notification type of system gives a status-bar notification, and text/plain content
        // opens the text activity.
        deliver(announcement("a1", "text/plain", "system", ""));
        assertEquals(1, stored());
        Intent intent = opened();
        assertEquals(ErminTextAnnouncementActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ErminTextAnnouncementActivity> controller =
                Robolectric.buildActivity(ErminTextAnnouncementActivity.class, intent).setup();
        View screen = controller.get().getWindow().getDecorView();
        assertEquals(Arrays.asList("Hello", "News", "Open", "Later"), Arrays.asList(text(screen, R.id.title),
                text(screen, R.id.body), text(screen, R.id.action), text(screen, R.id.exit)));
        // The action click finishes the activity, but the ok reply is only seen after pause and
        // idle.
        screen.findViewById(R.id.action).performClick();
        assertTrue(controller.get().isFinishing());
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("sendMessage to=backend <announcement xmlns='" + NS + "' id='a1'><ok/></announcement>"),
                replies());
        assertEquals(0, stored());
    }

    @Test
    public void htmlAnnouncementShowsInWebActivityAndExitCancels() throws Exception {
        deliver(announcement("a2", "text/html", "system", ""));
        Intent intent = opened();
        assertEquals(ErminWebAnnouncementActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ErminWebAnnouncementActivity> controller =
                Robolectric.buildActivity(ErminWebAnnouncementActivity.class, intent).setup();
        // The body is loaded into the WebView with loadDataWithBaseURL, here the text News.
        assertEquals("News", shadowOf((WebView) controller.get().findViewById(R.id.body)).getLastLoadDataWithBaseURL().data);
        // Exit replies cancelled instead of ok.
        controller.get().findViewById(R.id.exit).performClick();
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("sendMessage to=backend <announcement xmlns='" + NS + "' id='a2'><cancelled/></announcement>"),
                replies());
        assertEquals(0, stored());
    }

    @Test
    public void dismissingTheNotificationCancels() throws Exception {
        deliver(announcement("a9", "text/plain", "system", ""));
        // Sending the deleteIntent plays the user swiping the notification away, and the reply is
        // cancelled.
        notifications().getAllNotifications().get(0).deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("sendMessage to=backend <announcement xmlns='" + NS + "' id='a9'><cancelled/></announcement>"),
                replies());
        assertEquals(0, stored());
    }

    /** With no notification element and no icon setting, the status bar shows the app's icon. */
    @Test
    public void announcementWithoutNotificationElementIsNotified() throws Exception {
        // With the icon setting removed from the application metadata, the notification must fall
        // back to the app's icon.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("ermin:reach:notification:icon");
        // The regex removes everything from <notification to the last </notification>, which here
        // is the one notification element.
        deliver(announcement("a10", "text/plain", "system", "").replaceAll("<notification.*</notification>", ""));
        assertEquals(1, stored());
        assertEquals(R.drawable.skull_icon3, notifications().getAllNotifications().get(0).icon);
    }

    @Test
    public void inAppAnnouncementShowsBannerWhoseCloseCancels() throws Exception {
        // While this activity is current, activity-type content shows as a banner inside it
        // instead of as a notification.
        Activity activity = Robolectric.buildActivity(ErminActivity.class).setup().get();
        deliver(announcement("a3", "text/plain", "activity", ""));
        View banner = activity.findViewById(R.id.ermin_notification_view);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Note a3", text(banner, R.id.ermin_notification_title));
        assertEquals("Look", text(banner, R.id.ermin_notification_message));
        assertEquals(0, notifications().size());
        // Closing the banner hides it and replies cancelled.
        banner.findViewById(R.id.ermin_notification_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(Arrays.asList("sendMessage to=backend <announcement xmlns='" + NS + "' id='a3'><cancelled/></announcement>"),
                replies());
        assertEquals(0, stored());
    }

    @Test
    public void leavingTheActivityDropsTheBannerAndTheNextContentStillShows() throws Exception {
        ActivityController<ErminActivity> first = Robolectric.buildActivity(ErminActivity.class).setup();
        deliver(announcement("a4", "text/plain", "activity", ""));
        // Pausing before the banner is acted on drops the content: the row is gone and no reply is
        // sent.
        first.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, stored());
        Robolectric.buildActivity(ErminActivity.class).setup();
        // A later system announcement is still notified, so the dropped banner does not hold back
        // the next content.
        deliver(announcement("a5", "text/plain", "system", ""));
        assertEquals(1, notifications().size());
        assertTrue(replies().isEmpty());
    }

    @Test
    public void pollShowsQuestionsWithDefaultsAndSubmitsAnswers() throws Exception {
        // q1 marks blue as default, while q2 has none, so its first choice S starts checked.
        deliver("<poll xmlns='" + NS + "' id='p1'><title>Survey</title><body>Two questions</body>"
                + "<action><label>Send</label></action><notification><title>Poll</title></notification>"
                + "<question id='q1'><title>Colour?</title><choice id='red'>Red</choice>"
                + "<choice id='blue' default='true'>Blue</choice></question>"
                + "<question id='q2'><title>Size?</title><choice id='s'>S</choice><choice id='l'>L</choice></question></poll>");
        Intent intent = opened();
        assertEquals(ErminPollActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ErminPollActivity> controller = Robolectric.buildActivity(ErminPollActivity.class, intent).setup();
        Activity activity = controller.get();
        assertEquals("Survey", text(activity.getWindow().getDecorView(), R.id.title));
        LinearLayout questions = (LinearLayout) activity.findViewById(R.id.questions);
        // Each question adds a title TextView and a RadioGroup, so 2 questions give 4 children.
        assertEquals(4, questions.getChildCount());
        assertEquals("Colour?", ((TextView) questions.getChildAt(0)).getText().toString());
        RadioGroup colour = (RadioGroup) questions.getChildAt(1);
        RadioGroup size = (RadioGroup) questions.getChildAt(3);
        assertEquals("Blue", ((RadioButton) colour.findViewById(colour.getCheckedRadioButtonId())).getText());
        assertEquals("S", ((RadioButton) size.findViewById(size.getCheckedRadioButtonId())).getText());
        // Picking L changes q2's answer to l, while q1 keeps blue.
        size.getChildAt(1).performClick();
        activity.findViewById(R.id.action).performClick();
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("sendMessage to=backend <poll xmlns='" + NS + "' id='p1'><answers>"
                + "<answer question='q1' choice='blue'/><answer question='q2' choice='l'/></answers></poll>"), replies());
    }

    /** A question without a title ends the questions shown; the answers of those shown are sent. */
    @Test
    public void pollWithQuestionMissingItsTitleSubmitsTheOthers() throws Exception {
        // q2 has no title, so only q1 is shown and answered, and its one choice, red, is checked
        // with no default given.
        deliver("<poll xmlns='" + NS + "' id='p2'><notification><title>Poll</title></notification>"
                + "<question id='q1'><title>Colour?</title><choice id='red'>Red</choice></question>"
                + "<question id='q2'><choice id='s'>S</choice></question></poll>");
        ActivityController<ErminPollActivity> controller = Robolectric.buildActivity(ErminPollActivity.class, opened()).setup();
        controller.get().findViewById(R.id.action).performClick();
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("sendMessage to=backend <poll xmlns='" + NS + "' id='p2'><answers>"
                + "<answer question='q1' choice='red'/></answers></poll>"), replies());
    }

    @Test
    public void contentLimitedToActivitiesWaitsForOne() throws Exception {
        // a6 is limited to an activity named Other and a7 to Ermin. With no activity current, both
        // are stored and nothing is notified.
        deliver(announcement("a6", "text/plain", "system", "<behavior><activity>Other</activity></behavior>"));
        deliver(announcement("a7", "text/plain", "system", "<behavior><activity>Ermin</activity></behavior>"));
        assertEquals(0, notifications().size());
        assertEquals(2, stored());
        // Starting an ErminActivity brings out exactly one notification.
        Robolectric.buildActivity(ErminActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications().size());
        // That notification is found under id 2.
        assertNotNull(notifications().getNotification(2));
    }

    @Test
    public void bootStartsReachAgentAndChecksMessages() throws Exception {
        // The boot broadcast is aimed at ErminReachBoot; the agent must then be started and a
        // service started with the IErminService action.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(new ComponentName(app, ErminReachBoot.class)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ErminReachAgent.getInstance(app).isStarted());
        assertEquals("com.evriza.ermin.IErminService", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void messageWhoseSignatureDoesNotCheckIsDropped() throws Exception {
        String xml = announcement("a8", "text/plain", "system", "");
        // Three failing cases: a body changed after signing, no signature, and a signature over
        // different text. None of them starts the agent or shows a notification.
        deliver(xml.replace("News", "Scam"), AgentHost.sign(xml));
        deliver(xml, null);
        deliver(xml, AgentHost.sign(xml + " "));
        assertFalse(ErminReachAgent.getInstance(app).isStarted());
        assertEquals(0, notifications().size());
    }
}
