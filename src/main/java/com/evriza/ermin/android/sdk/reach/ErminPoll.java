package com.evriza.ermin.android.sdk.reach;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class represents a poll.
 * 
 * <p>
 * Its XML holds, besides the common content, one &lt;question id=''&gt; per question with a
 * &lt;title/&gt; and its &lt;choice id='' default='true|false'&gt;title&lt;/choice&gt; elements.
 * A poll is delivered with an intent of action {@link #INTENT_ACTION} holding this poll under
 * {@link #INTENT_EXTRA}.
 * </p>
 */
public class ErminPoll extends ErminReachContent {

	public static final String INTENT_ACTION = "com.evriza.ermin.intent.action.POLL";
	public static final String INTENT_EXTRA = "com.evriza.ermin.intent.extra.POLL";

	public static final Parcelable.Creator CREATOR = new PollCreator();

	/** Questions: id, title and choices, each choice with id, title and default. */
	private JSONArray questions;

	/** Answers filled so far: choice id by question id. */
	private JSONObject answers = new JSONObject();

	ErminPoll(Parcel in) {
		super(in);
		try {
			questions = new JSONArray(in.readString());
		} catch (JSONException e) {
			// Will never happen: written by writeToParcel
			throw new RuntimeException(e);
		}
	}

	ErminPoll(String sender, String xml, Element root) throws SAXException {
		super(sender, xml, root);
		questions = new JSONArray();
		NodeList questionNodes = root.getElementsByTagNameNS("urn:evriza:ermin:reach:0", "question");
		try {
			for (int i = 0; i < questionNodes.getLength(); i++) {
				Element questionElement = (Element) questionNodes.item(i);
				JSONObject question = new JSONObject();
				question.putOpt("id", XmlUtils.getAttributeOrNull(questionElement, "id"));
				question.putOpt("title", XmlUtils.findText(questionElement, "title", "question"));
				JSONArray choices = new JSONArray();
				NodeList choiceNodes = questionElement.getElementsByTagNameNS(
						"urn:evriza:ermin:reach:0", "choice");
				for (int j = 0; j < choiceNodes.getLength(); j++) {
					Element choiceElement = (Element) choiceNodes.item(j);
					JSONObject choice = new JSONObject();
					choice.putOpt("id", XmlUtils.getAttributeOrNull(choiceElement, "id"));
					choice.putOpt("title", XmlUtils.getTextContent(choiceElement));
					choice.put("default", "true".equals(choiceElement.getAttribute("default")));
					choices.put(choice);
				}
				question.put("choices", choices);
				questions.put(question);
			}
		} catch (JSONException e) {
			throw new SAXException(e);
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(questions.toString());
	}

	@Override
	final String getTypeName() {
		return "poll";
	}

	@Override
	final Intent createIntent() {
		Intent intent = new Intent(INTENT_ACTION);
		intent.putExtra(INTENT_EXTRA, this);
		return intent;
	}

	/**
	 * Gets the questions of this poll.
	 * 
	 * @return an array of objects holding id, title and choices, each choice holding id, title and
	 *         default.
	 */
	public JSONArray getQuestions() {
		return questions;
	}

	/**
	 * Sets the answer to a question, replacing any former one.
	 */
	public void fillAnswer(String questionId, String choiceId) throws JSONException {
		answers.put(questionId, choiceId);
	}

	/**
	 * Sends the answers filled so far.
	 */
	public void submitAnswers(Context context) {
		StringBuilder builder = new StringBuilder("<answers>");
		for (Iterator keys = answers.keys(); keys.hasNext();) {
			String questionId = (String) keys.next();
			builder.append("<answer question='").append(TextUtils.htmlEncode(questionId))
					.append("' choice='").append(TextUtils.htmlEncode(answers.optString(questionId)))
					.append("'/>");
		}
		builder.append("</answers>");
		sendResponse(context, builder.toString());
	}

}
