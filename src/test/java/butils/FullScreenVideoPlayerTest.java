/*
 * Robolectric tests of the full-screen video activity, started the way the game starts it. play
 * calls BUtilsAndroid.systemVideoPlay and takes the Intent the game activity launched. It checks
 * that the Intent names FullScreenVideoPlayer and builds that activity from it. The tests time
 * subtitles against the main looper's clock and cover skipping, errors, a fresh start after a
 * paused video, and subtitles after pause and resume. In every ending the native side must hear of
 * the end exactly once, as one videoEnd in ShadowBUtilsAndroid.calls.
 */
package butils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.TextView;

import com.obvovel.murderisland.R;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBUtilsAndroid.class)
public class FullScreenVideoPlayerTest {
    private AppActivity game;

    @Before
    public void setUp() {
        ShadowBUtilsAndroid.calls.clear();
        game = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private ActivityController<FullScreenVideoPlayer> play(String path) {
        BUtilsAndroid.systemVideoPlay(path, "Skip", 0.9f, 0.1f);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(FullScreenVideoPlayer.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FullScreenVideoPlayer.class, intent).setup();
    }

    private ShadowVideoView video(FullScreenVideoPlayer player) {
        // The layout's videoView is a BlamVideoView, whose shadow exposes the URI and listeners
        // the player set on it.
        return shadowOf((BlamVideoView) player.findViewById(R.id.videoView));
    }

    @Test
    public void playsTheRawVideoWithSubtitlesUntilSkipped() {
        // Added before play, so the subtitle must travel in the Intent; it shows from 1.0 s to 2.5
        // s.
        BUtilsAndroid.systemVideoAddSubtitle("Hello", 1.0f, 2.5f);
        FullScreenVideoPlayer player = play("videos/placeholder_video.mp4").get();
        // A path under videos/ with an extension is expected to resolve to the raw resource of the
        // same base name.
        assertTrue(video(player).getVideoURIString().endsWith("/raw/" + R.raw.placeholder_video));
        TextView skip = player.findViewById(R.id.skipText);
        TextView subtitles = player.findViewById(R.id.subtitlesText);
        assertEquals("Skip", skip.getText().toString());

        // 999 ms stays just short of the 1.0 s start, and one more millisecond reaches it.
        ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
        assertEquals("", subtitles.getText().toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals("Hello", subtitles.getText().toString());
        // 1500 ms later the clock stands at 2.5 s, the subtitle's end, so the text is cleared.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals("", subtitles.getText().toString());

        // After the skip, the test also fires the completion listener itself and still expects one
        // videoEnd, not two.
        skip.performClick();
        video(player).getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
        assertEquals(Arrays.asList("videoEnd"), ShadowBUtilsAndroid.calls);
    }

    @Test
    public void anErrorEndsTheVideoWithOneCallback() {
        // A bare name, with no folder or extension, must play as well.
        FullScreenVideoPlayer player = play("placeholder_video").get();
        ShadowVideoView view = video(player);
        // When onError returns false, the test calls onCompletion itself, as for an unhandled
        // error. Either way, exactly one videoEnd is expected.
        if (!view.getOnErrorListener().onError(null, 1, 0))
            view.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
        assertEquals(Arrays.asList("videoEnd"), ShadowBUtilsAndroid.calls);
    }

    @Test
    public void aNewVideoStartsAtTheBeginningAfterAPausedOne() {
        ActivityController<FullScreenVideoPlayer> first = play("placeholder_video");
        // Preparing first gives the seek a player to act on.
        video(first.get()).getOnPreparedListener().onPrepared(new MediaPlayer());
        ((BlamVideoView) first.get().findViewById(R.id.videoView)).seekTo(5000);
        // Pausing at 5000 ms must not carry that position into the next player, which is expected
        // to begin at 0.
        first.pause();

        FullScreenVideoPlayer second = play("placeholder_video").get();
        assertEquals(0, ((BlamVideoView) second.findViewById(R.id.videoView)).getCurrentPosition());
    }

    @Test
    public void subtitlesAfterAResumeKeepTimeWithTheVideo() {
        BUtilsAndroid.systemVideoAddSubtitle("Now", 4.0f, 5.5f);
        BUtilsAndroid.systemVideoAddSubtitle("Later", 6.0f, 7.0f);
        ActivityController<FullScreenVideoPlayer> player = play("placeholder_video");
        TextView subtitles = player.get().findViewById(R.id.subtitlesText);
        video(player.get()).getOnPreparedListener().onPrepared(new MediaPlayer());
        // After 4000 ms the subtitle starting at 4.0 s is showing.
        ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);
        assertEquals("Now", subtitles.getText().toString());
        ((BlamVideoView) player.get().findViewById(R.id.videoView)).seekTo(5000);
        // After resume, subtitles must follow the video's position of 5.0 s, not the looper's 4.0
        // s. 500 ms later is 5.5 s, where Now ends; 500 ms more is 6.0 s, where Later starts.
        // Subtitles still on the looper clock would show Now at both checks.
        player.pause().resume();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("", subtitles.getText().toString());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("Later", subtitles.getText().toString());
    }
}
