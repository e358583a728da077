package com.solvonex.spinaspell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.internal.FacebookInitProvider;
import com.facebook.internal.NativeProtocol;
import com.fensatec.midplat.core.MidPlatCoreNative;
import com.obdaren.libmessage.FacebookMessengerHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part: starts the game as Android would and calls each static job as Unity's C#
 * does through AndroidJavaClass. Run it with: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
  private static void print(String job, Object result) {
    System.out.println(job + " -> " + result);
  }

  @Test
  public void run() throws Exception {
    // Android creates the declared providers as the app starts; the Facebook SDK's initialises it.
    Robolectric.setupContentProvider(FacebookInitProvider.class, "com.solvonex.spinaspell.FacebookInitProvider");
    // Creating the activity makes it Unity's current one and starts the advertising id read that
    // later jobs need.
    Activity game = Robolectric.buildActivity(MainActivity.class).setup().get();

    print("getApplicationVersionName", MidPlatCoreNative.getApplicationVersionName());
    print("getApplicationVersionCode", MidPlatCoreNative.getApplicationVersionCode());
    print("readApplicationMetaData(com.fensatec.midplat.channel)",
        MidPlatCoreNative.readApplicationMetaData("com.fensatec.midplat.channel"));
    print("hasNavigationBar", MidPlatCoreNative.hasNavigationBar());
    print("getUptime", MidPlatCoreNative.getUptime());
    print("getAdjustId", MidPlatCoreNative.getAdjustId());
    // Waits up to 100 × 50 ms = 5 s for the background read; after that the empty value is
    // printed.
    for (int i = 0; i < 100 && MidPlatCoreNative.getAdvertisingIdInfo().isEmpty(); i++) {
      Thread.sleep(50);
    }
    print("getAdvertisingIdInfo", MidPlatCoreNative.getAdvertisingIdInfo());
    // Built on the first call and returned unchanged afterwards.
    print("getHardwareInfo", MidPlatCoreNative.getHardwareInfo());
    print("getCachedDeviceId", MidPlatCoreNative.getCachedDeviceId());
    // Stored, then read back to show the round trip.
    MidPlatCoreNative.setCachedDeviceId("example-device-id");
    print("setCachedDeviceId(example-device-id), getCachedDeviceId", MidPlatCoreNative.getCachedDeviceId());

    // Set before sharing, so the share names this page.
    FacebookMessengerHelper.setFacebookMessengerPageId("123456789");
    print("getFacebookMessengerPageId", FacebookMessengerHelper.getFacebookMessengerPageId());
    // Prints false here, since no Messenger is installed.
    print("ShareToMessengerNormal", FacebookMessengerHelper.ShareToMessengerNormal("Word of the day",
        "Can you spell it?", "https://example.com/preview.png", "Play", "https://example.com/play"));

    // With no Messenger here the SDK starts its FacebookActivity, which answers with the error that
    // the intent carries; the game hands that answer on.
    Intent started = shadowOf(game).getNextStartedActivity();
    // Carries the error back as RESULT_CANCELED, so the share's callbacks report failure.
    Intent answer = NativeProtocol.createProtocolResultIntent(started, null,
        NativeProtocol.getExceptionFromErrorData(NativeProtocol.getMethodArgumentsFromIntent(started)));
    shadowOf(game).receiveResult(started, Activity.RESULT_CANCELED, answer);
    // Every message sent to Unity, oldest first; the last is OnShareResult(false).
    for (ShadowLog.LogItem received : ShadowLog.getLogsForTag("Unity")) {
      print("Unity received", received.msg);
    }
  }
}
