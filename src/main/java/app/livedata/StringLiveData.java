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
     * Hands the string to h.
     */
    public void publish(String msg) {
        h(msg);
    }
}
