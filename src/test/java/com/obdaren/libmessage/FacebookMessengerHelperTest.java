/*
 * Robolectric tests of the Messenger share that Unity calls: the helper's immediate "true" or
 * "false", and the OnShareResult message Unity gets once MainActivity forwards the activity
 * result. A test either leaves Messenger absent, so the SDK starts FacebookActivity, or installs a
 * fake Messenger; results are fed back by hand.
 */
package com.obdaren.libmessage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.facebook.internal.NativeProtocol;
import com.solvonex.spinaspell.MainActivity;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class FacebookMessengerHelperTest {
  private MainActivity activity;

  /** Messenger's platform provider, as the SDK queries it for the protocol versions it speaks. */
  public static class MessengerVersions extends ContentProvider {
    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(new String[] {"version"});
      cursor.addRow(new Object[] {NativeProtocol.PROTOCOL_VERSION_20171115});
      return cursor;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  @Before
  public void startGame() throws Exception {
    // The init provider runs before the activity is built, as a declared provider does at app
    // start, so the SDK is set up before any share.
    Robolectric.setupContentProvider(FacebookInitProvider.class, "com.solvonex.spinaspell.FacebookInitProvider");
    // Clears the helper singleton so each test makes its own, since static fields outlive a
    // Robolectric test.
    Field instance = FacebookMessengerHelper.class.getDeclaredField("_instance");
    instance.setAccessible(true);
    instance.set(null, null);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  private String share() {
    return FacebookMessengerHelper.ShareToMessengerNormal("Spell of the day", "Beat my score",
        "https://example.com/preview.png", "Play", "https://example.com/play");
  }

  private String unityReceived() {
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
    // The newest message that UnityPlayer.UnitySendMessage logged under the Unity tag; with none
    // logged, get(-1) throws.
    return logs.get(logs.size() - 1).msg;
  }

  private void installMessenger() {
    ShadowBuild.setBrand("generic");
    // The SDK keeps the application of the run's first test: mark the one that it checks.
    FacebookSdk.getApplicationContext().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    // Messenger's platform activity, reachable through the PLATFORM_ACTIVITY action with the
    // default category, so the share intent resolves to it.
    ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
    ComponentName platform = new ComponentName("com.facebook.orca", "com.facebook.orca.Platform");
    packageManager.addActivityIfNotPresent(platform);
    IntentFilter filter = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    packageManager.addIntentFilterForActivity(platform, filter);
    // Messenger's provider, registered under its authority and backed by MessengerVersions, which
    // create binds to this ProviderInfo so the SDK's version query reaches it.
    ProviderInfo provider = new ProviderInfo();
    provider.authority = "com.facebook.orca.provider.PlatformProvider";
    provider.packageName = "com.facebook.orca";
    provider.name = MessengerVersions.class.getName();
    packageManager.addOrUpdateProvider(provider);
    Robolectric.buildContentProvider(MessengerVersions.class).create(provider);
  }

  private IntentForResult sentToMessenger() {
    IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
    // Checks the share went to Messenger's package rather than to the SDK's own error activity.
    assertEquals("com.facebook.orca", sent.intent.getPackage());
    return sent;
  }

  /** Messenger's answer to the share intent, as its platform activity sends it back. */
  private void messengerAnswers(IntentForResult share, String completionGesture) {
    Bundle results = new Bundle();
    results.putString(NativeProtocol.RESULT_ARGS_DIALOG_COMPLETION_GESTURE_KEY, completionGesture);
    // Built against the share intent so the result carries that call's protocol data;
    // receiveResult then goes through MainActivity.onActivityResult.
    Intent result = NativeProtocol.createProtocolResultIntent(share.intent, results, null);
    shadowOf(activity).receiveResult(share.intent, Activity.RESULT_OK, result);
  }

  @Test
  public void withoutMessengerTheShareFails() throws Exception {
    // False comes back at once when Messenger is missing, yet the SDK still starts
    // FacebookActivity for a result, with request code 1001.
    assertEquals("false", share());
    IntentForResult error = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(1001, error.requestCode);
    assertEquals(FacebookActivity.class.getName(), error.intent.getComponent().getClassName());

    // FacebookActivity's answer is built by hand from the error that the intent's own arguments
    // carry, and comes back cancelled.
    Intent result = NativeProtocol.createProtocolResultIntent(error.intent, null,
        NativeProtocol.getExceptionFromErrorData(NativeProtocol.getMethodArgumentsFromIntent(error.intent)));
    shadowOf(activity).receiveResult(error.intent, Activity.RESULT_CANCELED, result);
    assertEquals("_FacebookMessengerMessageReceiver.OnShareResult(false)", unityReceived());
  }

  @Test
  public void messengerSharesToThePageThatWasSet() {
    installMessenger();
    FacebookMessengerHelper.setFacebookMessengerPageId("4242");
    assertEquals("true", share());
    IntentForResult sent = sentToMessenger();
    // The page id set beforehand must reach Messenger as the PAGE method argument.
    assertEquals("4242", NativeProtocol.getMethodArgumentsFromIntent(sent.intent).getString("PAGE"));

    messengerAnswers(sent, "post");
    assertEquals("_FacebookMessengerMessageReceiver.OnShareResult(true)", unityReceived());
  }

  @Test
  public void cancelledInMessengerIsReportedAsFalse() {
    installMessenger();
    // True here only means the share was handed to Messenger; the cancel gesture then turns the
    // final result to false.
    assertEquals("true", share());
    messengerAnswers(sentToMessenger(), "cancel");
    assertEquals("_FacebookMessengerMessageReceiver.OnShareResult(false)", unityReceived());
  }
}
