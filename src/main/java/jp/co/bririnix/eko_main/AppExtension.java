/*
 * Unity player activity subclass whose static create and resume hooks take a context and do
 * nothing.
 */
package jp.co.bririnix.eko_main;

import android.content.Context;

import com.unity3d.player.UnityPlayerActivity;

public class AppExtension extends UnityPlayerActivity {

  public static void create(Context context) {
  }
   
  public static void resume(Context context) {
  }
}
