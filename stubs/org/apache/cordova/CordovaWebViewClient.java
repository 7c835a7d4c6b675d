/*
 * Stand-in for Cordova 2.x's CordovaWebViewClient, which no registry here serves: the web view's
 * client, which reports load errors to the hosting DroidGap.
 */
package org.apache.cordova;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.api.CordovaInterface;

public class CordovaWebViewClient extends WebViewClient
{
   protected final CordovaInterface cordova;

   public CordovaWebViewClient(CordovaInterface cordova, WebView view)
   {
      this.cordova = cordova;
   }

   @Override
   public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
   {
      ((DroidGap)cordova.getActivity()).onReceivedError(errorCode, description, failingUrl);
   }
}
