/*
 * Broadcast receiver, tied to one WrapperAndroidActivity, that passes fired local notifications to
 * the page. It runs window.plugins.localNotification.onMessageReceived in the activity's web view
 * with the payload as its only string argument.
 */
package nexj.phonegap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver
{
   WrapperAndroidActivity m_activity;
   public NotificationReceiver(WrapperAndroidActivity activity)
   {      m_activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent)
   {
      // Broadcasts without the notification marker are ignored.
      if (intent.getBooleanExtra(LocalNotificationService.NOTIFICATION_INTENT, false))
      {
         String sPayload = intent.getStringExtra(LocalNotificationPlugin.PARAM_PAYLOAD);
         if (sPayload == null)
         {
            // A missing payload is passed as an empty string, so the callback always gets a
            // string.
            m_activity.getAppView().loadUrl("javascript:(function(){window.plugins.localNotification.onMessageReceived('')})()");
         }
         else
         {
            // Pass the payload as an escaped string literal
            m_activity.getAppView().loadUrl("javascript:(function(){window.plugins.localNotification.onMessageReceived(" + JSONObject.quote(intent.getStringExtra(LocalNotificationPlugin.PARAM_PAYLOAD)) + ")})()");
         }
      }
   }
}
