/*
 * Stand-in for Cordova 2.x's Plugin, which no registry here serves: the base of the classes that
 * res/xml/config.xml names, run by DroidGap for the page's script calls.
 */
package org.apache.cordova.api;

import android.app.Activity;

import org.json.JSONArray;

/**
 * Cordova's also has webView and success/error helpers.
 */
public abstract class Plugin
{
   public CordovaInterface cordova;
   public Activity ctx;

   public void setContext(CordovaInterface ctx)
   {
      this.cordova = ctx;
      this.ctx = ctx.getActivity();
   }

   public void onPause(boolean multitasking)
   {
   }

   public void onResume(boolean multitasking)
   {
   }

   public abstract PluginResult execute(String action, JSONArray args, String callbackId);
}
