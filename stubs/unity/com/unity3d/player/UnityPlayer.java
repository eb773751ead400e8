// Stand-in for Unity's own UnityPlayer (the engine is not rebuilt): it only logs what the library sends to the game.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	/**
	 * Unity would deliver the message to the named object's method; this only logs it.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("UnityPlayer", gameObject + "." + method + " " + message);
	}
}
