package app.livedata;

import androidx.lifecycle.LiveData;

import com.google.firebase.messaging.RemoteMessage;

/**
 * Shared LiveData for remote messages; all callers see the one instance from getInstance().
 */
public class RemoteMessageLiveData extends LiveData<RemoteMessage> {

    private static RemoteMessageLiveData instance;


    /**
     * The first call creates the instance; later calls return that same one.
     */
    public static RemoteMessageLiveData getInstance(){
        if(instance == null){
            instance = new RemoteMessageLiveData();
        }
        return instance;
    }

    /**
     * Posts the message to the observers on the main thread.
     */
    public void publish(RemoteMessage msg){
        postValue(msg);
    }
}
