/*
 * Stand-in for AndroidX Activity's ActivityResultCallback (served, but AndroidX Activity's
 * resources can't be linked by this machine's aapt): told a launched activity's result.
 */
package androidx.activity.result;

public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
