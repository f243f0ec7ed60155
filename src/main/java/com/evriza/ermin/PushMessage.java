/*
 * Holds one push message's id, payload, signature and reply-to address, which MessageBatch reads
 * when rendering. Also converts Bundles to JSON for event bodies: toJson walks each key, and
 * convertValue recursively turns nested Bundles into objects, arrays and ArrayLists into JSON
 * arrays, and Throwables into stack trace text.
 */
package com.evriza.ermin;

import android.os.Bundle;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Push message fields, with Bundle to JSON conversion. */
public class PushMessage {
    private String id;
    private String replyTo;
    private String payload;
    private String signature;

    public PushMessage(final String id, final String payload, final String signature,
        final String replyTo) {
        this.id = id;
        this.payload = payload;
        this.signature = signature;
        this.replyTo = replyTo;
    }

    public final String getId() {
        return id;
    }

    /**
     * Leaves every field null.
     */
    public PushMessage() { }

    public final String getPayload() {
        return payload;
    }

    public final String getSignature() {
        return signature;
    }

	/**
	 * A null bundle throws. A value that JSONObject.put rejects, such as a NaN double, makes it
	 * throw JSONException, which is caught, so that key is left out. For example, {a=1,
	 * b=Bundle{c="x"}} gives {"a":1,"b":{"c":"x"}}.
	 */
	public static JSONObject toJson(Bundle bundle) {
	    if (bundle == null)
	        throw new IllegalArgumentException("bundle can not be null");
	    JSONObject json = new JSONObject();
	    for (String key : bundle.keySet()) {
	        Object value = bundle.get(key);
	        Object converted = convertValue(value);
            try {
                json.put(key, converted);
            }
            catch (JSONException e) {
                // Should not happen.
            }
	    }
	    return json;
	}

    public final String getReplyTo() {
        return replyTo;
    }

    /**
     * The checks run in order: Bundle, Throwable, array, ArrayList, then anything else. Primitive
     * arrays work through reflection, so int[]{1,2} becomes [1,2]. Lists other than ArrayList fall
     * to the last branch and are returned unchanged.
     */
    private static Object convertValue(final Object value) {
        Object converted;
        if (value instanceof Bundle)
            converted = toJson((Bundle)value);
        else if (value instanceof Throwable) {
            // Convert exceptions to stack traces.
            Throwable t = (Throwable)value;
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            converted = sw.toString();
        } else if (value != null && value.getClass().isArray()) {
            JSONArray json = new JSONArray();
            converted = json;
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++)
                json.put(convertValue(Array.get(value, i)));
        } else if (value instanceof ArrayList) {
            JSONArray json = new JSONArray();
            converted = json;
            // No generics, unfortunately.
            for (Object v : (ArrayList)value)
                json.put(convertValue(v));
        } else
            // Other values, null included, are kept as they are.
            converted = value;
        return converted;
    }

}
