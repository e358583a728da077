package com.solvonex.spinaspell;

import android.content.Intent;
import android.os.Bundle;

import com.fensatec.midplat.core.MidPlat;
import com.obdaren.libmessage.FacebookMessengerHelper;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's launcher activity: Unity's player, with the plug-ins set going and the activity
 * results handed on to the Messenger share's callbacks.
 */
public class MainActivity extends UnityPlayerActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs after super.onCreate, so Unity's activity is current; the id arrives later, from its
    // own thread.
    MidPlat.readAdvertisingIdInfo(getApplicationContext());
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Every result goes on, whatever its request code.
    FacebookMessengerHelper.instance().callbackManager.onActivityResult(requestCode, resultCode, data);
  }
}
