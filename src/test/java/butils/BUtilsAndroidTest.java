/*
 * Robolectric tests of BUtilsAndroid's static entry points against a running game activity. They
 * cover background music on three numbered channels backed by shadowed MediaPlayers, and alert
 * dialogs whose buttons reach the native callback. They also cover the clipboard, the e-mail
 * chooser, and device, screen, folder and free-space queries. ShadowBUtilsAndroid turns the native
 * callbacks into strings in its static calls list, which setUp clears before each test.
 */
package butils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBUtilsAndroid.class)
public class BUtilsAndroidTest {
    /**
     * Gives each test a fresh directory for the music file and the folder listing, which JUnit
     * deletes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppActivity game;
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

    @Before
    public void setUp() {
        ShadowBUtilsAndroid.calls.clear();
        game = Robolectric.buildActivity(AppActivity.class).setup().get();
        // the host's media decoder: every source found plays for ten seconds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Records shadows in creation order, so players.get(0) is the first MediaPlayer any call
        // made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Test
    public void playsMusicFromAssetsAndFilesOnSeparateChannels() throws Exception {
        // An empty file is enough, because media info comes from the provider set in setUp, not
        // from the file's contents.
        String file = folder.newFile("theme.wav").getPath();
        BUtilsAndroid.playBackgroundMusic("assets/music/placeholder.wav", 50, false, 0);
        BUtilsAndroid.playBackgroundMusic(file, 100, false, 2);
        // Non-looping music makes one player per call: index 0 for channel 0 and index 1 for
        // channel 2.
        assertEquals(2, players.size());
        // Volume 50 out of 100 reaches the player as 0.5.
        assertEquals(0.5f, players.get(0).getLeftVolume(), 0);
        assertEquals(DataSource.toDataSource(file), players.get(1).getDataSource());
        assertTrue(BUtilsAndroid.isBackgroundMusicPlaying(0));
        // Channel 1 was never started, so it reports not playing.
        assertFalse(BUtilsAndroid.isBackgroundMusicPlaying(1));

        BUtilsAndroid.setPausedBackgroundMusic(true, 2);
        BUtilsAndroid.setBackgroundMusicVolume(20, 0);
        // A paused channel counts as not playing, and changing channel 0's volume does not touch
        // channel 2.
        assertFalse(BUtilsAndroid.isBackgroundMusicPlaying(2));
        assertEquals(0.2f, players.get(0).getLeftVolume(), 0);
        BUtilsAndroid.setPausedBackgroundMusic(false, 2);
        assertTrue(BUtilsAndroid.isBackgroundMusicPlaying(2));
        BUtilsAndroid.stopBackgroundMusic(0);
        assertFalse(BUtilsAndroid.isBackgroundMusicPlaying(0));
        // Stopping channel 0 leaves channel 2 playing.
        assertTrue(BUtilsAndroid.isBackgroundMusicPlaying(2));
    }

    @Test
    public void volumeReachesQueuedAndPausedPlayersAndStopOutlastsResume() {
        // Looping music makes at least two players for the channel: index 0 plays and index 1 is
        // queued.
        BUtilsAndroid.playBackgroundMusic("assets/music/placeholder.wav", 50, true, 1);
        assertEquals(0.5f, players.get(1).getLeftVolume(), 0); // the queued loop player
        BUtilsAndroid.setPausedBackgroundMusic(true, 1);
        BUtilsAndroid.setBackgroundMusicVolume(20, 1);
        BUtilsAndroid.setPausedBackgroundMusic(false, 1);
        // The volume set while paused must also reach the first player, so 20 becomes 0.2 on both
        // players of a looping channel.
        assertEquals(0.2f, players.get(0).getLeftVolume(), 0);
        BUtilsAndroid.setPausedBackgroundMusic(true, 1);
        // A stop issued while paused must hold, so the later unpause does not bring the music
        // back.
        BUtilsAndroid.stopBackgroundMusic(1);
        BUtilsAndroid.setPausedBackgroundMusic(false, 1);
        assertFalse(BUtilsAndroid.isBackgroundMusicPlaying(1));
    }

    @Test
    public void channelsOutsideTheThreeDoNothing() {
        // Channels 3 and -1 lie outside 0 to 2, so no MediaPlayer is created and the calls are
        // expected to return quietly rather than throw.
        BUtilsAndroid.playBackgroundMusic("assets/music/placeholder.wav", 100, true, 3);
        BUtilsAndroid.playBackgroundMusic("assets/music/placeholder.wav", 100, true, -1);
        assertTrue(players.isEmpty());
        assertFalse(BUtilsAndroid.isBackgroundMusicPlaying(3));
    }

    @Test
    public void alertDialogButtonsCallBackWithTheirIndexes() {
        // The last argument is the handle, which comes back to the native callback together with
        // the pressed button's index.
        BUtilsAndroid.showSystemAlertWindow("Title", "Message", "OK", "Cancel", "Later", 7);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the click posted before calls is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("alert 7 0"), ShadowBUtilsAndroid.calls);

        for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            BUtilsAndroid.showSystemAlertWindow("Title", "Message", "OK", "Cancel", "Later", 8);
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            ShadowLooper.idleMainLooper();
        }
        // Positive, negative and neutral map to indexes 0, 1 and 2, each reported with the handle
        // of its own dialog.
        assertEquals(Arrays.asList("alert 7 0", "alert 8 1", "alert 8 2"), ShadowBUtilsAndroid.calls);

        // A null third label leaves the neutral button hidden.
        BUtilsAndroid.showSystemAlertWindow("Title", "Message", "OK", "Cancel", null, 9);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).isShown());
    }

    @Test
    public void copiesToTheClipboardAndSendsEMailThroughAChooser() {
        // The text becomes the first item of the primary clip.
        BUtilsAndroid.copyToClipboard("code 42");
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The mail intent is wrapped in a chooser rather than started directly, so the test
        // unwraps it from EXTRA_INTENT.
        BUtilsAndroid.systemSendEMail("help@example.com", "Subject", "Body");
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The single address arrives as a one-element array, the type EXTRA_EMAIL takes.
        assertArrayEquals(new String[] {"help@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void describesTheDeviceScreenAndStorage() throws Exception {
        assertEquals(Build.MODEL, BUtilsAndroid.getDeviceName());
        assertEquals(Build.BRAND, BUtilsAndroid.getDeviceBrand());
        assertEquals(Build.VERSION.RELEASE, BUtilsAndroid.getDeviceOSNameVersion());
        assertEquals("35", BUtilsAndroid.getDeviceOSVersion());
        assertNotNull(BUtilsAndroid.getDeviceID());
        assertTrue(BUtilsAndroid.androidIsPhoneDevice());
        // The expected value is hypot(320, 470) / 160 = 568.6 / 160, about 3.55, with 0.01 of
        // slack.
        assertEquals(Math.hypot(320, 470) / 160, BUtilsAndroid.getDiagonalInInches(), 0.01);
        assertEquals(0, BUtilsAndroid.getSafeInsetTop() + BUtilsAndroid.getSafeInsetBottom()
                + BUtilsAndroid.getSafeInsetLeft() + BUtilsAndroid.getSafeInsetRight());

        // An assets/ prefix lists packaged assets by bare name, each followed by a newline.
        assertEquals("placeholder.wav\n", BUtilsAndroid.androidEnumFolder("assets/music/"));
        File dir = folder.newFolder("saves");
        new File(dir, "slot1").createNewFile();
        new File(dir, "old").mkdir();
        String list = BUtilsAndroid.androidEnumFolder(dir.getPath() + "/");
        // For a real directory, each entry comes back as a full path, with folders marked by a
        // trailing slash. Only containment is checked, so the order of entries does not matter.
        assertTrue(list, list.contains(dir + "/slot1\n") && list.contains(dir + "/old/\n"));
        // A path that names a file rather than a folder gives an empty string.
        assertEquals("", BUtilsAndroid.androidEnumFolder(dir + "/slot1"));

        // Registers the data directory as 100 blocks, 10 of them free and 10 available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 10, 10);
        // With 10 blocks available, one byte less than 10 blocks is enough and exactly 10 blocks
        // is not. So the requested size must be strictly below the available bytes.
        assertTrue(BUtilsAndroid.systemIsEnoughSpace(10 * ShadowStatFs.BLOCK_SIZE - 1));
        assertFalse(BUtilsAndroid.systemIsEnoughSpace(10 * ShadowStatFs.BLOCK_SIZE));
    }
}
