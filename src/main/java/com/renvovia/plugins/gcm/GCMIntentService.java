/*
 * Receives Google Cloud Messaging callbacks for the app. Registration and unregistration become
 * small JSON events, {"event": "registered" or "unregistered", "regid": id}, which
 * PushPlugin.sendJavascript passes to the page. Each incoming push that has extras becomes a
 * status-bar notification. Tapping it opens WrapperAndroidActivity with the push's message, object
 * ID and event type as extras, plus a marker flag and the notification ID. The only shared state
 * is the static request-code counter, which advances once for each push that is shown.
 */
package com.renvovia.plugins.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import nexj.phonegap.PushPlugin;
import nexj.phonegap.ResourceGetter;
import nexj.phonegap.WrapperAndroidActivity;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class GCMIntentService extends GCMBaseIntentService {
	public static final String ME = "GCMReceiver";
	public final static String EVENT_TYPE = "eventType";
	public final static String OBJECT_ID = "objectID";
	public final static String MESSAGE = "message";
	public final static String NOTIFICATION_INTENT = "nexj.phonegap.push.NOTIFICATION";
	public final static String NOTIFICATION_ID = "NOTIFICATION_ID";
	public final static String APPLICATION_STATE_ACTIVE = "applicationStateActive";
	public final static String APPLICATION_LAUNCH_NOTIFICATION = "applicationLaunchNotification";
	public static final String OID = "oid";
	public static final String TYPE = "type";
	private static final String TAG = "GCMIntentService";
	/**
	 * Incremented after each use in onMessage, so every push's PendingIntent gets its own request
	 * code. It starts at zero each time the class is loaded.
	 */
	private static int requestCode = 0;

	/**
	 * Constructor
	 */
	public GCMIntentService() {
		super("GCMIntentService");
	}

	/**
	 * Method called on registration of the device
	 */
	@Override
	public void onRegistered(Context context, String regId) {
		Log.v(ME + ":onRegistered", "Registration ID arrived!");
		Log.v(ME + ":onRegistered", regId);
		try {
			JSONObject json;
			// If building the event throws, nothing is sent to the page and only an error is
			// logged.
			json = new JSONObject().put("event", "registered");
			json.put("regid", regId);
			Log.v(ME + ":onRegistered", json.toString());
			PushPlugin.sendJavascript(json);
		} catch (JSONException e) {
			Log.e(ME + ":onRegistered", "JSON exception");
		}
	}

	@Override
	public void onUnregistered(Context context, String regId) {
		Log.d(TAG, "onUnregistered - regId: " + regId);
		try {
			JSONObject json;
			// Same shape as the onRegistered event, so the page tells the two apart only by the
			// event field.
			json = new JSONObject().put("event", "unregistered");
			json.put("regid", regId);
			Log.v(ME + ":onUnregistered", json.toString());
			PushPlugin.sendJavascript(json);
		} catch (JSONException e) {
			Log.e(ME + ":onUnregistered", "JSON exception");
		}
	}

	/**
	 * Method called on receiving a push
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.d(TAG, "onMessage - context: " + context);

		Bundle extras = intent.getExtras();
		// A push without extras shows nothing.
		if (extras != null) {

			String message = extras.getString(MESSAGE);
			// The notification title is the app's branded_name string resource, looked up by name
			// through ResourceGetter. The ticker and body are the push's message extra.
			String appName = context.getString(ResourceGetter.getResourceId(context,
					"branded_name", "string"));
			Notification notif = new Notification(ResourceGetter.getResourceId(getApplicationContext(),
					"notification", "drawable"), message, System.currentTimeMillis());

			// This is a plain assignment, so FLAG_AUTO_CANCEL is the only flag and the
			// notification is removed when tapped.
			notif.flags = Notification.FLAG_AUTO_CANCEL;

			// Add sound and vibration
			notif.defaults |= Notification.DEFAULT_SOUND;
			notif.defaults |= Notification.DEFAULT_VIBRATE;

			Intent notificationIntent = new Intent(context, WrapperAndroidActivity.class);
			// With SINGLE_TOP, an instance already on top receives this intent instead of a new
			// instance being stacked.
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// The notification ID comes from the object ID's hash, so a second push for the same
			// object replaces the earlier notification instead of adding one. Messages without
			// OBJECT_ID share notification ID 0.
			String sObjectID = extras.getString(OBJECT_ID);
			int notificationId = (sObjectID == null) ? 0 : sObjectID.hashCode();

			// Marks the tap intent as coming from a push and records the notification ID it was
			// posted under.
			notificationIntent.putExtra(NOTIFICATION_INTENT, true);
			notificationIntent.putExtra(NOTIFICATION_ID, notificationId);

			notificationIntent.putExtra(MESSAGE, extras.getString(MESSAGE));
			notificationIntent.putExtra(OBJECT_ID, extras.getString(OBJECT_ID));
			notificationIntent.putExtra(EVENT_TYPE, extras.getString(EVENT_TYPE));

			Log.e(ME + ":handlePushNotification",
					"" + notificationIntent.getExtras().getString(OBJECT_ID));
			// A fresh request code per push keeps the PendingIntents of different pushes apart, so
			// each tap delivers its own extras. FLAG_CANCEL_CURRENT drops any still-matching
			// earlier PendingIntent before this one is made.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode++,
					notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			notif.setLatestEventInfo(context, appName, message, pendingIntent);
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(notificationId, notif);
		}
	}

	/**
	 * Errors are only logged; the page is not told.
	 */
	@Override
	public void onError(Context context, String errorId) {
		Log.e(TAG, "onError - errorId: " + errorId);
	}
}
