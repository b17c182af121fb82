/*
 * Connects a Cocos2d-x game to Android services through static methods that share one instance.
 * Sign-in, achievement and lifecycle calls are passed to the implementation held in
 * mImplemetation. That field stays null until initGameServiceGooglePlay runs, and until then each
 * of those calls does nothing. Push notifications and the Firebase player id go straight to the
 * running Cocos2dxActivity instead. checkAppVersions downloads a store page, pulls a version
 * string out of it with two regular expressions, and hands it to native code through
 * checkAppVersionsCallback together with the installed version name.
 */
package com.pelbelix;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.TimeZone;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BGameService {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and every static
     * entry point reads this same object.
     */
    private static final BGameService mInstance = new BGameService();
    
    /**
     * Set only by initGameServiceGooglePlay; initGameServiceAmazon leaves it untouched, so after
     * that call alone the delegating methods still do nothing.
     */
    BGameServiceImplementation mImplemetation = null ;
    static Logger log = Logger.getLogger(BGameService.class.getName());

	/**
	 * Returns capture group 1 of the first match, or null when nothing matches or the pattern does
	 * not compile; the loop never gets past its first iteration. The pattern must define at least
	 * one group.
	 */
	private String getAppVersion(String s_patt, String input_str)
	{
		try {
			Pattern ptn = Pattern.compile(s_patt);
			if (ptn != null) {
				Matcher matcher = ptn.matcher(input_str);
				if (matcher != null) {
					while(matcher.find()) {
						return matcher.group(1);
					}
				}
			}
		}
		catch(PatternSyntaxException e) {
			e.printStackTrace();
		}
    	return null;
	}
	
	
    /**
     * Reads the whole page into one string and narrows it in two passes. The first pattern
     * isolates the markup after the Current Version label, and the second takes the text between
     * its marker and the next closing tag. Returns null on an I/O failure or when either pass
     * finds nothing.
     */
    private String getPlayStoreAppVersion(String storePageUrl)
    {
        StringBuilder _appStorePage = null;
        try {
            URL url = new URL(storePageUrl);

            // open a connection
            URLConnection connection = url.openConnection();

            // and a reader to grab the html content
            if(connection != null)
            {
	            // Request properties have to be set before getInputStream connects; after that,
	            // URLConnection rejects them.
	            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6");
	            // try-with-resources closes the reader even if a read throws; lines are joined
	            // without separators, so the patterns see one continuous line.
	            try (BufferedReader in = new BufferedReader( new InputStreamReader(connection.getInputStream())))
	            {
		            String inputLine;
		            _appStorePage= new StringBuilder();
		            while ((inputLine = in.readLine()) != null)
		            {
		                _appStorePage.append(inputLine);
		            }
	            }
            }
            else
            {
            	return null;
            }
            String _scanStr = _appStorePage.toString();
            
            String _pattern0 = "<div[^>]*?>Current\\sVersion</div><span[^>]*?>(.*?)><div[^>]*?>(.*?)><span[^>]*?>(.*?)</span>";
            String _pattern1 = "htlgb\">([^<]*)</s";
            _scanStr = getAppVersion(_pattern0,_scanStr);
            if(_scanStr == null)
            	return null;
            return getAppVersion(_pattern1,_scanStr);
        } catch (IOException e) {
        	log.info("getPlayStoreAppVersion IOException "+e.getMessage());
            e.printStackTrace();
        }
        return null;
    }
    
    public static void checkAppVersions(String _storePageUrl)
    {
    	log.info("public static void checkAppVersions");
    	// Runs the blocking network fetch on the calling thread; a null store version is still
    	// passed to the callback.
    	String _playStoreAppVersion = getInstance().getPlayStoreAppVersion(_storePageUrl);
		
    	try {
			Context _context = Cocos2dxActivity.getContext();
			// If the package lookup throws NameNotFoundException, the callback is skipped and
			// native code gets no answer.
			String _installedVersionString= _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName;
			checkAppVersionsCallback(_playStoreAppVersion, _installedVersionString);
		} catch (PackageManager.NameNotFoundException e) {
		}
    }
    
    /**
     * Upper-cases only the first character: "abc" becomes "Abc", a string that already starts
     * upper-case is returned unchanged, and null or empty gives "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
    
    public static int getLocalTimeZoneOffsetFromGMT()
    {
    	java.util.TimeZone tz = TimeZone.getDefault();
    	// The offset for the current instant includes daylight saving; integer division truncates
    	// toward zero, so +5:30 (19800000 ms) gives 5 and -3:30 gives -3.
    	int offsetInHours = tz.getOffset(System.currentTimeMillis())/60/60/1000;
    	return offsetInHours;
    }
    
    public static String getDeviceType()
    {
    	String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The case-insensitive prefix check keeps the maker from being repeated: maker "abc" with
        // model "abc X1" gives "Abc X1", and with model "X1" it also gives "Abc X1".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static String getOSVersion()
    {
    	return Build.VERSION.RELEASE;
    }
    
    public static BGameService getInstance(){
        return mInstance;
    }
    
    public static void initGameServiceGooglePlay(){
    	mInstance.mImplemetation = new BGameServiceGooglePlay();
    }
    
    public static void initGameServiceAmazon(){
    }
    
    public Cocos2dxActivity getGameActivity(){
        return (Cocos2dxActivity) Cocos2dxActivity.getContext();
    }
    
    public static void callOnStartEvent() {
        if(mInstance.mImplemetation != null){
    	    mInstance.mImplemetation.callOnStartEvent();
        }
    }

    public static void callOnStopEvent() {
        if(mInstance.mImplemetation != null){
            mInstance.mImplemetation.callOnStopEvent();
        }
    }

    /**
     * authRespond is how the Google Play implementation reports each sign-in outcome back to
     * native code.
     */
    public static native void authRespond(boolean result, String playerId, String accessToken, String error);
    public static native void authRespondWithAccessToken(boolean result, String playerId, String accessToken, String error);
    public static native void checkAppVersionsCallback(String versionFromStore,String actualVersion);
    
    public static void showPlayerLoginView(){
    	if(mInstance.mImplemetation != null){
    		mInstance.mImplemetation.showPlayerLoginView();
        }
    }

    public static void showGamePlayerLoginView(){
    	if(mInstance.mImplemetation != null){
    		mInstance.mImplemetation.showGamePlayerLoginView();
        }
    }

    public static void setPlayerIdForFirebase(String playerId){
        
        Cocos2dxActivity.getActivity().setPlayerIdForFirebase(playerId);
        
    }


    
    public static void authentificatePlayer(){
    	Log.d(BGameServiceGooglePlay.TAG,"BGameService authentificatePlayer 1");
    	if(mInstance.mImplemetation != null){
    		Log.d(BGameServiceGooglePlay.TAG,"BGameService authentificatePlayer 2");
    		mInstance.mImplemetation.playerLogin();
        }
    }
    
    public static void playerLogout(){
    	if(mInstance.mImplemetation != null){
    		mInstance.mImplemetation.playerLogout();
        }
    }
    
    public static void checkAuthentificatedAccessToken(){
    	if(mInstance.mImplemetation != null){
    		mInstance.mImplemetation.checkAuthentificatedAccessToken();
        }
    }
    
    public static void postAchievement(String achievementId, float completionPercentage,int value)
    {
    	if(mInstance.mImplemetation != null){
    		mInstance.mImplemetation.postAchievement(achievementId , completionPercentage,value);
        }
    }
    
    public static void showAchievementsView()
    {
    	if(mInstance.mImplemetation != null){
    		mInstance.mImplemetation.showAchievementsView();
        }
    }
    
    public static void sendLocalPush(String _text, float _local_id) {
        Cocos2dxActivity.getActivity().notifySendLocalPush( _text, _local_id);
    }

    public static void cancelAllLocalPushes() {
        Cocos2dxActivity.getActivity().notifyCancelAllLocalPushes();
    }

    public static void sendNotificationPush(String _text, float _notification_id) {
        Cocos2dxActivity.getActivity().notifySendLocalPush( _text, _notification_id);
    }
    
    public static void cancelAllNotificationPushes() {
    	
        Cocos2dxActivity.getActivity().notifyCancelAllLocalPushes();
    }

    /**
     * Passes activity results to the implementation, which acts only on its sign-in request code.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data){
    	Log.w("BGameService", "BGameService onActivityResult");
    	if(mInstance.mImplemetation != null){
    		mInstance.mImplemetation.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    public static void onStart(){
    	if(mInstance.mImplemetation != null){
    		mInstance.mImplemetation.onStart();
        }
    }
    
    public static void onResume(){
    	if(mInstance.mImplemetation != null){
    		mInstance.mImplemetation.onResume();
        }
    }
}
