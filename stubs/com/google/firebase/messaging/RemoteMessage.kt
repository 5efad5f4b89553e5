/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: one push as delivered. The app does not
 * read the payload, so none is kept.
 */
package com.google.firebase.messaging

class RemoteMessage
