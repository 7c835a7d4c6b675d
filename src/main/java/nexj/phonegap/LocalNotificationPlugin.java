/*
 * Cordova plugin that schedules local notifications through AlarmManager and keeps two lists. The
 * first holds the argument arrays of every alarm registered since the last cancel. The second
 * holds strings for fired notifications the page has not yet cleared. Both lists live in memory,
 * are written as JSON to the private "preferences" SharedPreferences file in onPause, and are
 * reloaded, replacing the in-memory copies, in setContext and onResume. An alarm starts
 * LocalNotificationService with the notification fields as extras. Cancelling rebuilds the same
 * PendingIntents from the stored arguments so that AlarmManager can match and remove them.
 */
package nexj.phonegap;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationPlugin extends Plugin
{
   public static final String PARAM_TIMETOSTART = "timeToStart";
   public static final String PARAM_TITLE = "title";
   public static final String PARAM_MESSAGE = "message";
   public static final String PARAM_PAYLOAD = "payload";

   /**
    * SimpleDateFormat parses timeToStart with this pattern in the device's default locale and time
    * zone.
    */
   public static final String DATETIME_FORMAT = "yyyy/MM/dd HH:mm:ss";
   public static final String ACTION_REGISTER_NOTIFICATION = "registerNotification";
   public static final String ACTION_GET_NOTIFICATION = "getNotification";
   public static final String ACTION_CANCEL_ALL = "cancelAll";
   public static final String ACTION_CANCEL_PENDING_NOTIFICATIONS = "cancelPendingNotifications";
   public static final String ACTION_CLEAR_PENDING_FIRED_NOTIFICATIONS = "clearPendingFiredNotifications";
   public static final String ACTION_GET_PENDING_FIRED_NOTIFICATIONS = "getPendingFiredNotifications";
   public static final String ACTION_ADD_PENDING_FIRED_NOTIFICATION = "addPendingFiredNotification";
   
   public static final String PENDING_NOTIFICATIONS_KEY = "pendingFiredNotifications";
   public static final String REGISTERED_NOTIFICATIONS_KEY = "registeredNotifications";
   public static final String PREFS_FILE_NAME = "preferences";
   /**
    * Each entry is the exact four-element array given to registerNotification. Its JSON text
    * produces the alarm's request code, so an entry changed after registration could no longer be
    * matched when cancelling.
    */
   private List<JSONArray> m_registeredNotificationsData = new ArrayList<JSONArray>();
   /**
    * Strings from the page or taken over from the activity, kept in arrival order; duplicates are
    * allowed.
    */
   private List<String> m_pendingFiredNotifications = new ArrayList<String>();

   public void retrievePersistedNotifications()
   {
      WrapperAndroidActivity activity = (WrapperAndroidActivity)this.cordova.getActivity();
      SharedPreferences settings = activity.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
      // The lists are replaced, not merged, so anything added since the last onPause save is
      // dropped here.
      m_registeredNotificationsData = new ArrayList<JSONArray>();
      m_pendingFiredNotifications = new ArrayList<String>();
      try
      {
         // A missing key reads as an empty array. If a stored entry fails to parse, the
         // JSONException stops loading and the lists keep only the entries read before it.
         JSONArray registeredNotificationsStringJSON = new JSONArray(settings.getString(REGISTERED_NOTIFICATIONS_KEY, "[]"));
         for (int i = 0; i < registeredNotificationsStringJSON.length(); i++)
         {
            m_registeredNotificationsData.add(registeredNotificationsStringJSON.getJSONArray(i));
         }
         JSONArray pendingNotificationsStringJSON = new JSONArray(settings.getString(PENDING_NOTIFICATIONS_KEY, "[]"));
         for (int i = 0; i < pendingNotificationsStringJSON.length(); i++)
         {
            m_pendingFiredNotifications.add(pendingNotificationsStringJSON.getString(i));
         }
         //Take over a notification held by the activity, if any
         if (activity.m_sLocalNotification != null)
         {
            // The activity's field is cleared after the transfer, so a later reload does not add
            // the same notification again.
            m_pendingFiredNotifications.add(activity.m_sLocalNotification);
            activity.m_sLocalNotification = null;
         }
      }
      catch (JSONException e)
      {
         e.printStackTrace();
      }
   }
   
   @Override
   public void setContext(CordovaInterface ctx) {
	   super.setContext(ctx);
	   // Loading runs after super.setContext because retrievePersistedNotifications reaches the
	   // activity through this.cordova.
	   retrievePersistedNotifications();
   }

   @Override
   public void onPause(boolean multitasking)
   {
      super.onPause(multitasking);

      WrapperAndroidActivity activity = (WrapperAndroidActivity)this.cordova.getActivity();
      SharedPreferences settings = activity.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      
      // The whole lists are rewritten each time: registered alarms as an array of argument arrays,
      // and fired notifications as an array of strings.
      JSONArray registeredNotifications = new JSONArray();
      JSONArray pendingNotifications = new JSONArray();
      
      for (JSONArray plugInArguments : m_registeredNotificationsData)
      {
         registeredNotifications.put(plugInArguments);
      }
      for (String pendingNotification : m_pendingFiredNotifications)
      {
         pendingNotifications.put(pendingNotification);
      }
      editor.putString(REGISTERED_NOTIFICATIONS_KEY, registeredNotifications.toString());
      editor.putString(PENDING_NOTIFICATIONS_KEY, pendingNotifications.toString());
      
      //Save all the data
      editor.commit();
   }
   
   @Override
   public void onResume(boolean multitasking) {
	   super.onResume(multitasking);
	   // Reloading picks up what onPause saved, plus any notification the activity now holds in
	   // m_sLocalNotification.
	   retrievePersistedNotifications();
   }
   
   /**
    * Reads the arguments by position: time to start, title, message, payload. Equal arguments
    * always give the same request code, which is how cancelPendingNotifications reaches the alarm
    * again.
    */
   private PendingIntent createPendingIntent(Context context, JSONArray plugInArguments) throws JSONException
   {
      String timeToStart = plugInArguments.getString(0);
      String title = plugInArguments.getString(1);
      String message = plugInArguments.getString(2);
      String payload = plugInArguments.getString(3);
      Intent myIntent = new Intent(context, LocalNotificationService.class);
      myIntent.putExtra(PARAM_TIMETOSTART, timeToStart);
      myIntent.putExtra(PARAM_TITLE, title);
      myIntent.putExtra(PARAM_MESSAGE, message);
      myIntent.putExtra(PARAM_PAYLOAD, payload);
      // LocalNotificationService acts on a start only when this flag is true.
      myIntent.putExtra(LocalNotificationService.NOTIFICATION_INTENT, true);

      //Different notifications will have a different hash code (or else we only get the last one)
      return PendingIntent.getService(context, plugInArguments.toString().hashCode(), myIntent, 0);
   }
   
   @Override
   public PluginResult execute(String action, JSONArray plugInArguments, String callbackId)
   {
      WrapperAndroidActivity activity = (WrapperAndroidActivity)this.cordova.getActivity();
      PluginResult result = new PluginResult(PluginResult.Status.ERROR);

      try
      {
         if (ACTION_REGISTER_NOTIFICATION.equals(action))
         {
            // Exactly four arguments are required; with any other count nothing is scheduled and
            // the result stays ERROR.
            if (plugInArguments.length() == 4)
            {
               PendingIntent pi = createPendingIntent(activity, plugInArguments);
               AlarmManager am = (AlarmManager)this.ctx.getSystemService(Context.ALARM_SERVICE);

               String timeToStart = plugInArguments.getString(0);
               SimpleDateFormat sdf = new SimpleDateFormat(DATETIME_FORMAT);
               // RTC_WAKEUP fires at that wall-clock time even while the device sleeps.
               // Registering identical arguments twice reuses one PendingIntent, so AlarmManager
               // keeps only the later alarm while the list gets two entries. A time that fails to
               // parse throws ParseException before both the alarm and the list entry.
               am.set(AlarmManager.RTC_WAKEUP, sdf.parse(timeToStart).getTime(), pi);
               m_registeredNotificationsData.add(plugInArguments);
               result = new PluginResult(Status.OK);
            }
         }
         else if (ACTION_CANCEL_ALL.equals(action))
         {
            cancelPendingNotifications();
            // Besides cancelling the alarms, this removes every notification the app is showing,
            // including those posted for pushes.
            NotificationManager mNotifyManager = (NotificationManager)this.ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyManager.cancelAll();
            result = new PluginResult(Status.OK);
         }
         else if (ACTION_CANCEL_PENDING_NOTIFICATIONS.equals(action))
         {
            cancelPendingNotifications();
            result = new PluginResult(Status.OK);
         }
         else if (ACTION_GET_NOTIFICATION.equals(action))
         {
            // Title and message are read from the activity's current intent, using the extras
            // LocalNotificationService puts on a notification's tap intent.
            Intent intent = activity.getIntent();

            if (intent != null)
            {
               String title = intent.getStringExtra(PARAM_TITLE);
               String message = intent.getStringExtra(PARAM_MESSAGE);
               JSONObject object = new JSONObject();

               try
               {
                  object.put(PARAM_TITLE, title);
                  object.put(PARAM_MESSAGE, message);
               }
               catch (JSONException e)
               {
                  e.printStackTrace();
               }

               result = new PluginResult(Status.OK, object);
            }
            else
            {
               result = new PluginResult(Status.NO_RESULT);
            }
         }
         else if (ACTION_GET_PENDING_FIRED_NOTIFICATIONS.equals(action))
         {
        	 // Returns a copy and leaves the list as it is, so repeated calls return the same
        	 // entries until clearPendingFiredNotifications.
        	 JSONArray pendingNotifications = new JSONArray();
        	 for (int i = 0; i < m_pendingFiredNotifications.size(); i++)
        	 {
        		 pendingNotifications.put(m_pendingFiredNotifications.get(i));
        	 }
        	 result = new PluginResult(Status.OK, pendingNotifications);
         }
         else if(ACTION_ADD_PENDING_FIRED_NOTIFICATION.equals(action))
         {
        	 Intent intent = activity.getIntent();  
        	 if (intent != null)
        	 {
        		 // Needs a non-null activity intent and at least one argument, and uses only the
        		 // first argument. The new entry is persisted only at the next onPause.
        		 if (plugInArguments.length() > 0)
        		 {
        			 String notificationAction = plugInArguments.getString(0);
        			 if (notificationAction != null)
        			 {
        				 m_pendingFiredNotifications.add(notificationAction);
        				 result = new PluginResult(Status.OK);
        			 }        			 
        		 }
        	 }
         }
         else if(ACTION_CLEAR_PENDING_FIRED_NOTIFICATIONS.equals(action))
         {
        	 m_pendingFiredNotifications.clear();
        	 result = new PluginResult(Status.OK);
         }
      }
      catch (JSONException e)
      {
          e.printStackTrace();
      }
      catch (ParseException e)
      {
          e.printStackTrace();
      }

      return result;
   }
   
   private void cancelPendingNotifications() throws JSONException
   {
	   // Each stored array rebuilds a PendingIntent with the same target, extras and hash-based
	   // request code used at registration, which is what AlarmManager.cancel matches.
	   for (int i = 0; i < m_registeredNotificationsData.size(); i++)
	   {
	       AlarmManager am = (AlarmManager)cordova.getActivity().getSystemService(Context.ALARM_SERVICE);
	       am.cancel(createPendingIntent(cordova.getActivity(), m_registeredNotificationsData.get(i)));
	   }
	   // If rebuilding an entry throws JSONException, the exception leaves before this line and
	   // the whole list is kept.
	   m_registeredNotificationsData.clear();
   }
}
