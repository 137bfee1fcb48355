/*
 * Stand-in for the game's activity (Unity's player activity with Firebase Messaging). Like the
 * game's, it becomes UnityPlayer.currentActivity when it is created; the engine itself is not here.
 */
package com.google.firebase;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class MessagingUnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
