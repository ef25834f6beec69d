/*
 * Checks that values published through the two LiveData singletons reach observers registered
 * forever, in the order published, once the main looper has run its queued work.
 */
package app.livedata;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveDataTest {

    @Test
    public void publishedValuesReachObservers() {
        List<Object> seen = new ArrayList<>();
        StringLiveData.getInstance().observeForever(seen::add);
        RemoteMessageLiveData.getInstance().observeForever(seen::add);
        RemoteMessage message = new RemoteMessage();

        StringLiveData.getInstance().publish("hello");
        RemoteMessageLiveData.getInstance().publish(message);
        // The list is checked only after the main looper is idled, so any delivery posted to the
        // main thread has run by then.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("hello", message), seen);
    }
}
