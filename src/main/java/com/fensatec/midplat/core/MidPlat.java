package com.fensatec.midplat.core;

import android.app.Activity;
import android.content.Context;

import com.fensatec.midplat.core.logger.ILogger;
import com.fensatec.midplat.core.logger.Logger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class MidPlat {
  private static ILogger logger = Logger.getLogger(MidPlat.class);

  /**
   * Holds whatever activity Unity last set; a static field, so null until one is set.
   */
  public static Activity getUnityActivity() {
    return UnityPlayer.currentActivity;
  }

  public static Context getApplicationContext() {
    // Throws NullPointerException while no Unity activity is current.
    return getUnityActivity().getApplicationContext();
  }

  /**
   * Reads the advertising id info from Google Play services on a thread of its own, since the
   * client refuses the main thread, and hands it to MidPlatCoreNative as JSON. A failure is logged
   * and leaves it unset.
   */
  public static void readAdvertisingIdInfo(final Context context) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
          JSONObject jo = new JSONObject();
          jo.put("id", info.getId());
          jo.put("isLimitAdTrackingEnabled", info.isLimitAdTrackingEnabled());
          // Written once, as the finished JSON string, so readers never see it half built.
          MidPlatCoreNative.advertisingIdInfo = jo.toString();
        } catch (Throwable t) {
          // Any failure, including the client's main-thread refusal, is only logged.
          logger.warn(t);
        }
      }
    }, "MidPlat-AdvertisingId").start();
  }
}
