/*
 * Stand-in for Cordova 2.x's DroidGap, which no registry here serves: the activity that shows the
 * web view, creates the plugins that res/xml/config.xml names and runs the page's calls to them
 * through the script interface "_cordovaNative".
 */
package org.apache.cordova;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DroidGap extends Activity implements CordovaInterface
{
   public static String TAG = "DroidGap";

   protected WebView appView;

   private final Map<String, Plugin> m_pluginMap = new HashMap<String, Plugin>();

   public void init()
   {
      appView = new WebView(this);
      appView.getSettings().setJavaScriptEnabled(true);
      appView.setWebViewClient(new CordovaWebViewClient(this, appView));
      appView.addJavascriptInterface(this, "_cordovaNative");
      setContentView(appView);

      XmlResourceParser xml = getResources().getXml(getResources().getIdentifier("config", "xml", getPackageName()));

      try
      {
         for (int nEvent = xml.getEventType(); nEvent != XmlResourceParser.END_DOCUMENT; nEvent = xml.next())
         {
            if (nEvent == XmlResourceParser.START_TAG && "plugin".equals(xml.getName()))
            {
               Plugin plugin = (Plugin)Class.forName(xml.getAttributeValue(null, "value")).getDeclaredConstructor().newInstance();

               plugin.setContext(this);
               m_pluginMap.put(xml.getAttributeValue(null, "name"), plugin);
            }
         }
      }
      catch (Exception e)
      {
         throw new IllegalStateException("Cannot load the plugins of res/xml/config.xml", e);
      }
   }

   /**
    * Runs a plugin's action for the page; answers {"status": name, "message": value}.
    */
   @JavascriptInterface
   public String exec(String sService, String sAction, String sCallbackId, String sArgs) throws JSONException
   {
      Plugin plugin = m_pluginMap.get(sService);
      PluginResult result = (plugin == null) ? new PluginResult(PluginResult.Status.ERROR) :
         plugin.execute(sAction, new JSONArray(sArgs), sCallbackId);

      return new JSONObject().put("status", result.status.name()).put("message", result.message).toString();
   }

   public void loadUrl(final String sUrl)
   {
      if (appView == null)
      {
         init();
      }

      runOnUiThread(() -> appView.loadUrl(sUrl));
   }

   /**
    * Loads the url while the drawable set as "splashscreen" shows for nTime milliseconds.
    */
   public void loadUrl(String sUrl, int nTime)
   {
      loadUrl(sUrl);

      int nSplashId = getIntent().getIntExtra("splashscreen", 0);

      if (nSplashId != 0)
      {
         Dialog splash = new Dialog(this, android.R.style.Theme_NoTitleBar_Fullscreen);
         ImageView image = new ImageView(this);

         image.setImageResource(nSplashId);
         splash.setContentView(image);
         splash.show();
         new Handler().postDelayed(splash::dismiss, nTime);
      }
   }

   public void setIntegerProperty(String sName, int nValue)
   {
      getIntent().putExtra(sName, nValue);
   }

   public void setBooleanProperty(String sName, boolean bValue)
   {
      getIntent().putExtra(sName, bValue);
   }

   public Context getContext()
   {
      return this;
   }

   @Override
   public Activity getActivity()
   {
      return this;
   }

   /**
    * In this stub a failed load is only logged, whereas Cordova's DroidGap shows its error page or
    * an error dialog for it.
    */
   public void onReceivedError(int nErrorCode, String sDescription, String sFailingUrl)
   {
      Log.e(TAG, "Error " + nErrorCode + " loading " + sFailingUrl + ": " + sDescription);
   }

   @Override
   protected void onPause()
   {
      super.onPause();

      for (Plugin plugin : m_pluginMap.values())
      {
         plugin.onPause(true);
      }
   }

   @Override
   protected void onResume()
   {
      super.onResume();

      for (Plugin plugin : m_pluginMap.values())
      {
         plugin.onResume(true);
      }
   }
}
