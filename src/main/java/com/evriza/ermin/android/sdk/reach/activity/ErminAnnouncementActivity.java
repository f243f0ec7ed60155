package com.evriza.ermin.android.sdk.reach.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.evriza.ermin.android.sdk.activity.ErminActivity;
import com.evriza.ermin.android.sdk.reach.ErminAnnouncement;

/**
 * Android Activity class implementing the Ermin Announcement view. The announcement is read from the
 * {@code com.evriza.ermin.intent.extra.ANNOUNCEMENT} extra of the starting intent, and the layout is chosen using {@link #getLayoutName()}.
 */
public abstract class ErminAnnouncementActivity extends ErminActivity
{
    /**
     * Returns the <em>name</em> of the layout of this Announcement view, to be found in ({@link Resources#getIdentifier(String, String, String)}: this layout must contain
     * the {@code title}, {@code body}, {@code action} and {@code exit} components. To use the default layouts, just return {@code ermin_text_announcement} or {@code ermin_web_announcement}.
     *  
     * @return The <em>name</em> of the layout of the Announcement view. For instance, an implementation for which you placed an {@code ermin_text_ann_custom.xml} file in your own {@code res/layout} could return {@code "ermin_text_ann_custom"} to use it.
     */
    protected abstract String getLayoutName();

    /**
     * Displays the Announcement body in the given view.
     *  
     * @param pBody The Announcement body.
     * @param pBodyView The view with the {@code body} ID in the layout obtained by {@link #getLayoutName()}.
     */
    protected abstract void setBody(String pBody, View pBodyView);

    @Override
    protected void onCreate(final Bundle pSavedInstanceState)
    {
        super.onCreate(pSavedInstanceState);
        // The window feature must be requested before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Resources res = getResources();
        // The layout is resolved by name at runtime and must define the title, body, action and
        // exit IDs, since each view is used below without a check.
        this.setContentView(res.getIdentifier(this.getLayoutName(), "layout", this.getPackageName()));
        // The starting intent must carry the announcement under the ANNOUNCEMENT extra.
        final ErminAnnouncement announcement = (ErminAnnouncement) this.getIntent().getParcelableExtra("com.evriza.ermin.intent.extra.ANNOUNCEMENT");
        // The announcement is started before any view is filled or any button can be pressed.
        announcement.start(this);
        // Display the title.
        final TextView titleView = (TextView) this.findViewById(res.getIdentifier("title", "id", this.getPackageName()));
        // A null title hides the title view instead of showing empty text.
        if (announcement.getTitle() != null)
            titleView.setText(announcement.getTitle());
        else
            titleView.setVisibility(View.GONE);
        // Fill the body.
        final View bodyView = this.findViewById(res.getIdentifier("body", "id", this.getPackageName()));
        this.setBody(announcement.getBody(), bodyView);
        // Display the action button.
        final Button actionButton = (Button) this.findViewById(res.getIdentifier("action", "id", this.getPackageName()));
        if (announcement.getActionLabel() != null)
        {
            // Display the action button with its label.
            actionButton.setText(announcement.getActionLabel());
            final Activity activity = this;
            // Attach its action: acknowledge, open the action URL if any, then end.
            actionButton.setOnClickListener(
                new View.OnClickListener() {
                    
                    public void onClick(View pView)
                    {
                        // The application context is used because this activity finishes right
                        // after the click.
                        announcement.acknowledge(activity.getApplicationContext());
                        final String actionURL = announcement.getActionURL();
                        if (actionURL != null)
                        {
                            final Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionURL));
                            // The URL is opened only if some activity can handle it; otherwise the
                            // screen just closes.
                            if (webIntent.resolveActivity(activity.getPackageManager()) != null)
                            {
                                activity.startActivity(webIntent);
                            }
                        }
                        activity.finish();
                    }
                }
            );
        }
        else
        {
            // Hide the button if not defined.
            actionButton.setVisibility(View.GONE);
        }
        // Display the exit button.
        final Button exitButton = (Button) this.findViewById(res.getIdentifier("exit", "id", this.getPackageName()));
        if (announcement.getExitLabel() != null)
        {
            // Display the exit button with its label.
            exitButton.setText(announcement.getExitLabel());
            final Activity activity = this;
            // Attach its action: cancel and end.
            exitButton.setOnClickListener(
                new View.OnClickListener() {
                    
                    public void onClick(View pView)
                    {
                        announcement.cancel(activity.getApplicationContext());
                        activity.finish();
                    }
                }
            );
        }
        else
        {
            // Hide the button if not defined.
            exitButton.setVisibility(View.GONE);
        }
        // Hide the whole button bar, if the layout has one, when neither action nor exit buttons are shown.
        if (announcement.getActionLabel() == null && announcement.getExitLabel() == null)
        {
            final int idButtonBar = res.getIdentifier("button_bar", "id", this.getPackageName());
            // Zero means no resource has that name, and the view lookup covers a layout that does
            // not include the bar.
            if (idButtonBar != 0x00000000 && this.findViewById(idButtonBar) != null)
            {
                this.findViewById(idButtonBar).setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Automatically close activity if user presses Home button, or any action opening another activity.
        this.finish();
    }

    @Override
    protected void onPause()
    {
        // Every path that ends this screen (action, exit, Home) reaches this cancel, so exit ends
        // up cancelling twice. A pause without finishing leaves the announcement as it is.
        if (this.isFinishing())
        {
            // Cancel the received announcement when the activity is finishing.
            ((ErminAnnouncement) this.getIntent().getParcelableExtra("com.evriza.ermin.intent.extra.ANNOUNCEMENT")).cancel(this);
        }
        super.onPause();
    }
}
