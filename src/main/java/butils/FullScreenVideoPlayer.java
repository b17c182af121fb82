/*
 * Plays a video bundled as a raw resource full screen, with an optional skip label and timed
 * subtitles, and reports the end at most once through BUtilsAndroid.systemVideoEnd. onCreate reads
 * the file name, skip text and subtitles from the intent extras and posts subtitle show and hide
 * tasks on the subtitle view. onResume then calls resumeVideo and playVideo to set the URI, and
 * onPrepared sets the volume and starts playback. onPause saves the position in a static field and
 * stops playback, so the next resume restarts from there and reschedules the subtitles relative to
 * it. Skip clicks, completion and errors all go through finish, whose guarded sendCallback sends
 * the end callback.
 */
package butils;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.beldelor.butils.R;

import java.util.ArrayList;
import java.util.List;

public class FullScreenVideoPlayer extends Activity implements MediaPlayer.OnCompletionListener, View.OnClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    private static final String TAG = "FullScreenVideoPlayer";
    /**
     * Set in onCreate only after the game context check passes, and returned by getInstance, so it
     * holds the most recently created player.
     */
    private static FullScreenVideoPlayer mInstance;
    private BlamVideoView mVideoView;
    private static int mStopPosition;
    /**
     * Percent from 0 to 100; onPrepared divides it by 100, so 50 becomes a player volume of 0.5f.
     */
    private static int mVolume = 100;
    private String mFileName = "";
    private String mSkipText;
    private TextView mSkip;
    private static Bundle mExtras;
    private ArrayList<VideoSubtitle> mSubtitles = null;
    /**
     * Starts true so that the first onResume, which follows onCreate, passes the check in
     * resumeVideo and starts playback.
     */
    private boolean mOnPauseCalled = true;
    /**
     * Once true, sendCallback does nothing and pauseVideo no longer saves the position.
     */
    private boolean mIsCallbackCalled = false;
    private boolean mVideoIsPlaying;
    private List<ShowSubtitleTask> mShowSubtitleTasks;
    private List<HideSubtitleTask> mHideSubtitleTasks;
    private TextView mSubtitleBox;
    /**
     * HONEYCOMB is API level 11, so this holds on API 10 and below.
     */
    private boolean isGingerBreadOrLower = (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB);

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Without a game context, the app's launch intent is started with FLAG_ACTIVITY_CLEAR_TOP;
        // the finish override still sends the end callback.
        if (BUtilsAndroid.getGameContext() == null) {
            Log.e(TAG, "Extras is null. Finishing");
            Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }
        mInstance = this;
        // A fresh start plays from 0, while a recreation with saved state keeps the static
        // position.
        if (bundle == null)
            mStopPosition = 0;

        mExtras = this.getIntent().getExtras();

        if (mExtras != null) {
            mFileName = mExtras.getString("videoName");
            mSkipText = mExtras.getString("skipText");
            mSubtitles = mExtras.getParcelableArrayList("subtitles");
        }
        // mFileName is set only from the extras, so reaching playVideo means mExtras is non-null.
        if (mFileName == null || mFileName.equals("")) {
            finish();
            return;
        }
        setContentView(R.layout.full_screen_video_layout);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        if (mSkipText != null && !mSkipText.equals("")) {
            mSkip = findViewById(R.id.skipText);
            mSkip.setText(mSkipText);
            mSkip.setOnClickListener(this);

            if (isGingerBreadOrLower) {
                if (metrics.heightPixels == 600) {//larger text on old devices with 600px screen height
                    mSkip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                }
            }
        }

        mVideoIsPlaying = true;
        mVideoView = findViewById(R.id.videoView);
        mVideoView.setIsFullVideo(true);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setFocusable(true);
        mVideoView.setFocusableInTouchMode(true);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnErrorListener(this);

        if (mSubtitles != null && !mSubtitles.isEmpty()) {
            mShowSubtitleTasks = new ArrayList<ShowSubtitleTask>();
            mHideSubtitleTasks = new ArrayList<HideSubtitleTask>();
            mSubtitleBox = findViewById(R.id.subtitlesText);

            if (isGingerBreadOrLower) {
                if (metrics.heightPixels == 600) {//larger text on old devices with 600px screen height
                    mSubtitleBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                }
            }

            // Times are in seconds and delays in milliseconds: a subtitle from 2.5 to 4.0 shows
            // after 2500 ms and clears after 4000 ms.
            for (int i = 0; i < mSubtitles.size(); i++) {
                mShowSubtitleTasks.add(new ShowSubtitleTask(i));
                mHideSubtitleTasks.add(new HideSubtitleTask());
                mSubtitleBox.postDelayed(mShowSubtitleTasks.get(i), (int) (mSubtitles.get(i).mStartTime * 1000));
                mSubtitleBox.postDelayed(mHideSubtitleTasks.get(i), (int) (mSubtitles.get(i).mEndTime * 1000));
            }
        }
    }

    /**
     * Reduces the name to a bare raw resource name and builds an android.resource URI from its
     * numeric id. For example, "videos/intro.mp4" becomes "intro".
     */
    private void playVideo() {
        try {
            int slash = mFileName.lastIndexOf("/");

            if (slash != -1) {
                mFileName = mFileName.substring(slash + 1, mFileName.length());
            }

            slash = mFileName.lastIndexOf("");

            if (slash != -1) {
                mFileName = mFileName.substring(0, slash);
            }

            Log.d(TAG, "Try to play video: " + mFileName);

            if (mFileName.endsWith(".mp4")) {//raw resources are looked up without the extension
                slash = mFileName.lastIndexOf(".");
                mFileName = mFileName.substring(0, slash);
            }

            int id = getResources().getIdentifier(mFileName, "raw", getPackageName());

            Uri data = Uri.parse("android.resource://" + getPackageName() + "/raw/" + id);
            Log.e(TAG, "error: android.resource://" + getPackageName() + "/raw/" + id);

            mVideoView.setVideoURI(data);
            // Resumes where pauseVideo stopped; this is 0 on a fresh start, so no seek is made
            // then.
            if (mStopPosition > 0)
                mVideoView.seekTo(mStopPosition);

            // Read here but applied only in onPrepared; it defaults to 100 when the extra is
            // absent.
            mVolume = mExtras.getInt("volume", 100);
        } catch (Exception ex) {
            // Any failure while building or setting the URI is logged and playback is stopped,
            // rather than the activity closing.
            Log.e(TAG, "error: " + ex.getMessage(), ex);
            if (mVideoView != null) {
                mVideoView.stopPlayback();
            }
        }
    }

    private void pauseVideo() {
        mOnPauseCalled = true;
        // The position is saved only while the video is actually playing and the callback has not
        // fired. A pause after finishing therefore leaves the old position unchanged.
        if (mVideoView != null && mVideoView.isPlaying() && !mIsCallbackCalled) {
            // The position is static, so it outlives this instance when the activity is recreated;
            // a new video resets it in onCreate.
            mStopPosition = mVideoView.getCurrentPosition();
            mVideoView.stopPlayback();
        }
    }

    public void resumeVideo() {
        // mOnPauseCalled makes this run once per pause. mVideoView being null after onDestroy also
        // prevents it.
        if (mVideoView != null && mOnPauseCalled) {
            mOnPauseCalled = false;
            playVideo();
            if (mSubtitles != null && !mSubtitles.isEmpty()) {
                for (int i = 0; i < mSubtitles.size(); i++) {
                    // Tasks posted by onCreate or an earlier resume are removed first, so that no
                    // subtitle is shown or hidden twice.
                    mSubtitleBox.removeCallbacks(mShowSubtitleTasks.get(i));
                    mSubtitleBox.removeCallbacks(mHideSubtitleTasks.get(i));
                }
                for (int i = 0; i < mSubtitles.size(); i++) {
                    // Only subtitles whose start time, in milliseconds, is at or past the saved
                    // position are scheduled again; earlier ones stay cancelled, but one still on
                    // screen is hidden at its end time. With mStopPosition 5000, a subtitle with
                    // mStartTime 4.5 (4500 ms) is dropped and one at 6.0 (6000 ms) is posted
                    // 1000 ms on, as the video goes on from there.
                    if (mSubtitles.get(i).mStartTime * 1000 >= mStopPosition) {
                        mSubtitleBox.postDelayed(mShowSubtitleTasks.get(i), (int) (mSubtitles.get(i).mStartTime * 1000) - mStopPosition);
                        mSubtitleBox.postDelayed(mHideSubtitleTasks.get(i), (int) (mSubtitles.get(i).mEndTime * 1000) - mStopPosition);
                    } else if (mSubtitles.get(i).mEndTime * 1000 >= mStopPosition) {
                        mSubtitleBox.postDelayed(mHideSubtitleTasks.get(i), (int) (mSubtitles.get(i).mEndTime * 1000) - mStopPosition);
                    }
                }
            }
        }
    }

    /**
     * Each way out of the player (skip, completion, error, early exits in onCreate) ends here.
     * This makes the guarded callback the single point that signals the end of the video.
     */
    public void finish() {
        super.finish();

        // no exit animation
        overridePendingTransition(0, 0);

        sendCallback();
        this.mVideoIsPlaying = false;
    }

    protected void onPause() {
        super.onPause();
        this.pauseVideo();
    }

    protected void onResume() {
        super.onResume();
        this.resumeVideo();
    }

    protected void onDestroy() {
        super.onDestroy();

        // Nulling the view makes later pauseVideo or resumeVideo calls do nothing.
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView = null;
        }
    }

    protected void sendCallback() {
        Log.e("FullScreenVideoPlayer", "cocos2dx Video: sendCallback");
        // The flag makes repeated finish calls, or a close after dontUseCallBackOnClose, skip
        // systemVideoEnd.
        if (!mIsCallbackCalled) {
            mIsCallbackCalled = true;
            BUtilsAndroid.systemVideoEnd();
        }
    }

    public static FullScreenVideoPlayer getInstance() {
        return mInstance;
    }

    /**
     * Suppresses the video end callback when the player closes.
     */
    public void dontUseCallBackOnClose() {
        // Setting this also stops later pauses from saving a position, since pauseVideo checks the
        // same flag.
        mIsCallbackCalled = true;
    }

    public boolean onKeyDown(int keyCode, KeyEvent keyevent) {
        // The back key is consumed, so the video can be left only by skipping, completion or an
        // error. All other keys keep their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyDown(keyCode, keyevent);
        }
    }

    @Override
    //skip clicked
    public void onClick(View v) {
        finish();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        finish();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false reports the error as unhandled; the callback guard keeps any further
        // finish call from reporting the end again.
        finish();
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mVideoView.requestFocus();
        // Applies the same scaled volume to both the left and right channels before playback
        // starts.
        mp.setVolume(mVolume / 100f, mVolume / 100f);
        mVideoView.start();
    }

    public void ShowSubtitle(int index) {
        if (mSubtitleBox != null) {
            // A stale or out-of-range index leaves the current text unchanged.
            if (mSubtitles != null && mSubtitles.size() > index)
                mSubtitleBox.setText(mSubtitles.get(index).mText);
        }
    }

    public void HideSubtitle() {
        if (mSubtitleBox != null) {
            // Clears whatever text is showing, not only its own subtitle. With overlaps (0 from 1
            // to 4 s, 1 from 3 to 6 s), subtitle 1 is cleared at 4 s.
            mSubtitleBox.setText("");
        }
    }

    /**
     * Each task keeps its own index and is reused by resumeVideo, which removes and reposts the
     * same instance.
     */
    private class ShowSubtitleTask implements Runnable {
        private int mSubtitleIndex = 0;

        public ShowSubtitleTask(int index) {
            mSubtitleIndex = index;
        }

        public void run() {
            ShowSubtitle(mSubtitleIndex);
        }
    }

    private class HideSubtitleTask implements Runnable {
        public void run() {
            HideSubtitle();
        }
    }
}
