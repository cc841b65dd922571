/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage, not the real library: the data payload only.
 */
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
