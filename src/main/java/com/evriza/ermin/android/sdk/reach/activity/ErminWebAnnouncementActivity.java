package com.evriza.ermin.android.sdk.reach.activity;

import android.view.View;
import android.webkit.WebView;

/**
 * Default Android Activity class implementing the Ermin Announcement view with HTML contents, using the {@code ermin_web_announcement} layout.
 * If this layout does not suit your needs, you can provide your own Activity using {@link ErminAnnouncementActivity} directly, with the layout of your choice.
 */
public class ErminWebAnnouncementActivity extends ErminAnnouncementActivity
{
    @Override
    protected String getLayoutName()
    {
        return "ermin_web_announcement";
    }

    /**
     * The body is loaded as HTML data, so a layout used with this class must make the body view a
     * WebView.
     */
    @Override
    protected void setBody(final String pBody, final View pBodyView)
    {
        // Content of WebView is just set right now.
        // Unlike loadData, this takes '%', '#' and '?' in the HTML as they are.
        ((WebView) pBodyView).loadDataWithBaseURL(null, pBody, "text/html", "utf-8", null);
    }
}
