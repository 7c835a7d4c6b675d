/*
 * Service started by the alarms LocalNotificationPlugin schedules. For a start intent carrying the
 * notification marker, it shows the message as a toast. It then posts a status-bar notification
 * that reopens WrapperAndroidActivity with the title, message and payload as extras. Finally it
 * sends the same extras as a local broadcast so that an open page can react. A null intent, or one
 * without the marker, does nothing.
 */
package nexj.phonegap;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.util.Date;

public class LocalNotificationService extends Service
{
   public final static String NOTIFICATION_INTENT = "nexj.phonegap.NOTIFICATION";
   public final static String NOTIFICATION_ID = "NOTIFICATION_ID";

   @Override
   public void onCreate()
   {
   }

   @Override
   public IBinder onBind(Intent intent)
   {
       // The service is only started, never bound; returning null refuses binding.
       return null;
   }

   @Override
   public void onDestroy()
   {
       super.onDestroy();
   }

   @Override
   public boolean onUnbind(Intent intent)
   {
       return super.onUnbind(intent);
   }

   @Override 
   public void onStart(Intent intent, int startId)
   {        
	   if (null != intent)
	   {
		   super.onStart(intent, startId);
	   
	       boolean notification = intent.getBooleanExtra(NOTIFICATION_INTENT, false );
	    
	       if( notification )
	       {
	    	   String title = intent.getStringExtra(LocalNotificationPlugin.PARAM_TITLE);
	    	   String message = intent.getStringExtra(LocalNotificationPlugin.PARAM_MESSAGE);
	    	   String payload = intent.getStringExtra(LocalNotificationPlugin.PARAM_PAYLOAD);
	           Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            
	           NotificationManager mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

	           // The current time is mixed in so each firing gets its own ID and earlier
	           // notifications stay visible. Null fields are concatenated as the text "null".
	           int notificationId = (title + message + payload + (new Date()).getTime()).hashCode();
	           
	           Intent notificationIntent = new Intent(this, WrapperAndroidActivity.class);
	           notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	           notificationIntent.putExtra(LocalNotificationPlugin.PARAM_TITLE, title);
	           notificationIntent.putExtra(LocalNotificationPlugin.PARAM_MESSAGE, message);
	           notificationIntent.putExtra(LocalNotificationPlugin.PARAM_PAYLOAD, payload);
	           notificationIntent.putExtra(NOTIFICATION_INTENT, true);
	           notificationIntent.putExtra(NOTIFICATION_ID, notificationId);


	           Notification notif = null;
	           // Notification.Builder exists from Honeycomb on; older devices fall back to the
	           // constructor and raw flags.
	           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	           {
	        	   Notification.Builder notifBuilder = new Notification.Builder(getApplicationContext());
	       		   // Keep the notification after it's selected
	        	   notifBuilder.setAutoCancel(false);
	        	   notifBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
	        	   notifBuilder.setSmallIcon(ResourceGetter.getResourceId(getApplicationContext(), "notification", "drawable"));
	        	   notifBuilder.setTicker(message);
	        	   notifBuilder.setWhen(System.currentTimeMillis());
	        	   notifBuilder.setOngoing(false);
	        	   notif = notifBuilder.getNotification();
	           }
	           else
	           {
	      		 notif = new Notification(ResourceGetter.getResourceId(getApplicationContext(), "notification", "drawable"), message, System.currentTimeMillis());
		         // Once FLAG_ONGOING_EVENT is cleared below, the flags left are lights and
		         // insistent, so the sound repeats until the notification is cancelled or opened.
		         notif.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_INSISTENT;
		         // The notification is not ongoing
		         notif.flags &= ~Notification.FLAG_ONGOING_EVENT;
	           }
	           // The current time serves as request code, so each tap intent stays distinct and
	           // carries its own extras. The cast keeps only the low 32 bits of the milliseconds.
	           notif.setLatestEventInfo(getApplicationContext(), title, message, PendingIntent.getActivity(this, (int)System.currentTimeMillis(), notificationIntent, 0));
	           mNotificationManager.notify(notificationId, notif);
	           // An open page gets the payload at once through NotificationReceiver.
	           LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NOTIFICATION_INTENT).putExtras(notificationIntent));
		   }
	   }
   }
}
