/*
 * Stand-in for Firebase's Unity listener service, which hands each message on to the game. The
 * game side that it feeds is not here, so it keeps FirebaseMessagingService's own behaviour.
 */
package com.google.firebase.messaging.cpp;

import com.google.firebase.messaging.FirebaseMessagingService;

public class ListenerService extends FirebaseMessagingService {
}
