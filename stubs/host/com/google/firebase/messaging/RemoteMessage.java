// Stand-in for Firebase Cloud Messaging's RemoteMessage (Firebase is not served): an empty type, used only as
// the LiveData value type in app.livedata.RemoteMessageLiveData.
package com.google.firebase.messaging;

public class RemoteMessage {
}
