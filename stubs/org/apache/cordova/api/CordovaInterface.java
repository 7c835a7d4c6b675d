/*
 * Stand-in for Cordova 2.x's CordovaInterface, which no registry here serves: what a plugin is
 * given of its host activity.
 */
package org.apache.cordova.api;

import android.app.Activity;

/**
 * Cordova's version declares more methods than getActivity.
 */
public interface CordovaInterface
{
   Activity getActivity();
}
