/*
 * Checks that isPinOk refuses 2580, 7777 and 3456, a repeated digit and an ascending run among
 * them, and accepts 2468.
 */
package fi.cyravan.alaudacore.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PINFilterTest {

    @Test
    public void refusesWeakPins() {
        assertFalse(PINFilter.isPinOk("2580"));
        assertFalse(PINFilter.isPinOk("7777"));
        assertFalse(PINFilter.isPinOk("3456"));
        assertTrue(PINFilter.isPinOk("2468"));
    }
}
