/*
 * Static bridge between the cocos2d-x native game and Android services. Background music calls go
 * to BMediaPlayer by channel, with volumes given as percentages and converted to the 0 to 1 range,
 * while sound effects are built as BSound objects. Clipboard, video playback and alert dialogs are
 * posted to the UI thread, and alert button presses come back through the native
 * alertWindowCallback. Subtitles collect in a static list that the next systemVideoPlay hands to
 * the video activity, so they must be added before that call. Other methods report device details,
 * free storage, screen size and cutout insets, and list folders.
 */
package butils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class BUtilsAndroid {
	/**
	 * Created once when the class loads; getInstance always returns this object, though every
	 * method here is static.
	 */
	private final static BUtilsAndroid instance = new BUtilsAndroid();
	public static BUtilsAndroid getInstance() {
		return instance;
	}
	
	/**
	 * Casts the shared context, so it throws ClassCastException unless that context is a
	 * Cocos2dxActivity.
	 */
	public static Cocos2dxActivity getGameActivity() {
		return (Cocos2dxActivity) Cocos2dxActivity.getContext();
	}
	
	public static Context getGameContext() {
		return Cocos2dxActivity.getContext();
	}
	
    /**
     * volume_percentage 100 gives 1.0f and 50 gives 0.5f; the same value goes to both sides.
     * Playback is started before the volume is applied.
     */
    public static void playBackgroundMusic(String path, int volume_percentage, boolean is_looped, int controller_id){
        BMediaPlayer.getInstance().play(controller_id, path, is_looped);
        float volume = volume_percentage/100.0f;
        BMediaPlayer.getInstance().setVolume(controller_id, volume, volume);
    }
    
    public static void setPausedBackgroundMusic(boolean is_paused, int channel){
    	if (is_paused){
    		//pause
    		BMediaPlayer.getInstance().pause(channel);
    	} else {
    		//resume
    		BMediaPlayer.getInstance().resume(channel);
    	}
    }
    
    public static void stopBackgroundMusic(int channel){
    	BMediaPlayer.getInstance().stop(channel);
    }
    
    public static void setBackgroundMusicVolume(int volume_percentage, int channel){
    	float volume = volume_percentage/100.0f;
    	BMediaPlayer.getInstance().setVolume(channel, volume, volume);
    }
    
    public static void setDelayedBackgroundMusicVolume(int volume_percentage, float time_to_set, int channel){
    	
    }
    
	/**
	 * Returns the wrapper unplayed; samples must still be written and play called.
	 */
	public static BSound androidCreateSound(int sampleRate, int numChannels, int bitPerSample, int size, boolean loops, boolean aIsStatic)
    {
        return new BSound(sampleRate, numChannels, bitPerSample, size, loops, aIsStatic);
    }
	
	public static boolean isBackgroundMusicPlaying(int channel){
		return BMediaPlayer.getInstance().isChannelPlaying(channel);
	}
	
	public static String getDeviceName(){
		return Build.MODEL;
	}
	
	/**
	 * Returns the MAC address string reported by WifiManager for the current Wi-Fi connection.
	 */
	public static String getDeviceID(){
		Context context = Cocos2dxActivity.getContext();
		WifiManager mainWifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo connectionInfo = mainWifi.getConnectionInfo();
		return connectionInfo.getMacAddress();
	}
	
	public static String getDeviceOSNameVersion(){
		return android.os.Build.VERSION.RELEASE;
	}
	
	/**
	 * Returns the API level as a string, while getDeviceOSNameVersion returns the release name.
	 */
	public static String getDeviceOSVersion(){
		return android.os.Build.VERSION.SDK;
	}
	
	public static String getDeviceBrand(){
		return android.os.Build.BRAND;
	}
	
    /**
     * Implemented in native code; receives the handle given to showSystemAlertWindow and the
     * pressed button: 0 positive, 1 negative, 2 neutral.
     */
    public static native void alertWindowCallback(final int cb_handle, final int button_index);

    /**
     * Posted to the UI thread; the text-only ClipboardManager replaces the current clip with msg.
     */
    public static void copyToClipboard(final String msg) {
        final Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clip.setText(msg);
            }
        });
    }
    
    public static native void systemVideoEnd();
    
    /**
     * Subtitles waiting for the next video, or null when none are pending; systemVideoPlay passes
     * the list on and clears it.
     */
    private static ArrayList<VideoSubtitle> mSystemVideoSubtitles = null;
    
    /**
     * The bundle is built when the posted runnable runs on the UI thread, so subtitles added
     * before that moment join this video. The skip button position is stored as doubles.
     */
    public static void systemVideoPlay(final String videoPath, final String skipBtnTitle, final float skipBtnPosX, final float skipBtnPosY) {
    	final Cocos2dxActivity activity = getGameActivity();
    	activity.runOnUiThread(new Runnable() {
            public void run() {
            	Log.w("System_Utils", "systemVideoPlay");
            	Bundle paramsBundle = new Bundle();
            	paramsBundle.putString("videoName", videoPath);
            	paramsBundle.putString("skipText", skipBtnTitle);
            	paramsBundle.putDouble("skipX", skipBtnPosX);
            	paramsBundle.putDouble("skipY", skipBtnPosY);
            	if (mSystemVideoSubtitles != null) {
            		paramsBundle.putParcelableArrayList("subtitles", mSystemVideoSubtitles);
            		mSystemVideoSubtitles = null;
            	}
	    		Intent intent = new Intent(activity, FullScreenVideoPlayer.class);
	    		// NEW_TASK allows starting from the game context, and NO_HISTORY keeps the player
	    		// out of the back stack once the user leaves it.
	    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
	    				Intent.FLAG_ACTIVITY_NO_HISTORY |
						Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	    		intent.putExtras(paramsBundle);
	    		activity.startActivity(intent);
    		}
    	});
    }
    
    /**
     * Creates the pending list on first use; each call appends one entry, so subtitles keep the
     * order in which they were added.
     */
    public static void systemVideoAddSubtitle(final String text, final float showTime, final float hideTime) {
    	Log.w("System_Utils", "systemVideoAddSubtitle");
    	if (mSystemVideoSubtitles == null)
    		mSystemVideoSubtitles = new ArrayList<VideoSubtitle>();
    	
    	mSystemVideoSubtitles.add(new VideoSubtitle(text, showTime, hideTime));
    }
    
    /**
     * Opens the system chooser for ACTION_SEND with a single recipient and an empty chooser title.
     */
    public static void systemSendEMail(final String toField, final String subject, final String body) {
    	Intent i = new Intent(Intent.ACTION_SEND);
    	i.setType("plain/text");
    	i.putExtra(Intent.EXTRA_EMAIL, new String[]{toField});
    	i.putExtra(Intent.EXTRA_SUBJECT, subject);
    	i.putExtra(Intent.EXTRA_TEXT, body);
    	getGameActivity().startActivity(Intent.createChooser(i,""));
    }
    
    /**
     * Returns one entry per line, with folder entries ending in "/". For "assets/sfx/" the prefix
     * and trailing slash are removed and entries come back as bare names, e.g. "a.ogg\nmusic/\n";
     * for a file system path each line is the full path, e.g. "/data/x/a.txt\n". A missing folder
     * gives an empty string, and a failed asset listing stops the listing with whatever was
     * gathered.
     */
    public static String androidEnumFolder(String path) {
    	String ret = "";
    	boolean inAssets = false;
		if (path.startsWith("assets/")) {
			inAssets = true;
			path = path.replace("assets/","");	
		}
		
		if (path.endsWith("/")) {
			path = path.substring(0, path.length()-1);
		}
		
		if (inAssets) {
			AssetManager  assetManager = Cocos2dxActivity.getContext().getAssets();
			try {
				String[] list = assetManager.list(path);
				
				for (String str: list) {
					// entries that cannot be opened as files are treated as folders
					boolean correct = false;
			        try {
			    		// An asset listing cannot tell folders from files, so an entry that fails
			    		// to open is treated as a folder. The opened stream is closed at once.
			    		assetManager.open(path + "/" +str).close();
			        	correct = true;
			        } catch (IOException e) {
			        }
			        if (correct == false) str = str + "/";
					ret = ret + str + "\n";
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else {
	    	File directory = new File(path);
	    	if (directory.exists()) {
	    	    // listFiles returns null when the path is not a readable directory, which lists
	    	    // nothing.
	    	    File[] dircontents = directory.listFiles();
	    	    if (dircontents != null)
	    	    	for (File file: dircontents) {
	    	    		if (file.isDirectory())
	    	    			ret = ret + file + "/"+ "\n";
	    	    		else
	    	    			ret = ret + file + "\n";
	    	    	}
	    	}
		}
    	
    	return ret;
    }
    
    /**
     * Takes the window metrics and counts any diagonal below 6.5 inches as a phone. Example: 1080
     * by 1920 pixels at 420 dpi is about 2.57 by 4.57 inches, a 5.25-inch diagonal, so it returns
     * true.
     */
    public static boolean androidIsPhoneDevice() {
        DisplayMetrics dm = new DisplayMetrics();
        Cocos2dxActivity.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        float yInches= dm.heightPixels/dm.ydpi;
        float xInches= dm.widthPixels/dm.xdpi;
        double diagonalInches = Math.sqrt(xInches*xInches + yInches*yInches);
        return !(diagonalInches >= 6.5);
    }
    
    /**
     * Posted to the UI thread. The dialog is not cancelable, so it closes only through a button,
     * and each button reports its index with cb_handle via alertWindowCallback. The neutral button
     * appears only when thirdTitle is non-null.
     */
    public static void showSystemAlertWindow(final String title, final String message, final String okTitle, final String cancelTitle, final String thirdTitle, final int cb_handle)
    {
        Cocos2dxActivity.getActivity().runOnUiThread(new Runnable() {

            public void run() {

                final Cocos2dxActivity activity = Cocos2dxActivity.getActivity();
                AlertDialog.Builder alrt = new AlertDialog.Builder(activity);
                alrt.setTitle(title);
                alrt.setMessage(message);
                alrt.setCancelable(false);

                alrt.setPositiveButton(okTitle,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                alertWindowCallback(cb_handle, 0);
                            }
                        });

                alrt.setNegativeButton(cancelTitle,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                alertWindowCallback(cb_handle, 1);
                            }
                        });

                if (thirdTitle != null)
                {
                    alrt.setNeutralButton(thirdTitle,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    alertWindowCallback(cb_handle, 2);
                                }
                            });
                }

                alrt.show();

            }
        });
    }

    /**
     * space is in bytes and must be strictly less than the free bytes on the data partition; an
     * equal count returns false.
     */
    public static boolean systemIsEnoughSpace(int space){
        StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        // getAvailableBytes exists from API 18. The older path multiplies in long, so large
        // storage does not overflow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return stat.getAvailableBytes() > space;
        } else {
            return ((long)stat.getAvailableBlocks() * stat.getBlockSize()) > space;
        }
    }

    /**
     * Uses the real metrics of the whole display, so system bars are included, unlike
     * androidIsPhoneDevice. Returns -1 when the activity, window manager or display is missing.
     */
    public static float getDiagonalInInches() {
        /* init variables */
        DisplayMetrics displayMetrics;
        Display display;
        WindowManager windowManager;

        /* get activity */
        Activity activity = Cocos2dxActivity.getActivity();

        /* check whether activity is valid */
        if(activity == null) {
            return -1.0f;
        }

        /* create displayMetrics */
        displayMetrics = new DisplayMetrics();

        /* get window manager and check it for validness */
        windowManager = activity.getWindowManager();

        if(windowManager == null) {
            return -1.0f;
        }

        /* check default display */
        display = windowManager.getDefaultDisplay();

        if(display == null) {
            return -1.0f;
        }
        display.getRealMetrics(displayMetrics);

        /* calculate inches */
        return (float) Math.sqrt(
                Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2) +
                        Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2));
    }

    /**
     * Returns null below API 28, when the activity, window, decor view or insets are missing
     * (insets exist only once the view is attached), or when the screen has no cutout.
     */
    @TargetApi(Build.VERSION_CODES.P)
    private static DisplayCutout getDisplayCutout() {

        /* check whether there is support for cutout mode */
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            /* get activity */
            Activity activity = Cocos2dxHelper.getActivity();

            if(activity == null) {
                return null;
            }

            /* get window and check it */
            Window window = activity.getWindow();

            if(window == null) {
                return null;
            }

            /* get decor view and check it */
            View decorView = window.getDecorView();

            if(decorView == null) {
                return null;
            }

            /* get root window inset and check it */
            WindowInsets insets = decorView.getRootWindowInsets();

            if(insets == null) {
                return null;
            }

            /* return display cutout structure */
            return insets.getDisplayCutout();
        }

        return null;
    }

    /**
     * Returns the top safe inset in pixels from the display cutout, or 0 below API 28 or without a
     * cutout; the bottom, left and right getters below follow the same steps.
     */
    public static int getSafeInsetTop() {

        /* check whether there is support for cutout mode */
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            /* get display cutout structure and check it */
            DisplayCutout cutout = getDisplayCutout();

            if(cutout == null) {
                return 0;
            }
            /* return safe inset top padding */
            return cutout.getSafeInsetTop();
        }
        return 0;
    }

    public static int getSafeInsetBottom() {

        /* check whether there is support for cutout mode */
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            /* get display cutout structure and check it */
            DisplayCutout cutout = getDisplayCutout();

            if(cutout == null) {
                return 0;
            }

            /* return safe inset bottom padding */
            return cutout.getSafeInsetBottom();
        }
        return 0;
    }

    public static int getSafeInsetLeft() {

        /* check whether there is support for cutout mode */
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            /* get display cutout structure and check it */
            DisplayCutout cutout = getDisplayCutout();

            if(cutout == null) {
                return 0;
            }

            /* return safe inset left padding */
            return cutout.getSafeInsetLeft();
        }
        return 0;
    }

    public static int getSafeInsetRight() {

        /* check whether there is support for cutout mode */
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            /* get display cutout structure and check it */
            DisplayCutout cutout = getDisplayCutout();

            if(cutout == null) {
                return 0;
            }

            /* return safe inset right padding */
            return cutout.getSafeInsetRight();
        }
        return 0;
    }
}
