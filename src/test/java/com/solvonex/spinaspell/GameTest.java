/*
 * Checks that the packaged manifest and resources are the game's, and that MainActivity is the
 * launcher and becomes Unity's current activity.
 */
package com.solvonex.spinaspell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.solvonex.spinaspell.resources.R;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void manifestAndResourcesAreTheGames() throws Exception {
    // GET_PERMISSIONS fills permissions and requestedPermissions; C2D_MESSAGE must be both the
    // first declared permission and among the requested ones.
    PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
    assertEquals(Manifest.permission.C2D_MESSAGE, info.permissions[0].name);
    assertTrue(Arrays.asList(info.requestedPermissions).contains(Manifest.permission.C2D_MESSAGE));
    // R comes from the resources package, not the app's own package.
    assertEquals("Game", app.getString(R.string.app_name));
    assertEquals("default", app.getString(R.string.default_notification_channel_id));
    assertNotNull(app.getDrawable(R.drawable.notification_icon));
  }

  @Test
  public void theLauncherActivityIsUnitysPlayer() {
    String launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName();
    assertEquals(MainActivity.class.getName(), launcher);
    // Setup runs UnityPlayerActivity.onCreate, and assertSame demands that currentActivity be the
    // very instance setup created.
    assertSame(Robolectric.buildActivity(MainActivity.class).setup().get(), UnityPlayer.currentActivity);
  }
}
