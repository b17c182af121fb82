package butils;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BMediaPlayer implements MediaPlayer.OnPreparedListener
{	
	private static final String TAG="BMediaPlayer";
	private static final BMediaPlayer instance = new BMediaPlayer();
	private static final List<TrackInfo> musicThatWasStartedInBackground = new ArrayList<TrackInfo>();
	
	private MediaPlayer mFirstPlayer = null;		//first channel
	private MediaPlayer mFirstPlayerLoop = null;	//it is needed for looping of music without delays	
	private Thread mFirstThread = null;
	private String mFirstChannelPath;
	private boolean mFirstChannelLooped = false;
	private boolean mFirstChannelPaused = false;
	private float mFirstChannelVolume = 1.0f;
	
	private MediaPlayer mSecondPlayer = null;		//second channel
	private MediaPlayer mSecondPlayerLoop = null;	//it is needed for looping of sound without delays
	private Thread mSecondThread = null;
	private String mSecondChannelPath;
	private boolean mSecondChannelLooped = false;
	private boolean mSecondChannelPaused = false;
	private float mSecondChannelVolume = 1.0f;

    private MediaPlayer mThirdPlayer = null;		//third channel
    private MediaPlayer mThirdPlayerLoop = null;	//it is needed for looping of sound without delays
    private Thread mThirdThread = null;
    private String mThirdChannelPath;
    private boolean mThirdChannelLooped = false;
    private boolean mThirdChannelPaused = false;
    private float mThirdChannelVolume = 1.0f;

	private class TrackInfo
	{
		public int playerNumber = -1;
		public String path = "";
		public boolean bLoops = false;
		public float volume = 0;
		
		/**
		 * Entries are equal when they use the same channel, regardless of path or volume; the cast
		 * assumes another TrackInfo.
		 */
		@Override
		public boolean equals(Object obj)
		{
			TrackInfo other = (TrackInfo)obj;
			return playerNumber == other.playerNumber;
		}
	}
	
	private BMediaPlayer()
	{}

	/**
	 * Builds a player from a file path if that file exists, otherwise from the app assets. Returns
	 * null when neither loads, so callers must handle null.
	 */
	private MediaPlayer createMediaPlayer(String path)
	{		
		AssetFileDescriptor assetFileDescriptor = null;
		MediaPlayer player = new MediaPlayer();
		
		boolean bLoaded = false;
		boolean bTryToReadFromAssets = true;
		
		//Try to read from absolute path
		try
		{
			File file = new File(path);
			if (file.exists())
			{
				player.setDataSource(path);
				bTryToReadFromAssets = false;
				bLoaded = true;
			}
		}
		catch(Exception e)
		{}
		
		// Used only when no file exists at the path or setting it as data source threw.
		if (bTryToReadFromAssets)
		{
			//Cutting assets/ (if exists)
			int index = path.indexOf("assets/");
			// Strips everything up to and including "assets/", since asset paths are relative to
			// the assets root; 7 is the length of "assets/".
			if (index != -1)
			{
				// For example "/x/assets/music/a.mp3" becomes "music/a.mp3".
				path = path.substring(index + 7, path.length());
			}

			try
			{
				assetFileDescriptor = Cocos2dxActivity.getContext().getAssets().openFd(path);
				if (assetFileDescriptor == null)
				{
					Log.v("BUTILS_DEBUG", String.format("BMediaPlayer1: error loading %1$s", path));
				}
				else
				{
					// Uses offset and length because assets share one packed file, so the
					// descriptor covers more than this track.
					player.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
					bLoaded = true;
				}
			}
			catch (Exception e)
			{
				Log.v("BUTILS_DEBUG", String.format("BMediaPlayer2: error loading %1$s: %2$s", path, e));
			}
			finally
			{
				// Closing the descriptor once setDataSource has returned is done in finally so a
				// failed load does not leak it.
				if (assetFileDescriptor != null)
				{
					try
					{
						assetFileDescriptor.close();
					}
					catch (IOException e)
					{}
				}
			}
		}
		
		// The unused player is released so a failed load holds no native resources.
		if (!bLoaded)
		{
			player.release();
			player = null;
		}
		
		return player;
	}
	
	public static BMediaPlayer getInstance()
	{
		return instance;
	}

    /**
     * Channel numbers 0 to 2 map to the three channels; any other number does nothing.
     */
    public void play(int playerNumber, String path, boolean bLooping)
    {
        switch(playerNumber)
        {
            case 0:
            {
                playFirstChannel(path, bLooping);
                break;
            }

            case 1:
            {
                playSecondChannel(path, bLooping);
                break;
            }

            case 2:
            {
                playThirdChannel(path, bLooping);
                break;
            }
        }
    }

	private MediaPlayer.OnCompletionListener onFirstChannelCompletionListener = new MediaPlayer.OnCompletionListener() {
	    public void onCompletion(MediaPlayer mp) {
	    	mp.release();
	    	try
	    	{
		    	// Same hand-over as on the other channels: the queued player becomes current and a
		    	// new prepared one is queued, so the track repeats with no gap.
		    	mFirstPlayer = mFirstPlayerLoop;
		    	mFirstPlayerLoop = createMediaPlayer(mFirstChannelPath);
		    	// The stored channel volume (left value only) is reapplied because each new player
		    	// starts at full volume.
		    	mFirstPlayerLoop.setVolume(mFirstChannelVolume, mFirstChannelVolume);
				mFirstPlayerLoop.prepare();
		    	// If createMediaPlayer returned null, a NullPointerException lands in the empty
		    	// catch and looping silently ends.
		    	mFirstPlayer.setNextMediaPlayer(mFirstPlayerLoop);
		    	mFirstPlayer.setOnCompletionListener(onFirstChannelCompletionListener);
	    	}
	    	catch(Exception e)
	    	{}
	    }
	};
	
	public void playFirstChannel(final String path, final boolean bLooping)
	{
		// The path and loop flag are stored before release so the completion listener can rebuild
		// the loop player from them.
		mFirstChannelPath = path;
		mFirstChannelLooped = bLooping;		
		
		// Releases the channel's old players before checking the path, so an empty or null path
		// simply stops the channel.
		release(0);
		
		if (mFirstChannelPath == null || mFirstChannelPath.equals(""))
		{
			return;
		}	
		
		try
		{		
			mFirstPlayer = createMediaPlayer(mFirstChannelPath);
		
			// A second prepared player is queued with setNextMediaPlayer so the repeat starts
			// without the delay a restart would cause.
			if (mFirstChannelLooped)
			{
				//it is needed for looping of music without delays
				mFirstPlayerLoop = createMediaPlayer(mFirstChannelPath);
				mFirstPlayerLoop.prepare();
				
				mFirstPlayer.setNextMediaPlayer(mFirstPlayerLoop);
				mFirstPlayer.setOnCompletionListener(onFirstChannelCompletionListener);
			}
			
			// prepare() is synchronous and start() follows directly, so onPrepared may start an
			// already playing player.
			mFirstPlayer.setOnPreparedListener(this);
			mFirstPlayer.prepare();
			mFirstPlayer.start();
		}
		catch (Exception e)
		{}
	}
	
	private MediaPlayer.OnCompletionListener onSecondChannelCompletionListener = new MediaPlayer.OnCompletionListener() {
	    // Frees the player that just finished; the queued loop player becomes current and a fresh
	    // one is queued behind it, so playback hands over seamlessly each time the track ends.
	    public void onCompletion(MediaPlayer mp) {
	    	mp.release();
	    	try
	    	{
		    	// The rotation order matters: the new loop player must be prepared before
		    	// setNextMediaPlayer, and the completion listener must be set on the new current
		    	// player or the chain stops after one repeat.
		    	mSecondPlayer = mSecondPlayerLoop;
		    	mSecondPlayerLoop = createMediaPlayer(mSecondChannelPath);
		    	// The replacement player does not inherit volume, so the saved channel volume is
		    	// applied here.
		    	mSecondPlayerLoop.setVolume(mSecondChannelVolume, mSecondChannelVolume);
				mSecondPlayerLoop.prepare();
		    	mSecondPlayer.setNextMediaPlayer(mSecondPlayerLoop);
		    	mSecondPlayer.setOnCompletionListener(onSecondChannelCompletionListener);
	    	}
	    	catch(Exception e)
	    	{}
	    }
	};	
	
	public void playSecondChannel(final String path, final boolean bLooping)
	{
		mSecondChannelPath = path;
		mSecondChannelLooped = bLooping;
		
		release(1);
		
		if (mSecondChannelPath == null || mSecondChannelPath.equals(""))
		{
			return;
		}
		
		try
		{
			mSecondPlayer = createMediaPlayer(mSecondChannelPath);          
	        
	        if (mSecondChannelLooped)
	        {
	        	//it is needed for looping of music without delays
	        	mSecondPlayerLoop = createMediaPlayer(mSecondChannelPath);
	        	mSecondPlayerLoop.prepare();
	        	
	        	mSecondPlayer.setNextMediaPlayer(mSecondPlayerLoop);
	        	mSecondPlayer.setOnCompletionListener(onSecondChannelCompletionListener);
	        	        	
	        }	        
				
			mSecondPlayer.setOnPreparedListener(this);
			mSecondPlayer.prepare();			
			mSecondPlayer.start();
		}
		catch (Exception e)
		{}
	}

    private MediaPlayer.OnCompletionListener onThirdChannelCompletionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            mp.release();
            try
            {
                // Rotates the gapless loop pair for the third channel; the finished player is
                // already released above.
                mThirdPlayer = mThirdPlayerLoop;
                mThirdPlayerLoop = createMediaPlayer(mThirdChannelPath);
                mThirdPlayerLoop.setVolume(mThirdChannelVolume, mThirdChannelVolume);
                mThirdPlayerLoop.prepare();
                mThirdPlayer.setNextMediaPlayer(mThirdPlayerLoop);
                mThirdPlayer.setOnCompletionListener(onThirdChannelCompletionListener);
            }
            catch(Exception e)
            {}
        }
    };

    public void playThirdChannel(final String path, final boolean bLooping)
    {
        mThirdChannelPath = path;
        mThirdChannelLooped = bLooping;

        release(2);

        if (mThirdChannelPath == null || mThirdChannelPath.equals(""))
        {
            return;
        }

        try
        {
            mThirdPlayer = createMediaPlayer(mThirdChannelPath);

            if (mThirdChannelLooped)
            {
                //it is needed for looping of music without delays
                mThirdPlayerLoop = createMediaPlayer(mThirdChannelPath);
                mThirdPlayerLoop.prepare();

                mThirdPlayer.setNextMediaPlayer(mThirdPlayerLoop);
                mThirdPlayer.setOnCompletionListener(onThirdChannelCompletionListener);
            }

            mThirdPlayer.setOnPreparedListener(this);
            mThirdPlayer.prepare();
            mThirdPlayer.start();
        }
        catch (Exception e)
        {}
    }
	//volumeLeft / volumeRight range from 0.0f to 1.0f
	public void setVolume(int channel, float volumeLeft, float volumeRight)
	{
		switch(channel)
		{
			case 0:
			{
				try
				{
					if (mFirstPlayer != null)
					{
						mFirstPlayer.setVolume(volumeLeft, volumeRight);
					}
					if (mFirstPlayerLoop != null) 
					{
						mFirstPlayerLoop.setVolume(volumeLeft, volumeRight);
					}
					// Only the left value is kept for later players, so both sides get the left
					// volume after a loop hand-over.
					mFirstChannelVolume = volumeLeft;
				}
				catch (Exception e)
				{
					Log.d(TAG, "setVolume crash: " + e.getMessage());
				}
				break;
			}

			case 1:
			{
				try {
					if (mSecondPlayer != null)
					{
						mSecondPlayer.setVolume(volumeLeft, volumeRight);
					}
					if (mSecondPlayerLoop != null)
					{
						mSecondPlayerLoop.setVolume(volumeLeft, volumeRight);
					}
					mSecondChannelVolume = volumeLeft;
				} catch (Exception e) {
					Log.d(TAG, "setVolume crash: " + e.getMessage());
				}
				break;
			}

            case 2:
            {
                try
                {
                    if (mThirdPlayer != null)
                    {
                        mThirdPlayer.setVolume(volumeLeft, volumeRight);
                    }
                    if (mThirdPlayerLoop != null)
                    {
                        mThirdPlayerLoop.setVolume(volumeLeft, volumeRight);
                    }
                    mThirdChannelVolume = volumeLeft;
                }
                catch (Exception e)
                {
                    Log.d(TAG, "setVolume crash: " + e.getMessage());
                }
                break;
            }
		}
	}	
	
	/**
	 * Stop only touches a playing or paused player, clears the paused flag so resume does not
	 * restart it, and detaches the queued loop player and completion listener so a looping track
	 * is not restarted.
	 */
	public void stop(int channel)
	{
		try {
			switch(channel)
			{
				case 0:	
				{
					if (mFirstPlayer != null && (mFirstPlayer.isPlaying() || mFirstChannelPaused)) 
					{
						mFirstPlayer.stop();
						mFirstChannelPaused = false;

						if (mFirstChannelLooped)
						{
							mFirstPlayer.setNextMediaPlayer(null);				
							mFirstPlayer.setOnCompletionListener(null);										
						}
					}
					break;
				}
				
				case 1:
				{
					if (mSecondPlayer != null && (mSecondPlayer.isPlaying() || mSecondChannelPaused)) 
					{
						mSecondPlayer.stop();
						mSecondChannelPaused = false;
						
						if (mSecondChannelLooped)
						{
							mSecondPlayer.setNextMediaPlayer(null);				
							mSecondPlayer.setOnCompletionListener(null);										
						}
					}
					break;
				}

                case 2:
                {
                    if (mThirdPlayer != null && (mThirdPlayer.isPlaying() || mThirdChannelPaused))
                    {
                        mThirdPlayer.stop();
                        mThirdChannelPaused = false;

                        if (mThirdChannelLooped)
                        {
                            mThirdPlayer.setNextMediaPlayer(null);
                            mThirdPlayer.setOnCompletionListener(null);
                        }
                    }
                    break;
                }
			}
		} catch (IllegalStateException e) {
			Log.d(TAG, "stop("+channel+") " + e.getMessage());
		}			
	}

	/**
	 * start() is called only when the channel was paused through pause(); the flag is cleared in
	 * any case.
	 */
	public void resume(int channel)
	{
		try {
			switch(channel)
			{
				case 0:	
				{
					if (mFirstPlayer != null && mFirstChannelPaused) 
					{
						mFirstPlayer.start();					
					}
					mFirstChannelPaused = false;
					break;
				}
				
				case 1:
				{
					if (mSecondPlayer != null && mSecondChannelPaused) 
					{
						mSecondPlayer.start();						
					}
					mSecondChannelPaused = false;				
					break;
				}

                case 2:
                {
                    if (mThirdPlayer != null && mThirdChannelPaused)
                    {
                        mThirdPlayer.start();
                    }
                    mThirdChannelPaused = false;
                    break;
                }
			}
		} catch (IllegalStateException e) {
			Log.d(TAG, "resume("+channel+") " + e.getMessage());
		}			
	}

	/**
	 * The paused flag is set even if nothing was playing, so a later resume tries start() when a
	 * player exists.
	 */
	public void pause(int channel)
	{
		try {
			switch(channel)
			{
				case 0:	
				{
					if (mFirstPlayer != null && mFirstPlayer.isPlaying()) 
					{
						mFirstPlayer.pause();
					}
					mFirstChannelPaused = true;
					break;
				}
				
				case 1:
				{
					if (mSecondPlayer != null && mSecondPlayer.isPlaying()) 
					{
						mSecondPlayer.pause();
					}
					mSecondChannelPaused = true;
					break;
				}

                case 2:
                {
                    if (mThirdPlayer != null && mThirdPlayer.isPlaying()) 
                    {
                        mThirdPlayer.pause();
                    }
                    mThirdChannelPaused = true;
                    break;
                }
			}
		} catch (IllegalStateException e) {
			Log.d(TAG, "pause("+channel+") " + e.getMessage());
		}			
	}
	
	/**
	 * Releases both players of the channel and resets its volume to 1.0, so a volume set earlier
	 * does not carry over to the next play.
	 */
	public void release(int channel)
	{
		try {		
			switch(channel)
			{
				case 0:	
				{
					try {
						if (mFirstThread != null)
						{
							mFirstThread.interrupt();
							mFirstThread = null;
						}
					} catch (NullPointerException e) {}
				
					// After release a player cannot be reused, so the fields are set to null right
					// after.
					if (mFirstPlayer != null) mFirstPlayer.release();	
			
					if (mFirstPlayerLoop != null) mFirstPlayerLoop.release();
					
					mFirstPlayer = null;
					mFirstPlayerLoop = null;
					
					mFirstChannelVolume = 1.0f;
							
					break;
				}
				
				case 1:
				{
					try {
						if (mSecondThread != null)
						{
							mSecondThread.interrupt();
							mSecondThread = null;
						}
					} catch (NullPointerException e) {}
				
					if (mSecondPlayer != null) mSecondPlayer.release();	
			
					if (mSecondPlayerLoop != null) mSecondPlayerLoop.release();
					
					mSecondPlayer = null;
					mSecondPlayerLoop = null;
					
					mSecondChannelVolume = 1.0f;
							
					break;
				}

                case 2:
                {
                    try {
                        if (mThirdThread != null)
                        {
                            mThirdThread.interrupt();
                            mThirdThread = null;
                        }
                    } catch (NullPointerException e) {}

                    if (mThirdPlayer != null) mThirdPlayer.release();

                    if (mThirdPlayerLoop != null) mThirdPlayerLoop.release();

                    mThirdPlayer = null;
                    mThirdPlayerLoop = null;

                    mThirdChannelVolume = 1.0f;

                    break;
                }
			}
		} catch (IllegalStateException e) {
			Log.d(TAG, "release("+channel+") " + e.getMessage());
		}			
	}
		
	/**
	 * Reports only the current player; the queued loop player is not checked.
	 */
	public boolean isChannelPlaying(int channel)
	{		
		boolean bPlaying = false;
		try {
			switch(channel)
			{
				case 0:
				{
					if (mFirstPlayer != null && mFirstPlayer.isPlaying())
					{
						bPlaying = true;
					}
					break;
				}
				
				case 1:
				{
					if (mSecondPlayer != null && mSecondPlayer.isPlaying()) 
					{
						bPlaying = true;
					}
					break;
				}

                case 2:
                {
                    if (mThirdPlayer != null && mThirdPlayer.isPlaying())
                    {
                        bPlaying = true;
                    }
                    break;
                }
			}			
		} catch (IllegalStateException e) {
			Log.d(TAG, "isChannelPlaying("+channel+") " + e.getMessage());
		}					
		
		return bPlaying;
	}
	
	/**
	 * Replays each saved track with its own volume and removes it from the list while iterating,
	 * so every entry runs once.
	 */
	public void playMusicThatWasStartedInBackground()
	{
		if(musicThatWasStartedInBackground.isEmpty())
		{
			return;
		}
		
		for (Iterator<TrackInfo> iterator = musicThatWasStartedInBackground.iterator(); iterator.hasNext();)
		{
			TrackInfo trackInfo = iterator.next();
			play(trackInfo.playerNumber, trackInfo.path, trackInfo.bLoops);
			// Volume is applied after play because play resets the channel volume through release.
			setVolume(trackInfo.playerNumber, trackInfo.volume, trackInfo.volume);
			iterator.remove();
		}
	}
	
	/**
	 * Starts the player once it is prepared; also registered by each play method.
	 */
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		mp.start();
	}
}
