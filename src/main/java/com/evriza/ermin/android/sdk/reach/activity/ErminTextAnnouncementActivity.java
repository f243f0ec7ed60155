package com.evriza.ermin.android.sdk.reach.activity;

import android.view.View;
import android.widget.TextView;

/**
 * Default Android Activity class implementing the Ermin Announcement view with text contents, using the {@code ermin_text_announcement} layout.
 * If this layout does not suit your needs, you can provide your own Activity using {@link ErminAnnouncementActivity} directly, with the layout of your choice.
 */
public class ErminTextAnnouncementActivity extends ErminAnnouncementActivity
{
    @Override
    protected String getLayoutName()
    {
        return "ermin_text_announcement";
    }

    /**
     * The body view must be a TextView. The string is shown as plain characters, so any markup
     * appears literally.
     */
    @Override
    protected void setBody(final String pBody, final View pBodyView)
    {
        // Content of TextView is just set right now.
        ((TextView) pBodyView).setText(pBody);
    }
}
