package nexj.phonegap;

import static nexj.phonegap.WrapperAndroidActivityTest.exec;
import static nexj.phonegap.WrapperAndroidActivityTest.lastUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.renvovia.plugins.gcm.GCMIntentService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushTest
{
   private ActivityController<WrapperAndroidActivity> controller;
   private WrapperAndroidActivity activity;

   @Before
   public void launch()
   {
      controller = Robolectric.buildActivity(WrapperAndroidActivity.class).setup();
      activity = controller.get();
   }

   /** Hands what the app last sent to its GCM service, or the given intent, to GCMIntentService as Android would. */
   private void deliver(Intent intent)
   {
      if (intent == null)
      {
         intent = shadowOf(activity.getApplication()).getNextStartedService();
         assertEquals(GCMIntentService.class.getName(), activity.getPackageManager().resolveService(intent, 0).serviceInfo.name);
      }

      Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);

      // The IntentService handles the intent on its own worker looper. Every looper is idled
      // first, then the main one, where sendJavascript posts the script load.
      for (Looper looper : ShadowLooper.getAllLoopers())
      {
         shadowOf(looper).idle();
      }

      shadowOf(Looper.getMainLooper()).idle();
   }

   private JSONObject callback() throws Exception
   {
      String url = lastUrl(activity);

      assertTrue(url, url.startsWith("javascript:onPush("));
      // Cuts off the prefix and the closing parenthesis. For example,
      // javascript:onPush({"event":"registered"}) yields {"event":"registered"}.
      return new JSONObject(url.substring("javascript:onPush(".length(), url.length() - 1));
   }

   private Intent message(String sObjectId, String sMessage)
   {
      return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", sMessage)
         .putExtra("objectID", sObjectId).putExtra("eventType", "update");
   }

   private Notification[] notifications()
   {
      return shadowOf((NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().toArray(new Notification[0]);
   }

   @Test
   public void registerAndUnregisterReachThePageCallback() throws Exception
   {
      // register needs both a sender id and a callback name. The unregistered event must carry the
      // same regid that registration produced.
      assertEquals("ERROR", exec(activity, "PushPlugin", "register", "sender").getString("status"));
      assertEquals("OK", exec(activity, "PushPlugin", "register", "sender", "onPush").getString("status"));
      deliver(null);
      assertEquals("registered", callback().getString("event"));

      String regId = callback().getString("regid");

      assertEquals("OK", exec(activity, "PushPlugin", "unregister").getString("status"));
      deliver(null);
      assertEquals("unregistered", callback().getString("event"));
      assertEquals(regId, callback().getString("regid"));
   }

   @Test
   public void messageShowsOneNotificationPerObject()
   {
      // Two messages for obj1 leave one notification showing the second text, and a message with
      // no extras adds none. The tap intent's NOTIFICATION_ID is obj1's hash code, and a message
      // with no objectID gets a notification of its own.
      deliver(message("obj1", "First"));
      deliver(message("obj1", "Second"));
      deliver(new Intent("com.google.android.c2dm.intent.RECEIVE"));

      Notification[] shown = notifications();

      assertEquals(1, shown.length);
      assertEquals(activity.getString(R.string.branded_name), shadowOf(shown[0]).getContentTitle());
      assertEquals("Second", shadowOf(shown[0]).getContentText());
      assertEquals("obj1".hashCode(), shadowOf(shown[0].contentIntent).getSavedIntent().getIntExtra("NOTIFICATION_ID", 0));
      deliver(message(null, "No object"));
      assertEquals(2, notifications().length);
   }

   @Test
   public void tapCancelsNotificationAndSendsMessage() throws Exception
   {
      exec(activity, "PushPlugin", "register", "sender", "onPush");
      deliver(message("obj1", "Hello"));

      Intent tap = shadowOf(notifications()[0].contentIntent).getSavedIntent();

      controller.newIntent(tap);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(0, notifications().length);
      // A tap sends a message event with the text, object id and event type, and with both flags
      // set to the string "0".
      assertEquals("{\"event\":\"message\",\"message\":\"Hello\",\"oid\":\"obj1\",\"type\":\"update\","
         + "\"applicationLaunchNotification\":\"0\",\"applicationStateActive\":\"0\"}", callback().toString());
   }

   @Test
   public void serviceErrorIsLogged() throws Exception
   {
      exec(activity, "PushPlugin", "unregister");
      deliver(null);
      assertEquals("onError - errorId: NOT_REGISTERED", ShadowLog.getLogsForTag("GCMIntentService").get(0).msg);
   }
}
