package nexj.phonegap;

import android.webkit.WebView;

import com.google.android.gcm.GCMRegistrar;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin class that registers the device for push messages and hands push events to the page.
 */
public class PushPlugin extends Plugin
{
   public static final String ACTION_REGISTER = "register";
   public static final String ACTION_UNREGISTER = "unregister";

   /**
    * The web view and the name of the script callback given by the last register call; push
    * events are dropped until a page has registered.
    */
   private static WebView s_webView;
   private static String s_sCallback;

   /**
    * @see org.apache.cordova.api.Plugin#execute(java.lang.String, org.json.JSONArray,
    *      java.lang.String)
    */
   @Override
   public PluginResult execute(String action, JSONArray data, String callbackId)
   {
      // Register and unregister assume the host is a WrapperAndroidActivity; any other host makes
      // this cast throw.
      WrapperAndroidActivity activity = (WrapperAndroidActivity)this.cordova;
      // Starts as ERROR, so an unknown action, a wrong argument count or a JSON error all answer
      // ERROR.
      PluginResult result = new PluginResult(PluginResult.Status.ERROR);

      try
      {
         if (ACTION_REGISTER.equals(action))
         {
            // Arguments are [senderID, name of the page's push callback].
            if (data.length() == 2)
            {
               // The statics are set before registering, so the registration event that comes back
               // later can find the page.
               s_webView = activity.getAppView();
               s_sCallback = data.getString(1);
               GCMRegistrar.register(activity, data.getString(0));
               result = new PluginResult(Status.OK);
            }
         }
         else if (ACTION_UNREGISTER.equals(action))
         {
            // Unregister takes no arguments; any argument answers ERROR and unregisters nothing.
            if (data.length() == 0)
            {
               // The web view and callback are kept, so the unregistered event still reaches the
               // page.
               GCMRegistrar.unregister(activity);
               result = new PluginResult(Status.OK);
            }
         }
      }
      catch (JSONException e)
      {
         e.printStackTrace();
      }

      return result;
   }

   /**
    * Calls the page's push callback with the given JSON, on the web view's thread.
    */
   public static void sendJavascript(JSONObject json)
   {
      final WebView webView = s_webView;

      if (webView != null)
      {
         // For example, callback onPush and {"event":"registered"} give
         // javascript:onPush({"event":"registered"}).
         final String sUrl = "javascript:" + s_sCallback + "(" + json + ")";

         webView.post(new Runnable()
         {
            public void run()
            {
               webView.loadUrl(sUrl);
            }
         });
      }
   }
}
