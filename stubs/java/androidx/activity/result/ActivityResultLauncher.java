/*
 * Stand-in for AndroidX Activity's ActivityResultLauncher (served, but AndroidX Activity's
 * resources can't be linked by this machine's aapt): starts what its contract makes of the input
 * for a result (see AppCompatActivity.registerForActivityResult).
 */
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);
}
