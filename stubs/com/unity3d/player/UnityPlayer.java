// Stand-in for Unity's player (the host engine, not rebuilt here): the current activity and the
// messages that the plug-in sends to Unity's objects, logged as Unity would receive them.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
  public static Activity currentActivity;

  /**
   * Only logs, unlike Unity, which delivers the message to the object.
   */
  public static void UnitySendMessage(String gameObject, String method, String message) {
    Log.i("Unity", gameObject + "." + method + "(" + message + ")");
  }
}
