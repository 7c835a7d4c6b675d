/*
 * Checks local notifications end to end under Robolectric. registerNotification, sent through the
 * script bridge, sets an AlarmManager alarm. The alarm's saved intent is run into
 * LocalNotificationService, and tapping the notification that service posts is simulated by
 * handing its content intent back to the activity. Each test gets a fresh activity from an
 * ActivityController, which is kept so tests can pause, resume and deliver new intents. Results
 * are read from exec answers, alarm and notification shadows, toasts, alert dialogs and the URL
 * the web view loaded last.
 */
package nexj.phonegap;

import static nexj.phonegap.WrapperAndroidActivityTest.exec;
import static nexj.phonegap.WrapperAndroidActivityTest.lastUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest
{
   /**
    * A fixed time in the plugin's DATETIME_FORMAT. The first test expects a value with dashes and
    * no seconds to be rejected.
    */
   static final String TIME = "2030/01/02 03:04:05";
   /**
    * The script URL the activity is expected to load when a notification with payload {"id":7}
    * reaches the page. The payload is passed as a JSON string literal, hence the escaped quotes.
    */
   static final String RECEIVED = "javascript:(function(){window.plugins.localNotification.onMessageReceived(\"{\\\"id\\\":7}\")})()";

   private ActivityController<WrapperAndroidActivity> controller;
   private WrapperAndroidActivity activity;

   @Before
   public void launch()
   {
      // setup() runs create, start, resume and visible, so the start page has been requested
      // before each test.
      controller = Robolectric.buildActivity(WrapperAndroidActivity.class).setup();
      activity = controller.get();
   }

   static ShadowAlarmManager alarms(Context context)
   {
      return shadowOf((AlarmManager)context.getSystemService(Context.ALARM_SERVICE));
   }

   static NotificationManager notifications(Context context)
   {
      return (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
   }

   /**
    * Answers only the status. registerNotification takes time, title, message and payload, in that
    * order.
    */
   static String register(WrapperAndroidActivity activity, Object... args) throws Exception
   {
      return exec(activity, "LocalNotificationPlugin", "registerNotification", args).getString("status");
   }

   /** Registers a notification and fires its alarm into LocalNotificationService; answers the tap intent. */
   static Intent fire(WrapperAndroidActivity activity) throws Exception
   {
      register(activity, TIME, "Title", "Msg", "{\"id\":7}");

      Intent alarmIntent = shadowOf(alarms(activity).getNextScheduledAlarm().operation).getSavedIntent();

      // The test starts the service itself with the alarm's intent. This check first makes sure
      // the manifest resolves that intent to a service.
      assertNotNull(activity.getPackageManager().resolveService(alarmIntent, 0));
      Robolectric.buildService(LocalNotificationService.class, alarmIntent).create().startCommand(0, 1);
      // Runs whatever the service posted to the main thread before the notification and toast are
      // read.
      shadowOf(Looper.getMainLooper()).idle();

      Notification notification = shadowOf(notifications(activity)).getAllNotifications().get(0);

      return shadowOf(notification.contentIntent).getSavedIntent();
   }

   @Test
   public void registerSetsWakeupAlarmAndRejectsBadInput() throws Exception
   {
      // Rejected cases are a time not in DATETIME_FORMAT and three arguments instead of four.
      assertEquals("ERROR", register(activity, "2030-01-02 03:04", "Title", "Msg", "p"));
      assertEquals("ERROR", register(activity, TIME, "Title", "Msg"));
      assertEquals("OK", register(activity, TIME, "Title", "Msg", "p"));

      ScheduledAlarm alarm = alarms(activity).getNextScheduledAlarm();

      // The alarm wakes the device and fires at TIME parsed with the plugin's own format, so both
      // sides use the same time zone.
      assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
      assertEquals(new SimpleDateFormat(LocalNotificationPlugin.DATETIME_FORMAT).parse(TIME).getTime(), alarm.triggerAtTime);
      assertEquals("p", shadowOf(alarm.operation).getSavedIntent().getStringExtra(LocalNotificationPlugin.PARAM_PAYLOAD));
      // getNextScheduledAlarm removed the alarm it returned, so a null here shows that exactly one
      // alarm was set despite the two rejected calls.
      assertEquals(null, alarms(activity).peekNextScheduledAlarm());
   }

   @Test
   public void cancelRemovesAlarmsAndCancelAllClearsStatusBar() throws Exception
   {
      fire(activity);
      register(activity, TIME, "Other", "Msg", "p");
      // cancelPendingNotifications removes pending alarms but leaves the fired notification in the
      // status bar. cancelAll removes both.
      assertEquals("OK", exec(activity, "LocalNotificationPlugin", "cancelPendingNotifications").getString("status"));
      assertTrue(alarms(activity).getScheduledAlarms().isEmpty());
      assertEquals(1, shadowOf(notifications(activity)).size());
      register(activity, TIME, "Other", "Msg", "p");
      assertEquals("OK", exec(activity, "LocalNotificationPlugin", "cancelAll").getString("status"));
      assertTrue(alarms(activity).getScheduledAlarms().isEmpty());
      assertEquals(0, shadowOf(notifications(activity)).size());
   }

   @Test
   public void firedNotificationToastsShowsAndReachesOpenPage() throws Exception
   {
      Intent tap = fire(activity);

      // Firing shows the message as a toast and posts a notification. Its tap intent targets this
      // activity and carries the title, a flag extra and the notification's id. Since the page is
      // open, RECEIVED is loaded at once.
      assertEquals("Msg", ShadowToast.getTextOfLatestToast());
      assertEquals(WrapperAndroidActivity.class.getName(), tap.getComponent().getClassName());
      assertEquals("Title", tap.getStringExtra(LocalNotificationPlugin.PARAM_TITLE));
      assertTrue(tap.getBooleanExtra(LocalNotificationService.NOTIFICATION_INTENT, false));
      // The tap intent carries the posted notification's id, and the next test checks that a tap
      // cancels that notification.
      assertEquals(tap.getIntExtra(LocalNotificationService.NOTIFICATION_ID, 0), notifications(activity).getActiveNotifications()[0].getId());
      assertEquals(RECEIVED, lastUrl(activity));
   }

   @Test
   public void tapCancelsNotificationAndHandsPayloadOnOrKeepsIt() throws Exception
   {
      Intent tap = fire(activity);

      // Moves the page away so that loading RECEIVED again proves the tap itself delivered the
      // payload.
      activity.redirectToDeviceUrl("app.html");
      controller.newIntent(tap);
      assertEquals(0, shadowOf(notifications(activity)).size());
      assertEquals(RECEIVED, lastUrl(activity));

      // A fresh activity started from the tap keeps the payload in the pending fired list,
      // answered as a JSON array of strings. It also answers the title through getNotification.
      WrapperAndroidActivity launched = Robolectric.buildActivity(WrapperAndroidActivity.class, tap).create().start().resume().get();

      assertEquals("[\"{\\\"id\\\":7}\"]", exec(launched, "LocalNotificationPlugin", "getPendingFiredNotifications").getString("message"));
      assertEquals("Title", exec(launched, "LocalNotificationPlugin", "getNotification").getJSONObject("message").getString("title"));
   }

   @Test
   public void pendingFiredListIsAddedReadClearedAndSurvivesPauseResume() throws Exception
   {
      // addPendingFiredNotification needs one argument. The list and the registered alarm survive
      // a pause and resume, and clearPendingFiredNotifications leaves "[]".
      assertEquals("ERROR", exec(activity, "LocalNotificationPlugin", "addPendingFiredNotification").getString("status"));
      assertEquals("OK", exec(activity, "LocalNotificationPlugin", "addPendingFiredNotification", "a").getString("status"));
      register(activity, TIME, "Title", "Msg", "p");
      controller.pause().resume();
      assertEquals("[\"a\"]", exec(activity, "LocalNotificationPlugin", "getPendingFiredNotifications").getString("message"));
      exec(activity, "LocalNotificationPlugin", "cancelPendingNotifications");
      assertTrue(alarms(activity).getScheduledAlarms().isEmpty());
      assertEquals("OK", exec(activity, "LocalNotificationPlugin", "clearPendingFiredNotifications").getString("status"));
      assertEquals("[]", exec(activity, "LocalNotificationPlugin", "getPendingFiredNotifications").getString("message"));
   }

   @Test
   public void offlineTapShowsNoConnectivityAlert() throws Exception
   {
      Intent tap = fire(activity);

      activity.redirectToDeviceUrl("app.html");
      // With no active network the tap shows the no-connectivity alert. The page stays on app.html
      // and the notification is kept.
      shadowOf((ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
      controller.newIntent(tap);
      assertEquals(activity.getString(R.string.no_connectivity_alert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
      assertEquals("file:///android_asset/www/app.html", lastUrl(activity));
      assertNotEquals(0, shadowOf(notifications(activity)).size());
   }

   @Test
   public void otherIntentReactivatesPage()
   {
      // An intent without the notification flag makes the activity call g.activate() on the page
      // when g exists.
      controller.newIntent(new Intent(Intent.ACTION_MAIN));
      assertEquals("javascript:(function(){if(g){g.activate()}})()", lastUrl(activity));
   }
}
