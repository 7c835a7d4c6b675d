/*
 * Cordova plugin that lets the page send the hosting WrapperAndroidActivity to its home page or to
 * a given URL. An unknown action, a wrong argument count or a JSONException returns the initial
 * ERROR result.
 */
package nexj.phonegap;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Plugin class that controls navigation (manual redirection to external urls).
 */
public class NavigationPlugin extends Plugin
{
   public static final String ACTION_REDIRECTTOURL = "redirectToUrl";
   public static final String ACTION_REDIRECTTOHOMEPAGE = "redirectToHomePage";

   /**
    * @see org.apache.cordova.api.Plugin#execute(java.lang.String, org.json.JSONArray,
    *      java.lang.String)
    */
   @Override
   public PluginResult execute(String action, JSONArray data, String callbackId)
   {
      WrapperAndroidActivity activity = (WrapperAndroidActivity)this.cordova;
      PluginResult result = new PluginResult(PluginResult.Status.ERROR);

      try
      {
         if (ACTION_REDIRECTTOHOMEPAGE.equals(action))
         {
            activity.redirectToHomePage();
            result = new PluginResult(Status.OK);
         }
         else if (ACTION_REDIRECTTOURL.equals(action))
         {
            // redirectToUrl takes exactly one argument, the target URL, and passes it on
            // unchanged.
            if (data.length() == 1)
            {
               String url = data.getString(0);
               activity.redirectToDeviceUrl(url);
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
}
