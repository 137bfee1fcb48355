/*
 * Stand-in for the Unity engine's UnityPlayer, which the game supplies on a device. It holds the
 * game's current activity and, in place of delivering a message to a C# GameObject, prints it and
 * keeps it so that the example and the tests can read what the game was told.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    public static Activity currentActivity;

    /** Every message sent so far, as {gameObject, method, message}. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
        messages.add(new String[] {gameObject, method, message});
    }
}
