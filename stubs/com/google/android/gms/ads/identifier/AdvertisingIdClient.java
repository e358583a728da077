// Stand-in for Google Play services' advertising id client (an ad service, not rebuilt here; the
// real one needs Play services signed by Google): one id per process, made at random as a
// device's would be, with ad tracking not limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

import java.util.UUID;

public class AdvertisingIdClient {
  private static final Info INFO = new Info(UUID.randomUUID().toString(), false);

  /**
   * Always succeeds off the main thread, unlike Play services, which can throw.
   */
  public static Info getAdvertisingIdInfo(Context context) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
    }
    return INFO;
  }

  public static final class Info {
    private final String id;
    private final boolean limitAdTrackingEnabled;

    Info(String id, boolean limitAdTrackingEnabled) {
      this.id = id;
      this.limitAdTrackingEnabled = limitAdTrackingEnabled;
    }

    public String getId() {
      return id;
    }

    public boolean isLimitAdTrackingEnabled() {
      return limitAdTrackingEnabled;
    }
  }
}
