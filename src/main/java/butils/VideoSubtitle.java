/*
 * A plain holder of three public fields that writes itself into a Parcel and is rebuilt through
 * CREATOR. A list of these can therefore be carried inside an Intent.
 */
package butils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One subtitle of a full-screen video: its text and the times, in seconds from the start, at which
 * FullScreenVideoPlayer shows and hides it. It travels in the Intent's "subtitles" list.
 */
public class VideoSubtitle implements Parcelable {
    public String mText;
    public float mStartTime;
    public float mEndTime;

    public VideoSubtitle(String text, float startTime, float endTime) {
        mText = text;
        mStartTime = startTime;
        mEndTime = endTime;
    }

    private VideoSubtitle(Parcel in) {
        // Reads the fields in the order writeToParcel wrote them: text, start, end. Changing one
        // order without the other swaps the two times or misreads the text.
        this(in.readString(), in.readFloat(), in.readFloat());
    }

    @Override
    public int describeContents() {
        // Nothing special such as a file descriptor is written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mText);
        out.writeFloat(mStartTime);
        out.writeFloat(mEndTime);
    }

    public static final Parcelable.Creator<VideoSubtitle> CREATOR = new Parcelable.Creator<VideoSubtitle>() {
        public VideoSubtitle createFromParcel(Parcel in) {
            return new VideoSubtitle(in);
        }

        public VideoSubtitle[] newArray(int size) {
            return new VideoSubtitle[size];
        }
    };
}
