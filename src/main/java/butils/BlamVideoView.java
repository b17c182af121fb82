/*
 * setIsFullVideo only flips one flag and asks for a layout pass; onMeasure reads the flag on that
 * next pass to choose between the two sizings.
 */
package butils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The video view of full_screen_video_layout. As a full video it fills all the space its parent
 * gives, stretching the picture; otherwise it keeps the video's aspect ratio like any VideoView.
 */
public class BlamVideoView extends VideoView {
    private boolean mIsFullVideo = false;

    public BlamVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsFullVideo(boolean isFullVideo) {
        mIsFullVideo = isFullVideo;
        // Without a new layout pass, the new mode would only take effect when something else
        // happened to remeasure the view.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mIsFullVideo) {
            // getDefaultSize with a minimum of 0 returns the spec's size for EXACTLY and AT_MOST,
            // and 0 for UNSPECIFIED. An exact 1080x720 spec therefore measures 1080x720, whatever
            // the video's shape.
            setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
