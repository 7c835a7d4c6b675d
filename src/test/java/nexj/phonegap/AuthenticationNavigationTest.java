/*
 * Checks the activity's login and navigation behaviour under Robolectric. The plugins are driven
 * through the page's script bridge with exec from WrapperAndroidActivityTest, and the web view
 * client's callbacks are called directly. Each test launches a fresh activity. It then reads the
 * JSON answers of exec, the activity's fields, the URL the web view loaded last, and Robolectric
 * shadows of cookies, alarms and the process. The challenge helper plays a server's HTTP auth
 * request and reports how the client answered it.
 */
package nexj.phonegap;

import static nexj.phonegap.WrapperAndroidActivityTest.exec;
import static nexj.phonegap.WrapperAndroidActivityTest.lastUrl;
import static nexj.phonegap.WrapperAndroidActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Process;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebViewClient;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationNavigationTest
{
   /**
    * The start page's asset URL, which the tests expect the activity to load again after a login
    * failure or a load error.
    */
   static final String INDEX = "file:///android_asset/www/index.html";

   /** Keeps the first answer only, as the web view's own handler does. */
   static class AuthHandler extends HttpAuthHandler
   {
      /**
       * Stays null if the client neither proceeds nor cancels, so challenge then returns null.
       */
      String answer;

      @Override
      public void proceed(String login, String password)
      {
         // Login and password are joined with a slash. An answer of "/" therefore means the client
         // proceeded with two empty strings, which the second test expects before any credentials
         // are set.
         answer = (answer == null) ? login + "/" + password : answer;
      }

      @Override
      public void cancel()
      {
         // The literal "cancel" has no slash, so it cannot be mistaken for a login/password pair.
         answer = (answer == null) ? "cancel" : answer;
      }
   }

   /**
    * Plays an HTTP auth challenge by calling the client the activity installed on its web view. A
    * fresh handler is used each time, so each call reports only that challenge's answer.
    */
   static String challenge(WrapperAndroidActivity activity)
   {
      AuthHandler handler = new AuthHandler();

      shadowOf(activity.getAppView()).getWebViewClient().onReceivedHttpAuthRequest(activity.getAppView(), handler, "host", "realm");
      return handler.answer;
   }

   @Test
   public void credentialsAreSetKeptOnWrongCountAndRemoved() throws Exception
   {
      WrapperAndroidActivity activity = launch();

      activity.setSignout(true);
      assertEquals("OK", exec(activity, "AuthenticationPlugin", "set", "bob", "pw").getString("status"));
      assertFalse(activity.isSignout());
      assertEquals("ERROR", exec(activity, "AuthenticationPlugin", "set", "eve").getString("status"));
      assertEquals("bob/pw", challenge(activity));
      assertEquals("OK", exec(activity, "AuthenticationPlugin", "remove").getString("status"));
      assertNull(activity.credential);
   }

   @Test
   public void httpAuthAnswersOncePerPageThenReportsLoginError() throws Exception
   {
      WrapperAndroidActivity activity = launch();
      WebViewClient client = shadowOf(activity.getAppView()).getWebViewClient();

      // Walks one page's life. Before any credentials the client proceeds with empty values. After
      // onPageStarted and set it proceeds with bob/pw. Once the activity has moved to app.html,
      // the next challenge is cancelled, err.auth.login is stored and INDEX is loaded.
      assertEquals("/", challenge(activity));
      client.onPageStarted(activity.getAppView(), "http://host/app", null);
      exec(activity, "AuthenticationPlugin", "set", "bob", "pw");
      assertEquals("bob/pw", challenge(activity));
      activity.redirectToDeviceUrl("app.html");
      assertEquals("cancel", challenge(activity));
      assertEquals("err.auth.login", activity.errorInfo.errorKeyString);
      assertEquals(INDEX, lastUrl(activity));
   }

   @Test
   public void loadErrorsStoreTheirKeyAndReloadIndex()
   {
      WrapperAndroidActivity activity = launch();
      WebViewClient client = shadowOf(activity.getAppView()).getWebViewClient();
      int[] codes = {WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_TIMEOUT};
      // Connection and host lookup failures map to err.auth.serverNotAvailable, while a timeout
      // stores no key but still stores its code.
      String[] keys = {"err.auth.serverNotAvailable", "err.auth.serverNotAvailable", null};

      for (int i = 0; i < codes.length; i++)
      {
         // Each round first leaves the index page, so a fresh load of INDEX shows up in lastUrl
         // even after the first round has already loaded it.
         activity.redirectToDeviceUrl("app.html");
         client.onReceivedError(activity.getAppView(), codes[i], "failed", "http://host/app");
         assertEquals(keys[i], activity.errorInfo.errorKeyString);
         assertEquals(codes[i], activity.errorInfo.errorCode);
         assertEquals(INDEX, lastUrl(activity));
      }
   }

   @Test
   public void getErrorReportsStoredErrorOnceThenSignoutCode() throws Exception
   {
      WrapperAndroidActivity activity = launch();

      // setError needs three arguments: code, description and failing URL. getError hands back the
      // stored error once, and the next answer has no message. With the sign-out flag set,
      // getError reports code -10 instead.
      assertEquals("ERROR", exec(activity, "AuthenticationPlugin", "setError", 5, "down").getString("status"));
      assertEquals("OK", exec(activity, "AuthenticationPlugin", "setError", 5, "down", "http://host").getString("status"));

      JSONObject error = exec(activity, "AuthenticationPlugin", "getError").getJSONObject("message");

      assertEquals(5, error.getInt(ErrorInfo.PARAM_ERROR_CODE));
      assertEquals("down", error.getString(ErrorInfo.PARAM_ERROR_DESCRIPTION));
      assertEquals("http://host", error.getString(ErrorInfo.PARAM_FAILING_URL));
      assertFalse(exec(activity, "AuthenticationPlugin", "getError").has("message"));
      activity.setSignout(true);
      assertEquals(-10, exec(activity, "AuthenticationPlugin", "getError").getJSONObject("message").getInt(ErrorInfo.PARAM_ERROR_CODE));
   }

   @Test
   public void getGUIDAnswersAFreshUUID() throws Exception
   {
      WrapperAndroidActivity activity = launch();
      String guid = exec(activity, "AuthenticationPlugin", "getGUID").getJSONObject("message").getString("guid");

      // Round-tripping through UUID.fromString proves the value is in UUID's own lowercase dashed
      // form. The second call must give a different value.
      assertEquals(guid, UUID.fromString(guid).toString());
      assertNotEquals(guid, exec(activity, "AuthenticationPlugin", "getGUID").getJSONObject("message").getString("guid"));
   }

   @Test
   public void redirectToUrlLoadsAssetPage() throws Exception
   {
      WrapperAndroidActivity activity = launch();

      assertEquals("OK", exec(activity, "NavigationPlugin", "redirectToUrl", "next.html").getString("status"));
      assertEquals("file:///android_asset/www/next.html", lastUrl(activity));
      // Two arguments make redirectToUrl fail and leave the page where it was.
      assertEquals("ERROR", exec(activity, "NavigationPlugin", "redirectToUrl", "a.html", "b.html").getString("status"));
      assertEquals("file:///android_asset/www/next.html", lastUrl(activity));
   }

   @Test
   public void redirectToHomePageSignsOutAndRestarts() throws Exception
   {
      WrapperAndroidActivity activity = launch();
      // Sets a cookie so that clearing it can be seen.
      CookieManager.getInstance().setCookie("http://host", "session=1");

      assertEquals("OK", exec(activity, "NavigationPlugin", "redirectToHomePage").getString("status"));
      assertFalse(CookieManager.getInstance().hasCookies());
      // Signing out is expected to finish the activity, kill the process and schedule a restart
      // through AlarmManager.
      assertTrue(activity.isFinishing());
      assertTrue(ShadowProcess.wasKilled(Process.myPid()));

      ScheduledAlarm alarm = shadowOf((AlarmManager)activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
      // The restart must fire within a second of now. For example, an alarm set 1000 ms after the
      // call and read 30 ms later gives 970, inside (0, 1000].
      long delay = alarm.getTriggerAtMs() - System.currentTimeMillis();

      assertTrue(delay > 0 && delay <= 1000);
      assertTrue(shadowOf(alarm.operation).isActivity());
      // An activity launched afterwards reports the sign-out code -10 through getError.
      assertEquals(-10, exec(launch(), "AuthenticationPlugin", "getError").getJSONObject("message").getInt(ErrorInfo.PARAM_ERROR_CODE));
   }
}
