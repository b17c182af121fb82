/*
 * Plays raw PCM audio through one Android AudioTrack per instance, either as a static clip written
 * whole before play or as a stream fed in chunks by a background thread. The constructor sizes the
 * buffer and builds the track; writeSamples then supplies data, and play, pause, stop and
 * setVolume act on the track until release frees it. Static data must be written before play. The
 * flags mIsStopped and mIsStartRelease are shared between the caller's thread and the writer
 * thread, which stops feeding once either is set and then releases the track itself.
 */
package butils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class BSound {
    private static final int MAX_INSTANCE_COUNT = 15;

    private boolean mIsPaused = false;
    /**
     * True from construction until play succeeds, and set again by stop, release and any failed
     * write, play or volume call. The writer thread checks it before each chunk, so setting it
     * ends streaming.
     */
    private boolean mIsStopped;
    /**
     * Once release sets this, play, stop, pause, setVolume and any further release skip the track;
     * only createTrack clears it.
     */
    private boolean mIsStartRelease = false;

    private AudioTrack mAudioTrack;
    private Thread mThread;
    private boolean mLoops    ;
    private boolean mIsStatic ;
    private int mSoundSize    ;
    /**
     * In static mode this is the whole sound size, so one write fills the track; in stream mode it
     * is the platform minimum and also the largest chunk the writer thread submits.
     */
    private int mMinBufferSize;
    /**
     * End point passed to setLoopPoints, whose start is always frame 0.
     */
    private int mFrameCount;

    /**
     * Shared by all instances; counts releases to pace System.gc.
     */
    private static int mInstanceCount = 0;

    /**
     * size is the byte length of the sound data. The track is built at once; if the platform
     * refuses it, mAudioTrack stays null and every later call skips the track.
     */
    public BSound(int sampleRate, int numChannels, int bitPerSample, int size, boolean loops, boolean aIsStatic)
    {
        mLoops = loops;
        mIsStatic = aIsStatic;
        mSoundSize = size;
        Log.d("BSound", " create size " + mSoundSize);

        if (mIsStatic)
        {
            mMinBufferSize = size;
        } else
        {
            mMinBufferSize = AudioTrack.getMinBufferSize(sampleRate,
                    numChannels == 2 ?
                            AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
                    bitPerSample == 16 ?
                            AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT);
        }

        // Loop points are counted in frames, not bytes. For mono 16-bit data a 4410-byte buffer
        // gives 2205 here, and a stereo one 1102.
        mFrameCount = mMinBufferSize;
        if (bitPerSample == 16)
        {
            mFrameCount /= 2;
        }
        if (numChannels == 2)
        {
            mFrameCount /= 2;
        }
        mAudioTrack = createTrack(sampleRate, numChannels, bitPerSample);
        mIsStopped = true;
        mThread = null;
    }

    /**
     * Returns null both when the AudioTrack constructor throws and when the track comes up
     * uninitialized; the uninitialized one is released first so its native resources are freed.
     */
    private AudioTrack createTrack(int sampleRate, int numChannels, int bitPerSample)
    {
        try
        {
            AudioTrack at = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                    numChannels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
                    bitPerSample == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT,
                    mMinBufferSize, mIsStatic ? AudioTrack.MODE_STATIC : AudioTrack.MODE_STREAM);

            if (at.getState() == AudioTrack.STATE_UNINITIALIZED)
            {
                Log.d("BSound", " createTrack error " + mIsStopped);
                at.release();
                at = null;
            }
            // A new track starts unreleased, so play and the other guarded calls accept it.
            mIsStartRelease = false;

            return at;

        } catch (Exception e)
        {
            Log.d("BSound err", " createTrack" + " mIsStopped " + mIsStopped);
            mIsStopped = true;
        }

        return null;
    }

    /**
     * In static mode the whole buffer is written at once and size is not used. In stream mode each
     * call starts a new thread and replaces mThread, so interruptThread only reaches the latest
     * one.
     */
    public void writeSamples(final byte[] data, final int size)
    {
        if (mAudioTrack != null)
        {
            if (mIsStatic)
            {
                // Writes mMinBufferSize bytes, which the constructor set to the sound's size, so
                // data must hold at least that many.
                mAudioTrack.write(data, 0, mMinBufferSize);
            } else
            {
                mThread = new Thread()
                {
                    public void run()
                    {
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

                        int offset = 0;
                        int submitedSize = size;
                        while (submitedSize > 0)
                        {
                            // Checked before every chunk, so stop, release or a failed track ends
                            // the loop; marking stopped makes isPlaying report false.
                            if (mIsStopped || mIsStartRelease || mAudioTrack == null || mAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED)
                            {
                                mIsStopped = true;
                                break;
                            }
                            // Example: with a 4096-byte minimum and 10000 bytes to send, chunks
                            // are 4096, 4096 and 1808, unless write accepts fewer bytes and the
                            // remainder shifts.
                            final int currentBufferSize = Math.min(mMinBufferSize, submitedSize);

                            int nNumofSamples = 0;
                            try
                            {
                                nNumofSamples = mAudioTrack.write(data, offset, currentBufferSize);
                            } catch (Exception e)
                            {
                                Log.d("BSound err", e.getMessage() + " writeData" + " mIsStartRelease=" + mIsStartRelease + " mSoundSize=" + mSoundSize);
                                e.printStackTrace();
                                mIsStopped = true;
                                break;
                            }

                            // A positive result advances by the bytes accepted; zero writes
                            // nothing and the loop retries the same offset; a negative error code
                            // stops streaming.
                            if (nNumofSamples > 0)
                            {
                                offset += nNumofSamples;
                                submitedSize -= nNumofSamples;
                            } else if (nNumofSamples < 0)
                            {
                                Log.d("BSound", "writeData error code: " + nNumofSamples);
                                mIsStopped = true;
                                break;
                            }
                        }
                        Log.d("BSound", "release from thread mIsStartRelease=" + mIsStartRelease + " mSoundSize=" + mSoundSize);
                        // Runs whether the data ran out or streaming was stopped, so a streamed
                        // sound is released once its thread ends and cannot be played again.
                        release();
                    }
                };

                mThread.start();
            }
        }
    }

    public void setPitch(int pitch)
    {
    }

    public synchronized void setVolume(float leftVolume, float rightVolume)
    {
        if (mAudioTrack != null)
        {
            if (mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED && !mIsStartRelease)
            {
                try
                {
                    mAudioTrack.setStereoVolume(leftVolume, rightVolume);
                }
                catch (Exception e)
                {
                    Log.d("BSound err", e.getMessage() +" setVolume" + " mIsStopped "+ mIsStopped +" mSoundSize=" + mSoundSize + " mIsStartRelease=" + mIsStartRelease);
                    e.printStackTrace();
                    mIsStopped = true;
                }
            }
        }
    }

    /**
     * Starts only from the stopped or paused state and only when the track is not already playing.
     * Loop count -1 repeats frames 0 to mFrameCount without end and 0 plays them once; Android
     * applies loop points only to static tracks. On failure the sound is marked stopped.
     */
    public synchronized void play()
    {
        if (mAudioTrack != null && !mIsStartRelease)
        {
            if (mIsStopped || mIsPaused)
            {
                if (mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED && mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                    try {
                        if (mLoops)
                            mAudioTrack.setLoopPoints(0, mFrameCount, -1);
                        else
                            mAudioTrack.setLoopPoints(0, mFrameCount, 0);

                        mAudioTrack.play();
                        mIsStopped = false;
                        mIsPaused = false;
                    }
                    catch (Exception e)
                    {
                        Log.d("BSound err", e.getMessage() + " interruptThread" +" mIsStopped "+ mIsStopped +" mSoundSize=" + mSoundSize + " mIsStartRelease=" + mIsStartRelease);
                        e.printStackTrace();
                        mIsStopped = true;
                        mIsPaused = false;
                    }
                }
            }
        }
    }

    /**
     * Applies the change by restarting: since stop marks the sound stopped, the following play
     * starts it even if it was not playing before.
     */
    public void setIsLooped(boolean value)
    {
        if (mLoops != value)
        {
            mLoops = value;
            stop();
            play();
        }
    }

    /**
     * Marks the sound stopped and interrupts the writer thread before stopping the track; a
     * streaming thread then sees the flag, leaves its loop and releases the track.
     */
    public synchronized void stop()
    {
        interruptThread();
        if (mAudioTrack != null && !mIsStartRelease)
            mAudioTrack.stop();
    }

    /**
     * A stopped sound is left alone, so pausing before play has no effect. isPlaying stays true
     * while paused because mIsStopped is not changed.
     */
    public synchronized void pause()
    {
        if (mAudioTrack != null && !mIsStartRelease && !mIsStopped)
        {
            mAudioTrack.pause();
            mIsPaused = true;
        }
    }

    /**
     * Runs at most once: mIsStartRelease is set before the track is torn down, so a second call,
     * including the one from the writer thread, returns at once. Errors are logged and not
     * rethrown.
     */
    public synchronized void release()
    {
        if (mAudioTrack != null && !mIsStartRelease)
        {
            interruptThread();
            mIsStartRelease = true;

            try
            {
                if (mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED)
                {
                    if (mThread != null && !mThread.isInterrupted())
                    {
                        Log.d("BSound", "release mThread not Interrupted " + " mSoundSize=" + mSoundSize + " mIsStartRelease=" + mIsStartRelease);
                    }
                    // A paused track still holds queued data; flush discards it before the track
                    // is stopped and released.
                    if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED)
                    {
                        try {
                            mAudioTrack.flush();
                            Log.d("BSound", " AudioTrack stoped");
                        } catch (Exception e)
                        {
                            Log.d("BSound err",
                                    e.getMessage() + " release flush" + " mIsStopped " + mIsStopped + " mSoundSize=" + mSoundSize + " mIsStartRelease=" + mIsStartRelease);
                            e.printStackTrace();
                        }
                    }

                    // A static track that was never written can't be stopped, but is released.
                    if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED)
                        mAudioTrack.stop();
                    mAudioTrack.release();

                    // Clearing the reference makes isPlaying return false and makes every other
                    // method skip the track.
                    mAudioTrack = null;
                }

            } catch (Exception e)
            {
                Log.d("BSound err",
                        e.getMessage() + " release" + " mIsStopped " + mIsStopped + " mSoundSize=" + mSoundSize + " mIsStartRelease=" + mIsStartRelease);
                e.printStackTrace();
            }
            // The counter is compared before it is incremented, so System.gc runs on the 17th
            // release counted from zero, after which the counter restarts at 0.
            if (mInstanceCount++ > MAX_INSTANCE_COUNT)
            {
                mInstanceCount = 0;
                System.gc();
            }
        }
    }

    public boolean isPlaying()
    {
        return mAudioTrack != null ? !mIsStopped : false;
    }

    /**
     * Sets mIsStopped first because the writer loop reads that flag, never its interrupt status.
     * mThread is cleared only when the thread was not already interrupted.
     */
    private void interruptThread()
    {
        mIsStopped = true;
        try
        {
            if (mThread != null && !mThread.isInterrupted())
            {
                mThread.interrupt();
                mThread = null;
            }
        } catch (Exception e)
        {
            Log.d("BSound err",
                    e.getMessage() + " interruptThread" + " mIsStopped " + mIsStopped + " mSoundSize=" + mSoundSize + " mIsStartRelease=" + mIsStartRelease);
            e.printStackTrace();
        }
    }
}
