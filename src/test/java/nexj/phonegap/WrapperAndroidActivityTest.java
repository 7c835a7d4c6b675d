/*
 * Starts WrapperAndroidActivity under Robolectric and holds the helpers the other tests import.
 * launch builds a fully set-up activity, and exec calls a plugin through the DroidGap script
 * interface as the page would, then parses the JSON answer. lastUrl reads what the web view loaded
 * last. The one test checks the start page, the user agent suffix, the splash drawable for each
 * orientation, and that four plugins answer.
 */
package nexj.phonegap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WrapperAndroidActivityTest
{
   static WrapperAndroidActivity launch()
   {
      return Robolectric.buildActivity(WrapperAndroidActivity.class).setup().get();
   }

   static JSONObject exec(WrapperAndroidActivity activity, String service, String action, Object... args) throws Exception
   {
      // The callback id "cb" is fixed because the answer comes back from this call. The arguments
      // become the JSON array text the page would send.
      String answer = ((org.apache.cordova.DroidGap)shadowOf(activity.getAppView()).getJavascriptInterface("_cordovaNative"))
         .exec(service, action, "cb", new org.json.JSONArray(args).toString());
      return new JSONObject(answer);
   }

   static String lastUrl(WrapperAndroidActivity activity)
   {
      return shadowOf(activity.getAppView()).getLastLoadedUrl();
   }

   @Test
   public void startLoadsIndexWithVersionedAgentSplashAndPlugins() throws Exception
   {
      WrapperAndroidActivity activity = launch();

      System.out.println("Started " + activity.getComponentName().flattenToShortString() + ": " + lastUrl(activity));
      assertEquals("file:///android_asset/www/index.html", lastUrl(activity));
      assertTrue(activity.getAppView().getSettings().getUserAgentString().endsWith(" NexJWrapper1.0"));
      assertEquals(R.drawable.splash, activity.getIntent().getIntExtra("splashscreen", 0));
      assertEquals("OK", exec(activity, "AuthenticationPlugin", "getGUID").getString("status"));
      assertEquals("OK", exec(activity, "NavigationPlugin", "redirectToUrl", "a.html").getString("status"));
      assertEquals("OK", exec(activity, "LocalNotificationPlugin", "getPendingFiredNotifications").getString("status"));
      // An unknown action reaches PushPlugin, which answers ERROR.
      assertEquals("ERROR", exec(activity, "PushPlugin", "unknown").getString("status"));

      // "+land" switches to landscape, so a new launch picks splash_land.
      RuntimeEnvironment.setQualifiers("+land");
      assertEquals(R.drawable.splash_land, launch().getIntent().getIntExtra("splashscreen", 0));
   }
}
