/*
 * Hosts the bundled web app in a Cordova activity: it loads the local index page behind a splash
 * image, adds the bundled version to the user agent and starts each creation with no cookies or
 * cache. A custom web view client answers HTTP auth with the public credential once per page start
 * and turns a repeated challenge into an authentication error, which onReceivedError records in
 * errorInfo before reloading the index page. Notification intents, at launch through init or later
 * through onNewIntent, are cleared from the status bar and passed to JavaScript; a local payload
 * that arrives before the first resume is stored in m_sLocalNotification instead. Sign-out clears
 * stored logins, persists a flag in shared preferences and relaunches the app in a fresh process.
 */
package nexj.phonegap;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.DroidGap;
import org.json.JSONException;
import org.json.JSONObject;

public class WrapperAndroidActivity extends DroidGap
{
   public static final String BACKGROUND_INTENT = "nexj.phonegap.BACKGROUND_INTENT";
   public static final String FOREGROUND_INTENT = "nexj.phonegap.FOREGROUND_INTENT";

   protected static final String BASE_URL = "file:///android_asset/www/";
   protected static final String INDEX_HTML_URL = BASE_URL + "index.html";

   /**
    * Registered with the local broadcast manager in onCreate and unregistered in onDestroy, so
    * both calls use this same instance.
    */
   private NotificationReceiver m_receiver;
   /**
    * Set false in onCreate and true in the first onResume; nothing in this class sets it back, so
    * after the first resume local notifications always go straight to JavaScript.
    */
   private boolean m_bResumed;

   protected String m_sLocalNotification;

   /**
    * Read by the auth callback; when null, the challenge is answered with an empty user name and
    * password.
    */
   public Credential credential;
   public ErrorInfo errorInfo;

   /**
    * With a limit of 1, the first challenge after a page start is answered (0 < 1, count becomes
    * 1) and the next one fails the check (1 < 1), so it is reported as an authentication error.
    */
   private static final int MAX_ATTEMPT = 1;
   private int nLoginAttempt;

   public static final String PREFS_FILE_NAME = "preferences";

   public static final String SIGNOUT_FLAG_KEY = "signoutFlag";

   private String m_sWrapperVersion;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      int nSplashId;

      // The splash drawable is chosen once, from the orientation at creation time, and looked up
      // by name; getIdentifier returns 0 when no such resource exists.
      if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
      {
         nSplashId = ResourceGetter.getResourceId(this.getContext(),"splash_land","drawable");
      }
      else
      {
         nSplashId = ResourceGetter.getResourceId(this.getContext(),"splash","drawable");
      }

      // Set before loadUrl below so that the splash-screen load finds the resource id.
      super.setIntegerProperty("splashscreen",nSplashId);

      String       sVersion = "";
      InputStream  is;

      try
      {
         is = this.getAssets().open("www/version.txt");
         if (is != null)
         {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            // Only the first line of version.txt is kept; if the asset cannot be opened, the
            // exception is logged and the version stays empty.
            sVersion = br.readLine();
            br.close();
         }
      }
      catch (IOException e1)
      {
         e1.printStackTrace();
      }

      setBooleanProperty("loadInWebView", true);
      loadUrl(INDEX_HTML_URL,5000);

      WebSettings s = appView.getSettings();

      s.setSavePassword(false);
      // The web app can read the wrapper version from the user agent, e.g. version text "2.1" is
      // appended as the string literal directly followed by "2.1".
      s.setUserAgentString(s.getUserAgentString() + " NexJWrapper" + sVersion);
      CookieManager cm = CookieManager.getInstance();
      // Cookies and the cache are cleared on every creation, so each launch starts without a
      // server session.
      cm.removeAllCookie();
      cm.removeSessionCookie();
      appView.clearCache(true);
      m_receiver = new NotificationReceiver(this);
      LocalBroadcastManager.getInstance(this).registerReceiver(m_receiver, new IntentFilter("nexj.phonegap.NOTIFICATION"));
      m_bResumed = false;
   }

   @Override
   public void onDestroy() {
	   super.onDestroy();
	   LocalBroadcastManager.getInstance(this).unregisterReceiver(m_receiver);
   }

   @Override
   protected void onResume() {
	   super.onResume();
	   m_bResumed = true;
   }

   @Override
   public void init() {
      super.init();

      final WrapperAndroidActivity activity =  this;

      appView.setWebViewClient(new CordovaWebViewClient(this,appView) {
         @Override
         public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // The post-increment compares the old count, so exactly one answer is sent per page
            // start; onPageStarted resets the count.
            if (nLoginAttempt++ < MAX_ATTEMPT)
            {
               if(activity.credential != null)
               {
                  handler.proceed(activity.credential.login, activity.credential.password);
               }
               else
               {
                  handler.proceed("", "");
               }

               super.onReceivedHttpAuthRequest(view,handler,host,realm);
            }
            else // too many attempts: report an authentication error
            {
               // The activity's override maps ERROR_AUTHENTICATION to the key "err.auth.login";
               // the handler is cancelled so the challenge is not left pending.
               onReceivedError(view,ERROR_AUTHENTICATION,"Auth error",host);
               handler.cancel();
            }
         }

         @Override
         public void onPageStarted(WebView view, String url, Bitmap favicon) {
            nLoginAttempt = 0;
            super.onPageStarted(view, url, favicon);
         }
      });

      appView.getSettings().setNavDump(false);
      Intent intent = this.getIntent();

      // Covers launches from a notification; later notification taps arrive through onNewIntent
      // instead.
      if ((intent != null) && (isLocalNotificationIntent(intent) || isPushNotificationIntent(intent)))
      {
         this.handleNotification(intent);
      }
   }

   private boolean isLocalNotificationIntent(Intent intent)
   {
      return intent.hasExtra("nexj.phonegap.NOTIFICATION");
   }

   private boolean isPushNotificationIntent(Intent intent)
   {
      return intent.hasExtra("nexj.phonegap.push.NOTIFICATION");
   }

   @Override
   public void onReceivedError(int errorCode, String description, String failingUrl) {
      String sKey;

      // Maps WebView error codes to message keys: ERROR_CONNECT or ERROR_HOST_LOOKUP give
      // "err.auth.serverNotAvailable", ERROR_AUTHENTICATION gives "err.auth.login", and any other
      // code, such as a timeout, leaves the key null.
      switch (errorCode)
      {
      case WebViewClient.ERROR_CONNECT:
      case WebViewClient.ERROR_HOST_LOOKUP:
         sKey = "err.auth.serverNotAvailable";
         break;

      case WebViewClient.ERROR_AUTHENTICATION:
         sKey = "err.auth.login";
         break;

      default:
         sKey = null;
         break;
      }

      appView.clearView();
      // The error is kept in the public errorInfo field before the local index page is reloaded in
      // place of the failed page.
      errorInfo = new ErrorInfo(errorCode,sKey,description,failingUrl);
      loadUrl(INDEX_HTML_URL);
   }

   public void redirectToHomePage()
   {
	  Context context = appView.getContext();
	  WebViewDatabase wvd = WebViewDatabase.getInstance(context);
	  // Stored HTTP-auth and form passwords and all cookies are removed so the relaunched app must
	  // log in again.
	  wvd.clearHttpAuthUsernamePassword();
	  wvd.clearUsernamePassword(); //resets the cached password for web apps
	  CookieManager cm = CookieManager.getInstance();
	  cm.removeAllCookie();
	  cm.removeSessionCookie();

      // The flag is committed before the process is killed so it survives into the relaunch; the
      // alarm is likewise scheduled before the kill so it can start the new process.
      setSignout(true);
      restartApp();
      finish();
      Process.killProcess(Process.myPid());
   }

   public void setSignout(boolean flag)
   {
      SharedPreferences settings = getSharedPreferences(WrapperAndroidActivity.PREFS_FILE_NAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();

      editor.putBoolean(WrapperAndroidActivity.SIGNOUT_FLAG_KEY, flag);
      // commit writes synchronously, so the flag is on disk when this returns.
      editor.commit();
   }

   public boolean isSignout()
   {
      SharedPreferences settings = getSharedPreferences(WrapperAndroidActivity.PREFS_FILE_NAME, Context.MODE_PRIVATE);

      // Defaults to false when the flag has never been written.
      return settings.getBoolean(WrapperAndroidActivity.SIGNOUT_FLAG_KEY, false);
   }

   public void restartApp()
   {
      // Replays a copy of the launching intent, which keeps its original flags, so the relaunch
      // looks like the first start.
      PendingIntent myIntent = PendingIntent.getActivity(getBaseContext(), 0, new Intent(getIntent()), 0);
      AlarmManager alarmManager = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);

      // RTC uses wall-clock time, so the relaunch fires about 1000 ms after scheduling.
      alarmManager.set(AlarmManager.RTC, new Date().getTime() + 1000, myIntent);
   }

   public void redirectToDeviceUrl(String url)
   {
      String deviceUrl = String.format("%s%s", BASE_URL, url);
      loadUrl(deviceUrl);
   }

   public boolean isOnline()
   {
      ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo netInfo = cm.getActiveNetworkInfo();

      // getActiveNetworkInfo returns null when no network is active, which counts as offline.
      return netInfo != null && netInfo.isConnected();
   }

   private void handleNotification(Intent intent)
   {
      // When offline, the notification is not handled at all and only the dialog is shown. When an
      // intent carries both extras, only the local one is handled.
      if (isOnline())
      {
         if (!handleLocalNotification(intent))
         {
            this.handlePushNotification(intent);
         }
      }
      else
      {
         displayNoConnectivityMessage();
      }
   }

   @Override
   protected void onNewIntent(Intent intent)
   {
      super.onNewIntent(intent);

      if (isLocalNotificationIntent(intent) || isPushNotificationIntent(intent))
      {
         handleNotification(intent);
      }
      else
      {
         // Any other new intent, such as a plain relaunch, asks the web app to reactivate.
         loadActivateUrl();
      }
   }

   private boolean handleLocalNotification(Intent intent)
   {
      boolean bLocal = false;

      if (isLocalNotificationIntent(intent))
      {
         String sPayload = intent.getStringExtra("payload");
         NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
         // The id defaults to 0 when the extra is missing, and that id is cancelled.
         int nNotificationId = intent.getIntExtra("NOTIFICATION_ID", 0);

         mNotificationManager.cancel(nNotificationId);

         if (m_bResumed)
         {
            if (sPayload == null)
            {
               appView.loadUrl("javascript:(function(){window.plugins.localNotification.onMessageReceived('')})()");
            }
            else
            {
               // JSONObject.quote escapes the payload into a quoted JavaScript string literal; a
               // null payload is sent as an empty string.
               appView.loadUrl("javascript:(function(){window.plugins.localNotification.onMessageReceived(" + JSONObject.quote(sPayload) + ")})()");
            }
         }
         else
         {
            m_sLocalNotification = sPayload;
         }

         bLocal = true;
      }

      return bLocal;
   }

   private boolean handlePushNotification(Intent intent)
   {
      boolean bPush = false;

      if (isPushNotificationIntent(intent))
      {
         int nNotificationId = intent.getIntExtra("NOTIFICATION_ID", 0);
         NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

         mNotificationManager.cancel(nNotificationId);

         try
         {
            JSONObject json;
            // org.json's put removes the key when the value is null, so a missing message,
            // objectID or eventType extra leaves that key out of the event.
            json = new JSONObject().put("event", "message");
            json.put("message", intent.getStringExtra("message"));
            json.put("oid", intent.getStringExtra("objectID"));
            json.put("type", intent.getStringExtra("eventType"));
            json.put("applicationLaunchNotification", "0");
            json.put("applicationStateActive", "0");

            Bundle extras = intent.getExtras();

            // A missing extras bundle is only logged; the event is still sent.
            if (extras == null)
            {
               Log.e(TAG + ":handlePushNotification", "null extras");
            }

            PushPlugin.sendJavascript(json);
         }
         catch (JSONException e)
         {
            Log.e(TAG + ":handlePushNotification", "JSON exception");
         }

         bPush = true;
      }

      return bPush;
   }

   public void displayNoConnectivityMessage()
   {
	  AlertDialog.Builder builder = new AlertDialog.Builder(this);

      // Both the message and the button text are resource ids resolved by name; the dialog cannot
      // be dismissed with Back.
      builder
         .setMessage(ResourceGetter.getResourceId(this.getContext(), "no_connectivity_alert", "string"))
         .setCancelable(false)
         .setPositiveButton(ResourceGetter.getResourceId(this.getContext(), "ok", "string"),
            new DialogInterface.OnClickListener()
            {
               // The empty handler leaves it to the dialog's default behaviour to close it when
               // the button is pressed.
               public void onClick(DialogInterface dialog, int id)
               {}
            }
         );

      AlertDialog alertDialog = builder.create();

      alertDialog.show();
   }

   public void loadActivateUrl()
   {
      // Runs the web app's activate function only when the global g is truthy.
      appView.loadUrl("javascript:(function(){if(g){g.activate()}})()");
   }

   public WebView getAppView()
   {
      return appView;
   }

   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event)
   {
      // On API 15 (ICE_CREAM_SANDWICH_MR1) and lower, Back is passed to the web view; onKeyDown
      // uses the same test so both halves of a key press go to the same handler.
      return (keyCode == KeyEvent.KEYCODE_BACK && Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) ? appView.onKeyUp(keyCode, event) : super.onKeyUp(keyCode, event);
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
	  return (keyCode == KeyEvent.KEYCODE_BACK && Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) ? appView.onKeyDown(keyCode, event) : super.onKeyDown(keyCode, event);
   }

   public String getWrapperVersion() {
      return m_sWrapperVersion;
   }

   public void setWrapperVersion(String sWrapperVersion) {
      this.m_sWrapperVersion = sWrapperVersion;
   }
}
