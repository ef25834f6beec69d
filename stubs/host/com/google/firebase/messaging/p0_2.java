// Stand-in for a Firebase Cloud Messaging type (Firebase is not served): an empty type, used only as
// the LiveData value type in app.livedata.RemoteMessageLiveData.
package com.google.firebase.messaging;

public class p0_2 {
}
