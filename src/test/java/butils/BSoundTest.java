/*
 * Robolectric tests that drive BSound through BUtilsAndroid.androidCreateSound over a shadowed
 * AudioTrack. They cover a static clip through play, pause, stop, looping and release, and a
 * streamed sound whose bytes are captured by an audio data listener. They also cover the loop end
 * set for a looping mono clip, the release of a sound that was never written, and a streamed sound
 * played again after stop.
 */
package butils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class BSoundTest {
    /** Keeps the loop end and the count of released tracks, which the platform's AudioTrack does not show. */
    @Implements(AudioTrack.class)
    public static class ShadowLoopingAudioTrack extends ShadowAudioTrack {
        /**
         * Static so the test can read them without the shadow instance. They are never reset, so a
         * test compares released with a count it took earlier rather than with zero.
         */
        static int loopEnd, released;

        @Implementation
        protected int native_set_loop(int start, int end, int loopCount) {
            // Records only the end frame; the loop start and loop count are ignored.
            loopEnd = end;
            return AudioTrack.SUCCESS;
        }

        @Implementation
        protected void native_release() {
            released++;
        }
    }

    /**
     * Collects, in write order, every byte any AudioTrack writes. Writes lock on it because the
     * listener may run on a thread other than the test's.
     */
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    @Before
    public void setUp() {
        Robolectric.buildActivity(AppActivity.class).setup();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (written) {
                written.write(data, 0, data.length);
            }
        });
    }

    private static byte[] samples(int size) {
        // Fills with 0, 1, 2 and onward, wrapping every 256 bytes (byte 256 is 0 again). A lost,
        // repeated or reordered chunk therefore breaks assertArrayEquals.
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++)
            data[i] = (byte) i;
        return data;
    }

    @Test
    public void staticSoundPlaysPausesLoopsAndStops() {
        // The last argument is true in the static-sound tests and false in the streamed ones.
        BSound sound = BUtilsAndroid.androidCreateSound(22050, 1, 16, 4410, false, true);
        sound.writeSamples(samples(4410), 4410);
        sound.setVolume(0.5f, 0.5f);
        // Written samples alone do not start playback.
        assertFalse(sound.isPlaying());
        sound.play();
        assertTrue(sound.isPlaying());
        sound.pause();
        // Play after pause is expected to resume.
        sound.play();
        assertTrue(sound.isPlaying());
        sound.stop();
        assertFalse(sound.isPlaying());
        sound.play();
        assertTrue(sound.isPlaying());
        // Turning looping on while playing must not stop playback.
        sound.setIsLooped(true);
        assertTrue(sound.isPlaying());
        sound.release();
        assertFalse(sound.isPlaying());
        // After release, play is expected to do nothing rather than throw.
        sound.play();
        assertFalse(sound.isPlaying());
    }

    @Test
    public void streamedSoundWritesAllSamplesThenReleases() throws Exception {
        BSound sound = BUtilsAndroid.androidCreateSound(8000, 2, 8, 10000, false, false);
        // A streamed sound is started before any samples arrive and keeps playing while they are
        // written.
        sound.play();
        assertTrue(sound.isPlaying());
        byte[] data = samples(10000);
        sound.writeSamples(data, data.length);
        // Polls up to 2000 times 10 ms, about 20 seconds, for the sound to stop by itself once all
        // 10000 bytes are consumed. A sound that never stops fails the next assertion instead of
        // hanging.
        for (int i = 0; i < 2000 && sound.isPlaying(); i++)
            Thread.sleep(10);
        assertFalse(sound.isPlaying());
        // Byte-for-byte equality shows each sample reached the track exactly once and in order.
        assertArrayEquals(data, written.toByteArray());
    }

    @Test
    @Config(shadows = ShadowLoopingAudioTrack.class)
    public void monoClipLoopsWholeAndUnwrittenSoundIsReleased() {
        BSound sound = BUtilsAndroid.androidCreateSound(22050, 1, 16, 4410, true, true);
        sound.writeSamples(samples(4410), 4410);
        sound.play();
        // The expected end is the clip in frames: 4410 bytes at 16 bits (2 bytes) and one channel
        // give 4410 / 2 = 2205.
        assertEquals(2205, ShadowLoopingAudioTrack.loopEnd);
        // The counter is static and shared across tests, so the check is relative to this
        // snapshot.
        int released = ShadowLoopingAudioTrack.released;
        // A sound created and released without ever being written or played must still release its
        // track, adding exactly one.
        BUtilsAndroid.androidCreateSound(22050, 1, 16, 4410, false, true).release();
        assertEquals(released + 1, ShadowLoopingAudioTrack.released);
    }

    @Test
    public void stoppedStreamedSoundPlaysAgain() {
        BSound sound = BUtilsAndroid.androidCreateSound(8000, 2, 8, 10000, false, false);
        sound.play();
        // Stop followed by play on a streamed sound must start it again, not leave it dead.
        sound.stop();
        sound.play();
        assertTrue(sound.isPlaying());
    }
}
