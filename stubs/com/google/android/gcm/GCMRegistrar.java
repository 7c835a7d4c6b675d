/*
 * Stand-in for the GCM client library's GCMRegistrar and Google's push service, which can't be had
 * here: it hands out registration ids itself and answers with the registration intents that the
 * push service would send to the app's GCM service, as the manifest's intent filter routes them.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar
{
   static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
   static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
   static final String EXTRA_REGISTRATION_ID = "registration_id";
   static final String EXTRA_UNREGISTERED = "unregistered";
   static final String EXTRA_ERROR = "error";

   private static final String PROPERTY_REG_ID = "regId";

   private GCMRegistrar()
   {
   }

   public static void register(Context context, String sSenderId)
   {
      String sRegId = sSenderId + ":" + UUID.randomUUID();

      // Stores the id at once; the library stores it only when the registration intent arrives.
      getPreferences(context).edit().putString(PROPERTY_REG_ID, sRegId).commit();
      send(context, EXTRA_REGISTRATION_ID, sRegId);
   }

   public static void unregister(Context context)
   {
      String sRegId = getPreferences(context).getString(PROPERTY_REG_ID, null);

      getPreferences(context).edit().remove(PROPERTY_REG_ID).commit();

      if (sRegId == null)
      {
         send(context, EXTRA_ERROR, "NOT_REGISTERED");
      }
      else
      {
         send(context, EXTRA_UNREGISTERED, sRegId);
      }
   }

   private static SharedPreferences getPreferences(Context context)
   {
      return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
   }

   private static void send(Context context, String sExtra, String sValue)
   {
      context.startService(new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName()).putExtra(sExtra, sValue));
   }
}
