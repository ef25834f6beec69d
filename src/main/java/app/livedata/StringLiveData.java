package app.livedata;

import androidx.lifecycle.LiveData;

/**
 * Shared LiveData for strings, reached only through getInstance().
 */
public class StringLiveData extends LiveData<String> {

    private static StringLiveData instance;

    /**
     * The first call creates the instance; later calls return that same one.
     */
    public static StringLiveData getInstance() {
        if (instance == null) {
            instance = new StringLiveData();
        }
        return instance;
    }

    /**
     * Posts the string to the observers on the main thread.
     */
    public void publish(String msg) {
        postValue(msg);
    }
}
