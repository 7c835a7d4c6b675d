/*
 * Stand-in for Cordova 2.x's PluginResult, which no registry here serves: a plugin's answer to
 * one script call.
 */
package org.apache.cordova.api;

public class PluginResult
{
   public enum Status
   {
      /**
       * Cordova defines more statuses than these three.
       */
      NO_RESULT, OK, ERROR
   }

   public final Status status;
   public final Object message;

   public PluginResult(Status status)
   {
      this(status, null);
   }

   public PluginResult(Status status, Object message)
   {
      this.status = status;
      this.message = message;
   }
}
