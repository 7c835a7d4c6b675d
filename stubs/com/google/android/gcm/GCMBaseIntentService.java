/*
 * Stand-in for the GCM client library's GCMBaseIntentService, which no registry here serves: the
 * service that turns the push service's intents (here sent by the GCMRegistrar stand-in, or a
 * message intent handed in as Android would) into the app's callbacks.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService
{
   protected GCMBaseIntentService(String sSenderId)
   {
      super("GCMIntentService-" + sSenderId);
   }

   @Override
   protected final void onHandleIntent(Intent intent)
   {
      // Other intents, such as the library's retries and deleted-message notices, are dropped
      // here.
      if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction()))
      {
         onMessage(this, intent);
      }
      else if (intent.hasExtra(GCMRegistrar.EXTRA_REGISTRATION_ID))
      {
         onRegistered(this, intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID));
      }
      else if (intent.hasExtra(GCMRegistrar.EXTRA_UNREGISTERED))
      {
         onUnregistered(this, intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED));
      }
      else if (intent.hasExtra(GCMRegistrar.EXTRA_ERROR))
      {
         onError(this, intent.getStringExtra(GCMRegistrar.EXTRA_ERROR));
      }
   }

   protected abstract void onRegistered(Context context, String sRegistrationId);

   protected abstract void onUnregistered(Context context, String sRegistrationId);

   protected abstract void onMessage(Context context, Intent intent);

   protected abstract void onError(Context context, String sErrorId);
}
