package com.evriza.ermin.android.sdk.reach.activity;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evriza.ermin.android.sdk.activity.ErminActivity;
import com.evriza.ermin.android.sdk.reach.ErminPoll;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android Activity class implementing the Ermin Poll view, using the
 * "ermin_poll" layout by default.
 */
public class ErminPollActivity extends ErminActivity
{
	/**
	 * Returns the <em>name</em> of the layout of this poll's view, to be found
	 * in ({@link Resources#getIdentifier(String, String, String)}.
	 * 
	 * @return The <code>ermin_poll</code>.
	 */
	protected String getLayoutName()
	{
		return "ermin_poll";
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		final Resources res = getResources();
		// The layout must define the title, body, questions and action IDs, since each view is
		// used without a check.
		this.setContentView(res.getIdentifier(this.getLayoutName(), "layout",
				this.getPackageName()));
		// The starting intent must carry the poll under the POLL extra.
		final ErminPoll poll = (ErminPoll) this.getIntent().getParcelableExtra(
				"com.evriza.ermin.intent.extra.POLL");
		poll.start(this);
		// Display the title.
		final TextView titleView = (TextView) this.findViewById(res
				.getIdentifier("title", "id", this.getPackageName()));
		if (poll.getTitle() != null)
		{
			titleView.setText(poll.getTitle());
		}
		else
		{
			titleView.setVisibility(View.GONE);
		}
		// Fill and display the body.
		final TextView bodyView = (TextView) this.findViewById(res
				.getIdentifier("body", "id", this.getPackageName()));
		bodyView.setText(poll.getBody());
		// Reuse the body text color for questions and choices.
		final ColorStateList textColor = bodyView.getTextColors();

		// Add a TextView and a RadioGroup for each question.
		final LinearLayout questionsLayout = (LinearLayout) this
				.findViewById(res.getIdentifier("questions", "id",
						this.getPackageName()));
		final JSONArray questions = poll.getQuestions();
		JSONObject question;
		JSONArray choices;
		JSONObject choice;
		TextView questionView;
		RadioGroup questionRadio;
		RadioButton choiceView;
		String choiceId;
		String questionTitle;
		String choiceTitle;
		LinearLayout.LayoutParams layoutParams;
		try
		{
			// Each question needs id, title and a choices array whose items hold id, title and a
			// boolean default. A missing key throws and ends the loop, keeping the questions
			// already added.
			for (int i = 0; i < questions.length(); i++)
			{
				question = questions.getJSONObject(i);
				questionTitle = question.getString("title");
				// Add a question.
				questionView = new TextView(this, null,
						android.R.attr.textAppearanceMedium);
				questionView.setText(questionTitle);
				questionView.setTextColor(textColor);
				questionsLayout.addView(questionView);
				// Add a question input.
				questionRadio = new RadioGroup(this);
				// The question object tags its group so the click handler can find the group again
				// with findViewWithTag on that same object.
				questionRadio.setTag(question);
				choices = question.getJSONArray("choices");
				int j = 0;
				while (j < choices.length())
				{
					choice = choices.getJSONObject(j);
					choiceId = choice.getString("id");
					choiceTitle = choice.getString("title");
					choiceView = new RadioButton(this);
					// Button IDs are the choice indices 0 to n-1, unique only within one group;
					// check(0) below relies on that.
					choiceView.setId(j);
					choiceView.setTag(choiceId);
					choiceView.setText(choiceTitle);
					choiceView.setTextColor(textColor);
					// With several defaults in one group, the RadioGroup keeps only the last one
					// checked.
					choiceView.setChecked(choice.getBoolean("default"));
					questionRadio.addView(choiceView);
					j++;
				}
				layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// This margin is in pixels, not density-independent units.
				layoutParams.bottomMargin = 10;
				questionsLayout.addView(questionRadio, layoutParams);
				// Select the first choice if none is checked by default.
				if (questionRadio.getCheckedRadioButtonId() == -1)
				{
					questionRadio.check(0);
				}
			}
		}
		catch (final JSONException e1)
		{
			// Stop adding questions on malformed poll data.
		}
		// Display and attach the action.
		final Button actionButton = (Button) this.findViewById(res
				.getIdentifier("action", "id", this.getPackageName()));
		actionButton.setText(poll.getActionLabel());
		final Activity activity = this;
		actionButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(final View v)
			{
				JSONObject question;
				RadioGroup questionRadio;
				String questionId;
				RadioButton choice;
				String choiceId;
				try
				{
					// Answers are read in the same order, from the same question objects that
					// tagged the groups.
					for (int i = 0; i < questions.length(); i++)
					{
						question = questions.getJSONObject(i);
						questionId = question.getString("id");
						questionRadio = (RadioGroup) questionsLayout
								.findViewWithTag(question);
						// Building stopped before this question's group: stop here too.
						if (questionRadio == null)
							break;
						choice = (RadioButton) questionRadio
								.findViewById(questionRadio
										.getCheckedRadioButtonId());
						// The tag holds the choice id string set when the buttons were built.
						choiceId = choice.getTag().toString();
						poll.fillAnswer(questionId, choiceId);
					}
				}
				catch (final JSONException e)
				{
					// Stop filling answers on malformed poll data.
				}
				// Answers filled before a JSON error are still submitted, and the finish then runs
				// the cancel in onPause.
				poll.submitAnswers(activity.getApplicationContext());
				activity.finish();
			}
		});
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Automatically close activity if user presses Home button, or any
		// action opening another activity.
		this.finish();
	}

	@Override
	protected void onPause()
	{
		// Only a finishing activity cancels. Submit, Home and any other finish all lead here.
		if (this.isFinishing())
		{
			// Cancel the received Poll when the activity is finishing.
			final ErminPoll poll = (ErminPoll) this.getIntent()
					.getParcelableExtra("com.evriza.ermin.intent.extra.POLL");
			poll.cancel(this);
		}
		super.onPause();
	}
}
