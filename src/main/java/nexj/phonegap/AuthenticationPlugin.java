/*
 * Cordova plugin that keeps login state on the hosting WrapperAndroidActivity. It stores or clears
 * the Credential, saves an error reported by the page and hands it back once, and generates random
 * GUIDs. Every action starts from an ERROR result. That result is returned unchanged when the
 * action is unknown, the argument count is wrong, or reading an argument throws JSONException.
 */
package nexj.phonegap;

import java.util.UUID;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin class to handle authentication.
 * 
 */
public class AuthenticationPlugin extends Plugin
{
   public static final String ACTION_SET = "set";
   public static final String ACTION_REMOVE = "remove";
   public static final String ACTION_GETGUID = "getGUID";
   public static final String ACTION_GETERROR = "getError";
   public static final String ACTION_SETERROR = "setError";

   /**
    * Synthetic code that getError reports when no error is stored but the activity is in the
    * signed-out state.
    */
   private final static int SIGNOUT_CODE = -10;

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
         if (ACTION_SET.equals(action))
         {
            // Expects exactly two arguments, login then password. Any other count leaves the ERROR
            // result and the stored credential untouched.
            if (data.length() == 2)
            {
               String login = data.getString(0);
               String password = data.getString(1);

               login = (login == null) ? "" : login;
               password = (password == null) ? "" : password;

               activity.credential = new Credential(login, password);
               // Storing new credentials also clears the sign-out flag, so a later getError no
               // longer reports SIGNOUT_CODE.
               activity.setSignout(false);

               result = new PluginResult(Status.OK);
            }
         }
         else if (ACTION_REMOVE.equals(action))
         {
            activity.credential = null;
            result = new PluginResult(Status.OK);
         }
         else if (ACTION_GETERROR.equals(action))
         {
            if (activity.errorInfo != null)
            {
               result = new PluginResult(Status.OK, activity.errorInfo.getInfo());
               // The stored error is consumed: the next getError falls through to the sign-out
               // check or to an empty OK.
               activity.errorInfo = null;
            }
            else
            {
               if (activity.isSignout())
               {
                  // Uses the four-argument constructor, so the key string is empty rather than the
                  // null left by errors saved through setError.
                  result = new PluginResult(Status.OK, new ErrorInfo(SIGNOUT_CODE, "", "", "").getInfo());
               }
               else
               {
                  result = new PluginResult(Status.OK);
               }
            }
         }
         else if (ACTION_SETERROR.equals(action))
         {
            // Expects the error code, description and failing URL in that order. The
            // three-argument constructor leaves errorKeyString null.
            if (data.length() == 3)
            {
               int errorCode = data.getInt(0);
               String errorDescription = data.getString(1);
               String failingUrl = data.getString(2);

               activity.errorInfo = new ErrorInfo(errorCode, errorDescription, failingUrl);
               result = new PluginResult(Status.OK);
            }
         }
         else if (ACTION_GETGUID.equals(action))
         {
            JSONObject object = new JSONObject();

            try
            {
               object.put("guid", UUID.randomUUID());
            }
            catch (JSONException e)
            {
               e.printStackTrace();
            }

            result = new PluginResult(Status.OK, object);
         }
      }
      catch (JSONException e)
      {
         e.printStackTrace();
      }

      return result;
   }
}
