/*
 * Each replaced native method appends one string to the static calls list, an alert as its handle
 * then its button index. Tests compare that list with expected strings, and since nothing here
 * clears it, each test's setUp must.
 */
package butils;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Captures the native callbacks that the game's C++ side would receive. */
@Implements(BUtilsAndroid.class)
public class ShadowBUtilsAndroid {
    static final List<String> calls = new ArrayList<String>();

    @Implementation
    protected static void alertWindowCallback(int cb_handle, int button_index) {
        calls.add("alert " + cb_handle + " " + button_index);
    }

    @Implementation
    protected static void systemVideoEnd() {
        calls.add("videoEnd");
    }
}
