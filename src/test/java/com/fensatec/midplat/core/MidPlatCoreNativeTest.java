/*
 * Robolectric tests of MidPlatCoreNative's static device and app queries, driven through a
 * launched MainActivity. Each test starts from cleared static caches and a new activity, which
 * becomes UnityPlayer.currentActivity and starts the background advertising-id read that one test
 * waits for.
 */
package com.fensatec.midplat.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.provider.Settings;

import com.adjust.sdk.Adjust;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.solvonex.spinaspell.MainActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MidPlatCoreNativeTest {
  private MainActivity activity;

  @Before
  public void startGame() throws Exception {
    // Robolectric keeps static fields from test to test.
    for (String name : new String[] {"dbHelper", "adjustId", "advertisingIdInfo", "hardwareInfo"}) {
      // getDeclaredField reaches the field whatever its access, and set(null, null) writes a
      // static field; a renamed field fails every test here with NoSuchFieldException.
      Field field = MidPlatCoreNative.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, null);
    }
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @Test
  public void versionAndMetaDataComeFromTheManifest() {
    assertEquals("1.2", MidPlatCoreNative.getApplicationVersionName());
    assertEquals(12, MidPlatCoreNative.getApplicationVersionCode());
    assertEquals("default", MidPlatCoreNative.readApplicationMetaData("com.fensatec.midplat.channel"));
    assertNull(MidPlatCoreNative.readApplicationMetaData("no.such.key"));
    // With the package's meta-data bundle cleared, the lookup must answer null rather than throw.
    shadowOf(activity.getPackageManager())
        .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = null;
    assertNull(MidPlatCoreNative.readApplicationMetaData("com.fensatec.midplat.channel"));
  }

  @Test
  public void navigationBarIsTheRoomThatTheAppLacks() {
    assertFalse(MidPlatCoreNative.hasNavigationBar());
    android.view.Display display = activity.getWindowManager().getDefaultDisplay();
    // A real height 48 pixels above the usable height is expected to count as a navigation bar.
    shadowOf(display).setRealHeight(display.getHeight() + 48);
    assertTrue(MidPlatCoreNative.hasNavigationBar());
  }

  @Test
  public void uptimeFollowsTheClock() {
    long before = MidPlatCoreNative.getUptime();
    // Robolectric's clock only moves when told, so the 5-second advance must show up as exactly
    // 5000 milliseconds.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
    assertEquals(before + 5000, MidPlatCoreNative.getUptime());
  }

  @Test
  public void hardwareInfoIsBuiltOnce() throws Exception {
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    JSONObject info = new JSONObject(MidPlatCoreNative.getHardwareInfo());
    assertEquals("a1b2c3", info.getString("androidId"));
    assertEquals(Build.MODEL, info.getString("MODEL"));
    // The answer must ignore this second ANDROID_ID: the JSON is built on the first call and
    // returned as is afterwards, which is why startGame clears hardwareInfo.
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "d4");
    assertEquals(info.toString(), MidPlatCoreNative.getHardwareInfo());
  }

  @Test
  public void advertisingAndAdjustIdsComeFromTheirSdks() throws Exception {
    // Waits up to 100 × 50 ms = 5 s for the thread started in onCreate to store the advertising-id
    // JSON, stopping as soon as the string is non-empty.
    for (int i = 0; i < 100 && MidPlatCoreNative.getAdvertisingIdInfo().isEmpty(); i++) {
      Thread.sleep(50);
    }
    // Fetched on another thread because getAdvertisingIdInfo throws on the main looper, which the
    // test runs on; it returns one Info per process, so both reads agree.
    AdvertisingIdClient.Info expected = Executors.newSingleThreadExecutor()
        .submit(() -> AdvertisingIdClient.getAdvertisingIdInfo(activity)).get();
    JSONObject info = new JSONObject(MidPlatCoreNative.getAdvertisingIdInfo());
    assertEquals(expected.getId(), info.getString("id"));
    assertEquals(expected.isLimitAdTrackingEnabled(), info.getBoolean("isLimitAdTrackingEnabled"));
    assertEquals(Adjust.getAdid(), MidPlatCoreNative.getAdjustId());
    assertEquals(Adjust.getAdid(), MidPlatCoreNative.getAdjustId());
  }

  @Test
  public void cachedDeviceIdIsReadBack() {
    assertNull(MidPlatCoreNative.getCachedDeviceId());
    MidPlatCoreNative.setCachedDeviceId("device-1");
    assertEquals("device-1", MidPlatCoreNative.getCachedDeviceId());
  }

  @Test
  public void cachedDeviceIdSkipsARemovedVolume() {
    final Context app = activity.getApplicationContext();
    // The application context now reports a null second external cache dir, as Android does for an
    // unavailable volume; MidPlat.getApplicationContext reads through currentActivity, so this
    // list is what gets used.
    UnityPlayer.currentActivity = new Activity() {
      @Override
      public Context getApplicationContext() {
        return new ContextWrapper(app) {
          @Override
          public File[] getExternalCacheDirs() {
            return new File[] {app.getExternalCacheDir(), null};
          }
        };
      }
    };
    MidPlatCoreNative.setCachedDeviceId("device-1");
    assertEquals("device-1", MidPlatCoreNative.getCachedDeviceId());
  }

  @Test
  public void cachedDeviceIdIsWhatMostStoresHold() {
    MidPlatCoreNative.setCachedDeviceId("device-1");
    // Only the shared-preferences copy changes, and commit writes it before the read, yet the read
    // must still give device-1.
    activity.getSharedPreferences("MidPlat", Context.MODE_PRIVATE).edit()
        .putString("cachedDeviceId", "device-2").commit();
    assertEquals("device-1", MidPlatCoreNative.getCachedDeviceId());
  }
}
