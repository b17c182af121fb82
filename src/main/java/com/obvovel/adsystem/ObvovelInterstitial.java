/*
 * Shows two kinds of full-screen interstitial ads. One is a fixed-layout ad built from server JSON
 * fields (id, text, image URL, install link). The other is a custom ad whose views are described
 * by an ad.json inside a downloaded zip package. Refresh hands the server JSON to two background
 * HandlerThreads, one per kind, which load content into the AD_NEXT slot of oldAds or newAds. Show
 * or ShowCustom then copy that slot to AD_ON_SCREEN and attach the built view to the ad system's
 * root view through a post to the UI thread. Each show method first checks the other array's
 * on-screen slot, so only one kind is displayed at a time. A shared-preferences flag controls
 * whether cached JSON is replayed and whether a closed ad counts as used up and is reported as
 * removed.
 */
package com.obvovel.adsystem;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvovel.adsystem.Parameters.ELogLevels;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;

public class ObvovelInterstitial extends Module {

    private static final String TAG = "AdSystem: NI";

    // Parameters
    private final Map<Integer, Object> parameters;

    // Interstitial listener for connecting AS and App
    final IObvovelInterstitial listener;

    /**
     * Each ad kind has its own background thread, so a slow custom package download does not hold
     * up the fixed-layout ad. Both threads are started in the constructor and quit in Release.
     */
    private HandlerThread oldInterstitialsThread = new HandlerThread("oldInterstitialsThread", Process.THREAD_PRIORITY_BACKGROUND);
    private HandlerThread newInterstitialsThread = new HandlerThread("newInterstitialsThread", Process.THREAD_PRIORITY_BACKGROUND);

    /**
     * Bound to the two threads' loopers in the constructor. Refresh and OnLanguageChanged post all
     * of their loading work here rather than running it on the caller's thread.
     */
    private Handler oldInterstitialsHandler;
    private Handler newInterstitialsHandler;

    // Button texts
    private String buttonInstallText = "Install";
    private String buttonNoThanksText = "No Thanks";

    // Pointers for old Ad System ad scheme
    private static final int AD_ON_SCREEN = 0;
    /**
     * Slot holding the loaded ad that is waiting to be shown. Show copies it into AD_ON_SCREEN
     * without clearing it, so both slots can reference the same object while the ad is displayed.
     */
    private static final int AD_NEXT = 1;
    /**
     * Length of both slot arrays: one on-screen slot and one next slot.
     */
    private static final int AD_COUNT = 2;

    // Array of current and next interstitial
    private final AdContentDefault[] oldAds = new AdContentDefault[AD_COUNT];

    /**
     * Static, so it is shared by every instance and serialises LoadWithLocale and UpdateAdPackage,
     * which write into the same cache folders. UpdateAdPackage is entered from LoadWithLocale
     * while this lock is already held, which works because Java monitors are reentrant.
     */
    private final static Object lock = new Object();

    /**
     * Passed to the Removed callbacks. asInt returns the explicit number given to each constant,
     * not its ordinal.
     */
    public static enum ERemoveReason {
        UNKNOWN(0),
        USED(1),
        EXPIRED(2),
        LOAD_FAILED(3),
        LANGUAGE_CHANGED(4),
        ;

        private final int value;
        ERemoveReason(int value) {
            this.value = value;
        }
        public int asInt() {
            return value;
        }
    }

    /**
     * Identifies the button in the press, close and error callbacks. NONE (-1) is what the close
     * callbacks receive when Hide or HideCustom takes the ad down without a button press.
     */
    public static enum EButton {
        NONE(-1),
        INSTALL(0),
        CLOSE(1),
        LINK(2),
        ;

        private final int value;
        EButton(int value) {
            this.value = value;
        }
        public int asInt() {
            return value;
        }
    }

    /**
     * The click handlers here only report NO_INTERNET_CONNECTION, and only when Install or Link is
     * pressed while offline.
     */
    public static enum EInterstitialError {
        NONE(-1),
        NO_INTERNET_CONNECTION(0),
        ;

        private final int value;
        EInterstitialError(int value) {
            this.value = value;
        }
        public int asInt() {
            return value;
        }
    }

    /**
     * Callbacks to the host. The plainly named methods concern the fixed-layout ad in oldAds, and
     * the Custom ones concern the package ad in newAds. Button presses are called directly from
     * click handlers; the other shown notifications are queued through GetAdSystem().AddCallback.
     */
    public interface IObvovelInterstitial {
        void OnObvovelInterstitialReloaded();
        void OnObvovelInterstitialShow();
        void OnObvovelInterstitialClose(EButton result);
        void OnObvovelInterstitialButtonPress(EButton button);
        void OnObvovelInterstitialButtonWithError(EButton button, EInterstitialError error);
        /**
         * Receives the flipped copy made by RequestImageBitmap, or null with width and height 0
         * when no ad is loaded.
         */
        void OnObvovelInterstitialImageBitmapReady(Bitmap bitmap, int width, int height);
        void OnObvovelInterstitialRemoved(ERemoveReason reason);

        void OnObvovelInterstitialCustomReloaded();
        void OnObvovelInterstitialCustomShow();
        void OnObvovelInterstitialCustomClose(EButton result);
        void OnObvovelInterstitialCustomButtonPress(EButton button);
        void OnObvovelInterstitialCustomButtonWithError(EButton button, EInterstitialError error);
        void OnObvovelInterstitialCustomRemoved(ERemoveReason reason);
    }

    /**
     * Create picks one strategy per API level. From Honeycomb on, View.setAlpha is used directly;
     * older versions imitate a fixed alpha with a zero-length animation.
     */
    private static abstract class AlphaSetter {
        public static AlphaSetter Create() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? new HoneycombAlphaSetter() : new BaseAlphaSetter();
        }

        public abstract void SetAlpha(View view, float alpha);

        private static class BaseAlphaSetter extends AlphaSetter {
            private BaseAlphaSetter() {
                super();
            }

            @Override
            public void SetAlpha(View view, float alpha) {
                // Start and end alpha are equal, the duration is zero, and fill-after keeps the
                // end state, so the view stays at that alpha. Starting another animation on the
                // same view would replace this one and drop the alpha.
                AlphaAnimation alphaAnim = new AlphaAnimation(alpha, alpha);
                alphaAnim.setStartTime(0);
                alphaAnim.setDuration(0);
                alphaAnim.setFillAfter(true);
                view.startAnimation(alphaAnim);
            }
        };

        private static class HoneycombAlphaSetter extends AlphaSetter {
            private HoneycombAlphaSetter() {
                super();
            }

            @Override
            public void SetAlpha(View view, float alpha) {
                view.setAlpha(alpha);
            }
        };
    }

    /**
     * Square whose side is the shorter screen side in pixels; for example, a 1080 by 1920 display
     * gives 0,0,1080,1080. All custom-ad coordinates, sizes and font sizes are fractions of this
     * square.
     */
    protected final Rect baseRect;

    private final AlphaSetter alphaSetter = AlphaSetter.Create();

    public ObvovelInterstitial(Communicator communicator, IObvovelInterstitial listener, Map<Integer, Object> parameters) {
        super(communicator, "ObvovelInterstitial");
        // This key holds the comma-free list of supported languages that LoadWithLocale reads;
        // construction fails at once when it is missing.
        Assert.assertNotNull("Obvovel Interstitials languages wasn't set!",parameters.get(Parameters.EKey.NORDCURRENTINTERSTITIALS_LANGUAGES));

        // The threads must be started before getLooper is called. On a started thread, getLooper
        // waits until the looper exists, so the handlers below always get a live looper.
        oldInterstitialsThread.start();
        newInterstitialsThread.start();

        oldInterstitialsHandler = new Handler(oldInterstitialsThread.getLooper());
        newInterstitialsHandler = new Handler(newInterstitialsThread.getLooper());

        this.parameters = parameters;
        this.listener = listener;
        // newAds is declared further down, but as an instance field initialiser it is created
        // before this constructor body runs, so indexing it here is valid.
        for (int i = 0; i < AD_COUNT; ++i) {
            oldAds[i] = null;
            newAds[i] = null;
        }

        // Needs the host activity at construction time, because baseRect is fixed once from the
        // display size and never updated afterwards.
        DisplayMetrics displayMetrics = GetAdSystem().GetActivity().getResources().getDisplayMetrics();

        // Square base area sized by the shorter screen side
        int baseWidth = displayMetrics.widthPixels > displayMetrics.heightPixels ? displayMetrics.heightPixels : displayMetrics.widthPixels;

        baseRect = new Rect(0, 0, baseWidth, baseWidth);

        this.PostInit();
    }

    /**
     * Stops both loopers after the base release. Any refresh or language work still queued on them
     * is dropped.
     */
    @Override
    public void Release() {
        super.Release();
        oldInterstitialsThread.quit();
        newInterstitialsThread.quit();
    }

    /**
     * Data of one fixed-layout ad plus its view. layout is created by BuildLayout on each show and
     * cleared once RemoveOldStyleAdView's UI step has detached it. shouldCallbackReload marks the
     * ad as used, so Show refuses it until Refresh clears the flag.
     */
    private static class AdContentDefault {
        private final int interstitialId;
        private final String interstitialText;
        private final Uri interstitialInstallLink;
        private final String interstitialImageLink;
        private RelativeLayout layout = null;
        private boolean shouldCallbackReload = false;
        private final Bitmap bitmap;
        private final ObvovelInterstitial ni;

        private AdContentDefault(int interstitialId, String interstitialText, Uri interstitialInstallLink, String interstitialImageLink, Bitmap bitmap, ObvovelInterstitial ni) {
            this.interstitialId = interstitialId;
            this.interstitialText = interstitialText;
            this.interstitialInstallLink = interstitialInstallLink;
            this.interstitialImageLink = interstitialImageLink;
            this.bitmap = bitmap;
            this.ni = ni;
        }

        /**
         * Builder whose Build returns null when any field is missing. Callers treat null as a
         * failed load and keep whatever ad they had.
         */
        static class Factory {
            private ObvovelInterstitial ni = null;
            private Integer id = 0;
            private String text = null;
            private Uri installLink = null;
            private String imageLink = null;
            private Bitmap bitmap = null;

            Factory() {}

            Factory ObvovelInterstitial(ObvovelInterstitial ni) {
                this.ni = ni;
                return this;
            }
            Factory Id(int id) {
                this.id = id;
                return this;
            }
            Factory Text(String text) {
                this.text = text;
                return this;
            }
            Factory InstallLink(Uri installLink) {
                this.installLink = installLink;
                return this;
            }
            /**
             * Downloads and decodes the image synchronously inside the builder chain, so it has to
             * run off the UI thread; Refresh calls it on the old-ad handler. A missing
             * FeatureImage arrives as an empty string, so new URL fails, the exception is only
             * logged, bitmap stays null, and Build then returns null.
             */
            Factory Image(String imageLink) {
                this.imageLink = imageLink;
                if (this.imageLink != null) {
                    try {
                        URL imageUrl = new URL(imageLink);
                        URLConnection connection = imageUrl.openConnection();
                        connection.setUseCaches(true);
                        // Caching is allowed, but max-stale=0 asks that no stale cached copy be
                        // accepted.
                        connection.addRequestProperty("Cache-Control", "max-stale=0");
                        try (InputStream inputStream = connection.getInputStream()) {
                            bitmap = BitmapFactory.decodeStream(inputStream);
                        }
                    }
                    catch (Exception e) {
                        Log.w(TAG, "Unable to load image: " + e.getMessage());
                    }
                }
                return this;
            }
            /**
             * Only null is rejected, so an empty text from optString still produces an ad. An
             * undecodable or missing image is the usual reason for a null result.
             */
            AdContentDefault Build() {
                if (this.id == null) return null;
                if (this.text == null) return null;
                if (this.installLink == null) return null;
                if (this.imageLink == null) return null;
                if (this.bitmap == null) return null;
                if (this.ni == null) return null;
                return new AdContentDefault(this.id, this.text, this.installLink, this.imageLink, this.bitmap, this.ni);
            }
        }

        /**
         * Builds the full-screen view on the thread that calls Show; attaching it happens later on
         * the UI thread. Returns false when the ad system has no root view. Orientation comes from
         * the root's measured size: 1080 wide by 1920 high gives portrait, which stacks image,
         * text and buttons vertically. Landscape puts the image beside a column of text and
         * buttons.
         */
        public boolean BuildLayout(String buttonInstallText, String buttonNoThanksText) {
            final Activity activity = ni.GetAdSystem().GetActivity();

            RelativeLayout rootView = ni.GetAdSystem().GetRootView();
            if(rootView == null)
                return false;

            final boolean portrait = rootView.getMeasuredWidth() < rootView.getMeasuredHeight();

            layout = new RelativeLayout(activity);
            // Sized to the root view's measured size, so the root must already have been measured;
            // otherwise the layout collapses to 0 by 0.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(rootView.getMeasuredWidth(), rootView.getMeasuredHeight());
            layout.setLayoutParams(layoutParams);
            layout.setBackgroundColor(Color.argb(255, 0, 0, 0));

            TextView blackout = new TextView(activity);
            blackout.setText(" ");
            blackout.setGravity(Gravity.CENTER);

            // This blank view covers the whole layout behind the content.
            layout.addView(blackout, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setGravity(Gravity.CENTER);
            linearLayout.setOrientation(portrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            Button buttonNoThanks = new Button(activity);
            buttonNoThanks.setText(buttonNoThanksText);
            // In portrait the width is the shorter side and in landscape the height is, so each
            // button is a third of the shorter side; for example, 1080 / 3 = 360 px.
            buttonNoThanks.setWidth((portrait ? rootView.getWidth() : rootView.getHeight()) / 3);
            buttonNoThanks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ni.listener != null) {
                        ni.listener.OnObvovelInterstitialButtonPress(EButton.CLOSE);
                    }
                    // The press is reported at once, while the close callback from
                    // RemoveOldStyleAdView is queued. The host therefore sees ButtonPress(CLOSE)
                    // before Close(CLOSE).
                    ni.RemoveOldStyleAdView(EButton.CLOSE);
                }
            });

            Button buttonInstall = new Button(activity);
            buttonInstall.setText(buttonInstallText);
            buttonInstall.setWidth((portrait ? rootView.getWidth() : rootView.getHeight()) / 3);
            buttonInstall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ni.listener != null) {
                        ni.listener.OnObvovelInterstitialButtonPress(EButton.INSTALL);
                    }
                    // With a connection, the refresh-from-cache flag is cleared first, so
                    // RemoveOldStyleAdView counts the ad as used and reports it removed; then the
                    // install link is opened. Without a connection, the ad stays on screen and
                    // only the error callback is queued.
                    if(Utils.IsInternetAvailable(activity)) {
                        ni.SetRefreshFromCache(false);
                        ni.RemoveOldStyleAdView(EButton.INSTALL);
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, interstitialInstallLink);
                            activity.startActivity(intent);
                        }
                        catch (ActivityNotFoundException e) {
                            if (ni.Communicator().LogLevelEnabled(ELogLevels.ALL)) {
                                Log.w(TAG, "Unable to open instal link: " + e.getMessage());
                            }
                        }
                    } else {
                        ni.GetAdSystem().AddCallback(new Runnable() {
                            @Override
                            public void run() {
                                if (ni.listener != null) {
                                    ni.listener.OnObvovelInterstitialButtonWithError(EButton.INSTALL, EInterstitialError.NO_INTERNET_CONNECTION);
                                }
                            }
                        });
                    }
                }
            });

            LinearLayout buttonLayout = new LinearLayout(activity);
            buttonLayout.addView(buttonInstall);
            buttonLayout.addView(buttonNoThanks);
            buttonLayout.setGravity(Gravity.CENTER);
            // The gap above the buttons is a thirteenth of the root height; for example, 1920 / 13
            // = 147 px.
            buttonLayout.setPadding(0, rootView.getHeight() / 13, 0, 0);

            TextView textIAP = new TextView(activity);
            textIAP.setText(interstitialText);
            textIAP.setGravity(Gravity.CENTER);
            // Side padding is a tenth of the width on each side (108 px at 1080 wide), and the top
            // gap uses the same thirteenth of the height as the buttons.
            textIAP.setPadding(rootView.getWidth() / 10, rootView.getHeight() / 13, rootView.getWidth() / 10, 0);

            // size is a thirteenth of the longer side (1920 / 13 = 147 in portrait). The image is
            // rounded into a 4 * size square, 588 px here. The padding puts a size-wide gap above
            // the image in portrait and to its left in landscape.
            int size = (portrait ? rootView.getHeight() : rootView.getWidth()) / 13;
            ImageView imageViewIAP = new ImageView(activity);
            imageViewIAP.setPadding(portrait ? 0 : size, portrait ? size : 0, 0, 0);
            imageViewIAP.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageViewIAP.setImageBitmap(Utils.GetRoundedCornerBitmap(bitmap, size * 4, size * 4));

            if (portrait) {
                linearLayout.addView(imageViewIAP);
                linearLayout.addView(textIAP);
                linearLayout.addView(buttonLayout);
            } else {
                LinearLayout buttonsAndText = new LinearLayout(activity);
                buttonsAndText.setGravity(Gravity.CENTER);
                buttonsAndText.setOrientation(LinearLayout.VERTICAL);
                buttonsAndText.addView(textIAP);
                buttonsAndText.addView(buttonLayout);
                linearLayout.addView(imageViewIAP);
                linearLayout.addView(buttonsAndText);
            }

            layout.addView(linearLayout);
            return true;
        }

    }

    /**
     * Refuses when a custom ad is on screen, when a fixed-layout ad already is, after a language
     * change until Refresh rebuilds the ad, when nothing is loaded, or when the loaded ad is
     * marked used. On success, the on-screen slot is set at once, while attaching the view and the
     * show callback happen later.
     */
    public boolean Show() {

        final RelativeLayout rootView = GetAdSystem().GetRootView();
        if(rootView == null)
            return false;

        synchronized (newAds) {
            if (newAds[AD_ON_SCREEN] != null)
                return false;
        }

        synchronized (oldAds) {
            if (!languageChanged && oldAds[AD_ON_SCREEN] == null && oldAds[AD_NEXT] != null && !oldAds[AD_NEXT].shouldCallbackReload)
            {
                try {
                    oldAds[AD_NEXT].BuildLayout(buttonInstallText, buttonNoThanksText);
                } catch (Exception e) {
                    if (Communicator().LogLevelEnabled(ELogLevels.ALL)) {
                        Log.e(TAG, "Unable to build interstitial: " + e.getMessage());
                    }
                    return false;
                }

                // Failure is detected through the layout field, not through BuildLayout's return
                // value.
                if (oldAds[AD_NEXT].layout == null)
                    return false;

                // The same object now sits in both slots. AD_NEXT is kept so RemoveOldStyleAdView
                // can compare ids, and the ad can be shown again later if it is not marked used.
                this.oldAds[AD_ON_SCREEN] = this.oldAds[AD_NEXT];

                // Views are only added on the UI thread; the layout built here is taken along, so a
                // removal that runs first takes it off again.
                final RelativeLayout layout = oldAds[AD_NEXT].layout;
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        layout.setVisibility(View.VISIBLE);
                        rootView.addView(layout);
                        rootView.bringChildToFront(layout);
                    }
                });

                GetAdSystem().AddCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.OnObvovelInterstitialShow();
                        }
                    }
                });
            }
            else
                return false;
        }

        return true;
    }

    /**
     * Runs the same removal as the No Thanks button but reports NONE and sends no button-press
     * callback.
     */
    public void Hide() {
        this.RemoveOldStyleAdView(EButton.NONE);
    }

    /**
     * Mirror of Show for the package ad. It also requires localeData, which is null until
     * LoadWithLocale succeeds and while a language reload is running. Views are built on the
     * caller's thread from files already unpacked in the cache.
     */
    public boolean ShowCustom() {
        final RelativeLayout rootView = GetAdSystem().GetRootView();
        if(rootView == null)
            return false;

        synchronized (oldAds) {
            if (oldAds[AD_ON_SCREEN] != null){
                return false;
            }
        }

        synchronized (newAds) {
            if (newAds[AD_ON_SCREEN] != null || newAds[AD_NEXT] == null || newAds[AD_NEXT].localeData == null ||  newAds[AD_NEXT].shouldCallbackReload)
                return false;

            try {
                newAds[AD_NEXT].BuildCustomInterstitialView();
            } catch (Exception e) {
                if (Communicator().LogLevelEnabled(ELogLevels.ALL)) {
                    Log.e(TAG, "Unable to build cutom interstitial: " + e.getMessage());
                }
                return false;
            }

            // BuildCustomInterstitialView can return true with a null frame, so the frame is what
            // decides success.
            if (newAds[AD_NEXT].frame == null)
                return false;

            newAds[AD_ON_SCREEN] = newAds[AD_NEXT];
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    // Fades from 0 to 1 while growing from half size, both over 250 ms. The pivot
                    // is the centre of baseRect, for example 540,540 for a 1080 square, which is
                    // also the frame's centre because the frame is baseRect-sized.
                    Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                    alphaAnimation.setInterpolator(new AccelerateInterpolator());
                    alphaAnimation.setDuration(250);

                    Animation scaleAnimation = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, baseRect.width() / 2, baseRect.height() / 2);
                    scaleAnimation.setInterpolator(new AccelerateInterpolator());
                    scaleAnimation.setDuration(250);

                    AnimationSet anims = new AnimationSet(true);
                    anims.addAnimation(alphaAnimation);
                    anims.addAnimation(scaleAnimation);
                    anims.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    // The on-screen slot is read again when this runnable runs on the UI thread,
                    // not when it was posted.
                    RelativeLayout layout = newAds[AD_ON_SCREEN].frame;
                    if (layout == null)
                        return;

                    // The animation is set before the view is attached and starts when the view is
                    // first drawn.
                    layout.startAnimation(anims);
                    layout.setVisibility(View.VISIBLE);
                    rootView.addView(layout);
                    rootView.bringChildToFront(layout);
                }
            });

            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.OnObvovelInterstitialCustomShow();
                    }
                }
            });
        }

        return true;
    }

    public void HideCustom() {
        this.RemoveNewStyleAdView(EButton.NONE);
    }

    /**
     * Set by Refresh from FeatureReward (0 when absent) on the refresh caller's thread. It is
     * volatile so readers on other threads see the latest value.
     */
    private volatile int installRewardCount = 0;
    public int GetInstallRewardCount() {
        return installRewardCount;
    }

    /**
     * FeatureRewardType from the last Refresh, or -1 when the JSON has none.
     */
    private volatile int installRewardType = -1;
    public int GetInstallRewardType() {
        return installRewardType;
    }

    public String GetImageLink() {
        // These getters read AD_NEXT once without the lock, so they may see a value that a refresh
        // thread is about to replace.
        final AdContentDefault ad = oldAds[AD_NEXT];
        if (ad != null) {
            return ad.interstitialImageLink;
        }

        return null;
    }

    public String GetInstallLink() {
        final AdContentDefault ad = oldAds[AD_NEXT];
        // The install link is never null here, because the Factory refuses to build an ad without
        // one.
        if (ad != null) {
            return ad.interstitialInstallLink.toString();
        }

        return null;
    }

    public String GetText() {
        final AdContentDefault ad = oldAds[AD_NEXT];
        if (ad != null) {
            return ad.interstitialText;
        }

        return null;
    }

    /**
     * Flips on the calling thread and passes the copy to the listener through AddCallback, leaving
     * the stored bitmap untouched. For example, a 512 by 256 image yields a 512 by 256 upside-down
     * copy, reported with those dimensions.
     */
    public void RequestImageBitmap() {
        final AdContentDefault ad = oldAds[AD_NEXT];
        if (ad == null)
        {
            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.OnObvovelInterstitialImageBitmapReady(null, 0, 0);
                    }
                }
            });

            return;
        }

        // Create vertically flipped bitmap
        Bitmap bitmap = ad.bitmap;
        Matrix flip = new Matrix();
        flip.preScale(1.0f, -1.0f);
        final Bitmap turnedBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), flip, false);

        GetAdSystem().AddCallback(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.OnObvovelInterstitialImageBitmapReady(turnedBmp, turnedBmp.getWidth(), turnedBmp.getHeight());
                }
            }
        });
    }

    /**
     * Null restores the English defaults. The texts are only used by the next BuildLayout, so an
     * ad already on screen keeps its labels.
     */
    public void SetButtonTexts(String buttonInstallText, String buttonNoThanksText){
        this.buttonInstallText = buttonInstallText;
        this.buttonNoThanksText = buttonNoThanksText;
        if(this.buttonInstallText == null)
            this.buttonInstallText = "Install";
        if(this.buttonNoThanksText == null)
            this.buttonNoThanksText = "No Thanks";
    }

    /**
     * Decides whether the closed ad is used up. It is when cached replay is off and either no next
     * ad exists or the next ad has the same id. The next ad is then flagged so Show refuses it
     * until Refresh clears the flag. A loaded custom ad is flagged too, so both kinds are retired
     * together. The two array locks are taken one after the other, never nested.
     */
    private void RemoveOldStyleAdView(final EButton button) {

        final boolean shouldRemoveOld;
        final boolean shouldRemoveNew;
        final AdContentDefault ad;

        synchronized (oldAds) {
            if (oldAds[AD_ON_SCREEN] == null)
                return;

            // For example, with the flag off, a shown id of 42 and a next id of 42 give true. If
            // Refresh has already placed id 43 in AD_NEXT, the result is false and 43 stays
            // showable.
            shouldRemoveOld = !ShouldRefreshFromCache() && (oldAds[AD_NEXT] == null || oldAds[AD_ON_SCREEN].interstitialId == oldAds[AD_NEXT].interstitialId);
            if (oldAds[AD_NEXT] != null) {
                oldAds[AD_NEXT].shouldCallbackReload = shouldRemoveOld;
            }

            // Clearing the on-screen slot inside the lock lets Show accept the next ad at once,
            // even before the UI thread has detached the old view.
            ad = oldAds[AD_ON_SCREEN];
            oldAds[AD_ON_SCREEN] = null;
            final RelativeLayout layout = ad.layout;

            final RelativeLayout rootView = GetAdSystem().GetRootView();
            if(rootView != null) {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs later on the UI thread; the layout shown is the one removed, so a
                        // rebuilt layout for the next show is not removed by mistake.
                        rootView.removeView(layout);
                        if (ad.layout == layout)
                            ad.layout = null;
                    }
                });
            }
        }

        synchronized (newAds) {
            // A custom ad is only retired alongside a used-up fixed-layout ad; a merely replaced
            // one leaves it alone.
            shouldRemoveNew = shouldRemoveOld && newAds[AD_NEXT] != null;
            if (shouldRemoveNew) {
                newAds[AD_NEXT].shouldCallbackReload = true;
            }
        }

        // The order the host sees is Close first, then Removed(USED) for the fixed-layout ad, then
        // CustomRemoved(USED) if the custom ad was retired too.
        GetAdSystem().AddCallback(new Runnable() {
            @Override
            public void run() {
                if (listener == null)
                    return;

                listener.OnObvovelInterstitialClose(button);

                if (shouldRemoveOld) {
                    listener.OnObvovelInterstitialRemoved(ERemoveReason.USED);
                }

                if (shouldRemoveNew) {
                    listener.OnObvovelInterstitialCustomRemoved(ERemoveReason.USED);
                }
            }
        });
    }

    /**
     * Uses the same used-up rule as the fixed-layout removal but compares package hashes. The
     * custom close callback waits for a 250 ms fade and shrink. AD_ON_SCREEN is only cleared when
     * that animation ends, so both Show and ShowCustom keep refusing while the ad animates out.
     */
    private void RemoveNewStyleAdView(final EButton button) {
        final boolean shouldRemoveOld;
        final boolean shouldRemoveNew;
        final RelativeLayout layout;

        synchronized (newAds) {
            if (newAds[AD_ON_SCREEN] == null)
                return;

            layout = newAds[AD_ON_SCREEN].frame;

            // Equal hashes mean the same package; for example, "abc" on screen and "abc" as next
            // counts as used with the flag off. A different next hash keeps the new package
            // showable.
            shouldRemoveNew = !ShouldRefreshFromCache() && (newAds[AD_NEXT] == null || newAds[AD_ON_SCREEN].interstitialHash.compareTo(newAds[AD_NEXT].interstitialHash) == 0);
            if (newAds[AD_NEXT] != null) {
                newAds[AD_NEXT].shouldCallbackReload = shouldRemoveNew;
            }
        }

        synchronized (oldAds) {
            shouldRemoveOld = shouldRemoveNew && oldAds[AD_NEXT] != null;
            if (shouldRemoveOld) {
                oldAds[AD_NEXT].shouldCallbackReload = true;
            }
        }

        // Queued before the fade-out starts, so the host receives CustomRemoved and Removed before
        // CustomClose.
        GetAdSystem().AddCallback(new Runnable() {
            @Override
            public void run() {
                if (listener == null)
                    return;

                if (shouldRemoveNew) {
                    listener.OnObvovelInterstitialCustomRemoved(ERemoveReason.USED);
                }

                if (shouldRemoveOld) {
                    listener.OnObvovelInterstitialRemoved(ERemoveReason.USED);
                }
            }
        });

        // A frame that already carries an animation gets no second fade-out, so repeated presses
        // during the fade start no further close callback.
        if (layout != null && layout.getAnimation() == null) {

            final RelativeLayout rootView = GetAdSystem().GetRootView();
            if (rootView == null)
                return;

            Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setInterpolator(new DecelerateInterpolator());
            alphaAnimation.setDuration(250);

            // Shrinks to half size around the centre of baseRect while fading to zero, matching
            // the show animation in reverse over the same 250 ms.
            Animation scaleAnimation = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f, baseRect.width() / 2, baseRect.height() / 2);
            scaleAnimation.setInterpolator(new DecelerateInterpolator());
            scaleAnimation.setDuration(250);

            final AnimationSet anims = new AnimationSet(true);
            anims.addAnimation(alphaAnimation);
            anims.addAnimation(scaleAnimation);
            anims.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Detaching happens in a later UI step. The on-screen slot is cleared under
                    // the lock, and only after that is the close queued.
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            rootView.removeView(layout);
                        }
                    });

                    synchronized (newAds) {
                        newAds[AD_ON_SCREEN] = null;
                    }

                    GetAdSystem().AddCallback(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.OnObvovelInterstitialCustomClose(button);
                            }
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // Started through the root view's queue because the close handlers may be called from
            // any thread.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    layout.startAnimation(anims);
                }
            });
        }
    }

    /* New Ad System starts here */

    private String language = "en";
    /**
     * Set by OnLanguageChanged, and cleared by the next fixed-layout refresh that reaches the load
     * step; while it is set, Show refuses the fixed-layout ad. It is read and written from several
     * threads without a lock.
     */
    private boolean languageChanged = false;

    /**
     * Custom-ad slots, guarded by synchronising on the array itself, with the same AD_ON_SCREEN
     * and AD_NEXT meaning as oldAds.
     */
    private final AdContentCustom[] newAds = new AdContentCustom[AD_COUNT];

    /**
     * One package ad: a zip URL, an install URI and a hash. LoadWithLocale fills localeData from
     * the unpacked files, and BuildCustomInterstitialView turns its Elements into views.
     * shouldCallbackReload marks the ad as used, as in the fixed-layout ad.
     */
    private static class AdContentCustom {
        /**
         * interstitialLocale selects the Dictionary entry for texts. interstitialLocaleFile names
         * the subfolder searched before base/ for images and fonts. adJson is the base ad.json or,
         * when a locale patch was loaded, the patch's one.
         */
        static class LocaleData {
            final String interstitialLocale;
            final String interstitialLocaleFile;
            final JSONObject adJson;

            LocaleData(String interstitialLocale, String interstitialLocaleFile, JSONObject adJson) {
                this.interstitialLocale = interstitialLocale;
                this.interstitialLocaleFile = interstitialLocaleFile;
                this.adJson = adJson;
            }
        }

        static class Factory {
            private ObvovelInterstitial ni = null;
            private URL link = null;
            private Uri installLink = null;
            private String hash = null;

            Factory() {}

            Factory ObvovelInterstitial(ObvovelInterstitial ni) {
                this.ni = ni;
                return this;
            }
            Factory Link(URL link) {
                this.link = link;
                return this;
            }
            Factory InstallLink(Uri uri) {
                this.installLink = uri;
                return this;
            }
            Factory Hash(String hash) {
                this.hash = hash;
                return this;
            }
            AdContentCustom Build() {
                if (this.ni == null) return null;
                if (this.link == null) return null;
                if (this.installLink == null) return null;
                if (this.hash == null) return null;
                return new AdContentCustom(ni, link, installLink, hash);
            }
        }
        private final ObvovelInterstitial ni;
        private final URL interstitialLink;
        private final Uri interstitialInstallUri;
        private final String interstitialName;
        private final String interstitialHash;

        private LocaleData localeData;
        private RelativeLayout frame = null;
        private boolean shouldCallbackReload = false;

        private AdContentCustom(ObvovelInterstitial ni, URL interstitialLink, Uri interstitialInstallUri, String interstitialHash) {
            this.ni = ni;
            this.interstitialLink = interstitialLink;
            this.interstitialInstallUri = interstitialInstallUri;
            this.interstitialHash = interstitialHash;

            // The name is the last path segment up to its first dot and becomes the cache
            // subfolder. For example, /ads/summer.v2.zip gives summer, and /ads/pkg with no dot
            // gives pkg.
            int lastSlashInd = interstitialLink.getFile().lastIndexOf("/") + 1;
            int dotInd = interstitialLink.getFile().indexOf(".", lastSlashInd);
            if (dotInd == -1) {
                dotInd = this.interstitialLink.getFile().length();
            }

            interstitialName = interstitialLink.getFile().substring(lastSlashInd, dotInd);
        }

        /**
         * Runs under the shared lock. It clears localeData first, so ShowCustom refuses during the
         * reload. Then it makes sure base/ is unpacked, reads base/ad.json and picks a locale.
         * When the package lists a localisation file for that locale, it downloads the locale
         * patch, whose ad.json replaces the base one. Any download or parse failure returns false
         * and leaves localeData null.
         */
        public boolean LoadWithLocale(String language, String supportedLanguages) {
            synchronized (lock) {
                localeData = null;

                // For example, cacheDir/ObvovelInterstitials/summer/, with base/ and locale
                // subfolders beneath it.
                String pkgPath = new File(ni.getCacheDir(), interstitialName) + "/";

                if (false == ni.UpdateAdPackage(this.interstitialLink, pkgPath, "base/", this.interstitialHash)) {
                    return false;
                }

                JSONObject adJson = parseJSONData(pkgPath, "base/ad.json");
                if (adJson == null) {
                    if (ni.Communicator().LogLevelEnabled(ELogLevels.ALL)) {
                        Log.w(TAG, "Unable to get custom ad json file from base");
                    }
                    return false;
                }

                JSONArray adLocalizations = adJson.optJSONArray("Localizations");
                JSONArray adLocalizationFiles = adJson.optJSONArray("LocalizationFiles");


                // When the device language is not in the supported list, it is used only if the ad
                // localises it. Otherwise, the device language replaces the app language only when
                // the ad lacks the app language. For example, supported "en,de", device "ja", app
                // "en" and Localizations [en, ja] give ja. Device "de", app "fr" and [en, de] give
                // de. Any result the ad does not list then falls back to en.
                String newLanguage = Device.LOCALE_LANG.toLowerCase(Locale.ENGLISH);
                String interstitialLocale = language;
                if (!supportedLanguages.isEmpty() && !supportedLanguages.contains(newLanguage)
                        ? adLocalizations != null && HasJSONArrayValue(adLocalizations, Device.LOCALE_LANG)
                        : adLocalizations == null || !HasJSONArrayValue(adLocalizations, interstitialLocale)) {
                    interstitialLocale = newLanguage;
                }
                if (adLocalizations == null || !HasJSONArrayValue(adLocalizations, interstitialLocale)) {
                    interstitialLocale = "en";
                }

                // Uses the chosen locale's patch when LocalizationFiles lists it, otherwise en. No
                // patch at all is loaded unless the resulting name is listed.
                String interstitialLocaleFile = adLocalizationFiles != null && HasJSONArrayValue(adLocalizationFiles, interstitialLocale) ? interstitialLocale : ("en" );

                if (adLocalizationFiles != null && HasJSONArrayValue(adLocalizationFiles, interstitialLocaleFile)) {
                    // The patch URL inserts _locale before the last dot of the package URL; for
                    // example, .../summer.zip becomes .../summer_de.zip, unpacked into the de/
                    // subfolder.
                    String link = interstitialLink.toString();
                    int dotInd = link.lastIndexOf(".");
                    try {
                        URL url = new URL(link.substring(0, dotInd) + "_" + interstitialLocaleFile + link.substring(dotInd));

                        // The patch's marker file uses the package hash and lives in the locale
                        // folder, so each patch is downloaded once per package hash.
                        if (false == ni.UpdateAdPackage(url, pkgPath, interstitialLocaleFile + "/", interstitialHash)) {
                            return false;
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        return false;
                    }

                    adJson = parseJSONData(pkgPath, interstitialLocaleFile + "/ad.json");
                    if (adJson == null) {
                        if (ni.Communicator().LogLevelEnabled(ELogLevels.ALL)) {
                            Log.w(TAG, "Unable to get custom ad json file from locale patch");
                        }
                        return false;
                    }
                }

                this.localeData = new LocaleData(interstitialLocale, interstitialLocaleFile, adJson);
                return true;
            }
        }

        /**
         * Creates a transparent, centred frame the size of baseRect and fills it from the
         * top-level Elements. It returns true even when nothing was built; an empty Elements array
         * leaves frame null, and callers test frame rather than the result.
         */
        public boolean BuildCustomInterstitialView() {

            if (this.localeData == null) {
                return false;
            }

            RelativeLayout frame = new RelativeLayout(ni.GetAdSystem().GetActivity());

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ni.baseRect.width(), ni.baseRect.height());
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            frame.setLayoutParams(layoutParams);
            frame.setBackgroundColor(Color.TRANSPARENT);

            JSONArray elements = localeData.adJson.optJSONArray("Elements");
            if(elements == null)
                return false;

            this.frame = !ArrayParser(frame, elements, ni.baseRect) ? null : frame;
            return true;
        }

        /**
         * The container is added only when Children is a non-empty array. Its children are
         * positioned against the same parentRect as the container itself, so their fractions still
         * map onto baseRect from that parent's origin.
         */
        private View GetContainer(RelativeLayout parent, JSONObject element, Rect parentRect)
        {
            RelativeLayout container = new RelativeLayout(ni.GetAdSystem().GetActivity());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    parentRect.width(), parentRect.height());

            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            parent.setLayoutParams(layoutParams);
            parent.setBackgroundColor(Color.TRANSPARENT);

            JSONArray elements = element.optJSONArray("Children");
            if(elements == null)
                return null;

            if (this.ArrayParser(container, elements, parentRect)) {
                parent.addView(container);
                return container;
            }

            return null;
        }

        /**
         * Entries that are not JSON objects are skipped, and an element that builds nothing does
         * not stop the loop. The result only tells whether the array had entries; for example, an
         * array with one unknown element still gives true.
         */
        private boolean ArrayParser(RelativeLayout parent, JSONArray array, Rect parentRect)
        {
            for(int elementIndex = 0; elementIndex < array.length(); ++elementIndex) {
                JSONObject element = array.optJSONObject(elementIndex);
                if(element != null) {
                    this.GetElement(parent, element, parentRect);
                }
            }

            return array.length() != 0;
        }

        /**
         * Dispatches on Type, ignoring case. Any other type returns null and adds nothing to the
         * parent.
         */
        private View GetElement(RelativeLayout parent, JSONObject element, Rect parentRect)
        {
            final String elementType = element.optString("Type");

            if(elementType.compareToIgnoreCase("Container") == 0)
                return this.GetContainer(parent, element, parentRect);
            else if(elementType.compareToIgnoreCase("Sprite") == 0)
                return this.GetSprite(parent, element, parentRect);
            else if(elementType.compareToIgnoreCase("Button") == 0)
                return this.GetButton(parent, element, parentRect);
            else if(elementType.compareToIgnoreCase("Text") == 0)
                return this.GetText(parent, element, parentRect);

            return null;
        }

        /**
         * X, Y, Width and Height are fractions of baseRect. On a 1000 px square with a parent at
         * the origin, X 0.1, Y 0.2, Width 0.5 and Height 0.25 give a 500 by 250 view with left
         * margin 100 and top margin 200.
         */
        private View GetSprite(RelativeLayout parent, JSONObject element, Rect parentRect)
        {
            if (this.localeData == null) {
                return null;
            }

            final double x = element.optDouble("X", 0);
            final double y = element.optDouble("Y", 0);
            final double width = element.optDouble("Width", 0);
            final double height = element.optDouble("Height", 0);

            final Rect hitBox = new Rect((int) ((ni.baseRect.width()) * x), (int) ((ni.baseRect.height()) * y), (int) ((ni.baseRect.width()) * (x + width)), (int) ((ni.baseRect.height()) * (y + height)));
            final Rect relativeRect = new Rect(hitBox.left - parentRect.left, hitBox.top - parentRect.top,
                    hitBox.right - parentRect.left, hitBox.bottom - parentRect.top);

            ImageView spriteView = new ImageView(ni.GetAdSystem().GetActivity());

            if(element.has("Image")) {
                spriteView.setBackgroundColor(Color.TRANSPARENT);

                // Looks in the locale patch folder first and then in base/. If neither has the
                // file, the whole sprite is skipped.
                final File img = ni.GetFile(this.interstitialName, element.optString("Image"), this.localeData.interstitialLocaleFile);
                if (img == null) {
                    return null;
                }

                Bitmap bitmap = BitmapFactory.decodeFile(img.getAbsolutePath());
                String extension = img.getName().substring(img.getName().lastIndexOf('.') + 1);
                if (extension.equals("webp") && bitmap == null) {
                    // Optional WebP decoder, used only when it is bundled with the app
                    try {
                        Class controlClass = Class.forName("com.obvovel.webp.WebPBitmapFactory");
                        if (controlClass != null) {
                            Method m = controlClass.getMethod("decodeFile", String.class);
                            if (m != null) {
                                Object control = m.invoke(null, img.getAbsolutePath());
                                if (control != null) {
                                    bitmap = (Bitmap)control;
                                }
                            }
                        }
                    } catch (ClassNotFoundException e) {
                    } catch (NoSuchMethodException e) {
                    } catch (InvocationTargetException e) {
                    } catch (IllegalAccessException e) {
                    }
                }

                if (bitmap == null) {
                    return null;
                }

                // FlipX and FlipY default to false when absent.
                bitmap = FlipImage(bitmap, element.optBoolean("FlipX"), element.optBoolean("FlipY"));

                // Image sprites only use the alpha of Color, with RGB ignored; for example, A 128
                // gives 128 / 255, about 0.50. A missing A channel counts as 0 and makes the image
                // invisible.
                int color = GetColor(element.optJSONObject("Color"));
                float alpha = Color.alpha(color) / 255.0f;

                ni.alphaSetter.SetAlpha(spriteView, alpha);
                spriteView.setImageBitmap(bitmap);
                spriteView.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            else if(element.has("Color")) {
                // Without Image, Color becomes the view's solid background. A sprite with neither
                // key still adds an empty view of the given size.
                spriteView.setBackgroundColor(GetColor(element.optJSONObject("Color")));
            }

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(relativeRect.width(), relativeRect.height());
            layoutParams.leftMargin = relativeRect.left;
            layoutParams.topMargin = relativeRect.top;

            parent.addView(spriteView, layoutParams);
            return spriteView;
        }

        /**
         * HitBox gives the touch area in the same baseRect fractions as sprites. Idle and Click
         * are element objects added to the parent before the button, so the button, added last,
         * lies above them and takes the touches. The button itself is drawn fully transparent.
         */
        private View GetButton(RelativeLayout parent, final JSONObject element, Rect parentRect)
        {
            final Activity activity = ni.GetAdSystem().GetActivity();

            final JSONObject hitBox = element.optJSONObject("HitBox");

            final double x = hitBox.optDouble("X", 0);
            final double y = hitBox.optDouble("Y", 0);
            final double width = hitBox.optDouble("Width", 0);
            final double height = hitBox.optDouble("Height", 0);
            final Rect buttonRect = new Rect((int) ((ni.baseRect.width()) * x), (int) ((ni.baseRect.height()) * y), (int) ((ni.baseRect.width()) * (x + width)), (int) ((ni.baseRect.height()) * (y + height)));
            final Rect relativeRect = new Rect(buttonRect.left - parentRect.left, buttonRect.top - parentRect.top, buttonRect.right - parentRect.left, buttonRect.bottom - parentRect.top);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(relativeRect.width(), relativeRect.height());

            params.leftMargin = relativeRect.left;
            params.topMargin = relativeRect.top;

            final View idle = GetElement(parent, element.optJSONObject("Idle"), parentRect);
            final View click = GetElement(parent, element.optJSONObject("Click"), parentRect);

            // Only the idle look is visible until the first press.
            if(click != null)
                click.setVisibility(View.GONE);

            Button button = new Button(activity);

            button.setWidth(relativeRect.width());
            button.setHeight(relativeRect.height());
            button.setClickable(true);

            ni.alphaSetter.SetAlpha(button, 0.0f);

            // Swaps Idle for Click on press and back on release, then returns false so normal
            // button handling continues and the click listener still fires.
            button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        // Idle is only hidden when there is a Click view to replace it, so a
                        // button with only Idle keeps it visible while pressed.
                        if(idle != null && click != null)
                            idle.setVisibility(View.GONE);

                        if(click != null)
                            click.setVisibility(View.VISIBLE);
                    }
                    else if(motionEvent.getAction() == MotionEvent.ACTION_UP)
                    {
                        if(idle != null)
                            idle.setVisibility(View.VISIBLE);

                        if(click != null)
                            click.setVisibility(View.GONE);
                    }

                    return false;
                }
            });

            // A missing Command reads as an empty string and matches none of the cases, so the
            // button takes touches but does nothing.
            final String command = element.optString("Command");

            if(command.compareToIgnoreCase("Close") == 0) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        if(ni.listener != null)
                            ni.listener.OnObvovelInterstitialCustomButtonPress(EButton.CLOSE);

                        ni.RemoveNewStyleAdView(EButton.CLOSE);
                    }
                });
            }
            else if(command.compareToIgnoreCase("Install") == 0) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        if(ni.listener != null)
                            ni.listener.OnObvovelInterstitialCustomButtonPress(EButton.INSTALL);

                        if(Utils.IsInternetAvailable(activity))
                        {
                            // Same order as the fixed-layout Install button: the flag is cleared
                            // before removal, so the ad counts as used, and the install URI is
                            // opened afterwards.
                            ni.SetRefreshFromCache(false);
                            ni.RemoveNewStyleAdView(EButton.INSTALL);

                            try
                            {
                                Intent intent = new Intent(Intent.ACTION_VIEW, interstitialInstallUri);
                                activity.startActivity(intent);
                            }
                            catch(ActivityNotFoundException e)
                            {
                                if (ni.Communicator().LogLevelEnabled(ELogLevels.ALL)) {
                                    Log.w(TAG, "Unable to open instal link: " + e.getMessage());
                                }
                            }
                        }
                        else {
                            ni.GetAdSystem().AddCallback(new Runnable() {
                                @Override
                                public void run() {
                                    if(ni.listener != null)
                                        ni.listener.OnObvovelInterstitialCustomButtonWithError(EButton.INSTALL, EInterstitialError.NO_INTERNET_CONNECTION);
                                }
                            });
                        }
                    }
                });
            }
            else if(command.compareToIgnoreCase("Link") == 0) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        if(ni.listener != null)
                            ni.listener.OnObvovelInterstitialCustomButtonPress(EButton.LINK);

                        if(Utils.IsInternetAvailable(activity))
                        {
                            // Unlike Install, the refresh-from-cache flag is left as it is, so
                            // whether the ad counts as used follows the current flag.
                            ni.RemoveNewStyleAdView(EButton.LINK);

                            try
                            {
                                // The target comes from the element's own Url field, not from the
                                // package's install URI; a missing Url parses from an empty
                                // string.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(element.optString("Url")));
                                activity.startActivity(intent);
                            }
                            catch(ActivityNotFoundException e)
                            {
                                if (ni.Communicator().LogLevelEnabled(ELogLevels.ALL)) {
                                    Log.w(TAG, "Unable to open custom link: " + e.getMessage());
                                }
                            }
                        }
                        else {
                            ni.GetAdSystem().AddCallback(new Runnable() {
                                @Override
                                public void run() {
                                    if(ni.listener != null)
                                        ni.listener.OnObvovelInterstitialCustomButtonWithError(EButton.LINK, EInterstitialError.NO_INTERNET_CONNECTION);
                                }
                            });
                        }
                    }
                });
            }

            parent.addView(button, params);
            return button;
        }

        /**
         * Any missing nested object, such as Font, Dictionary or the chosen locale's entry, throws
         * NullPointerException. That exception is caught, so the text element is skipped.
         */
        private View GetText(RelativeLayout parent, JSONObject element, Rect parentRect)
        {
            if (this.localeData == null) {
                return null;
            }

            try {
                final double x = element.optDouble("X", 0);
                final double y = element.optDouble("Y", 0);
                final double width = element.optDouble("Width", 0);
                final double height = element.optDouble("Height", 0);

                final double fontSize = element.optDouble("Size", 0);
                final double fontExtraLineSpace = element.optDouble("LineSpacingExtra", 0);

                final int fontColor = GetColor(element.optJSONObject("Color"));
                final File fontFile = ni.GetFile(this.interstitialName, element.optJSONObject("Font").optString("File"), this.localeData.interstitialLocaleFile);
                final String valueName = element.optString("Value");
                final String alignX = element.optString("AlignX");

                final String alignY = element.optString("AlignY");
                // Looks up the Value key in Dictionary under the selected locale; for example,
                // Value "title" with locale de reads Dictionary.de.title.
                final String text = this.localeData.adJson.optJSONObject("Dictionary").optJSONObject(this.localeData.interstitialLocale).optString(valueName);

                final Rect textRect = new Rect((int) ((ni.baseRect.width()) * x), (int) ((ni.baseRect.height()) * y), (int) ((ni.baseRect.width()) * (x + width)), (int) ((ni.baseRect.height()) * (y + height)));
                final Rect relativeRect = new Rect(textRect.left - parentRect.left, textRect.top - parentRect.top, textRect.right - parentRect.left, textRect.bottom - parentRect.top);
                Typeface fontTypeface = null;
                if (fontFile != null) {
                    fontTypeface = Typeface.createFromFile(fontFile);
                }

                TextView textView = new TextView(ni.GetAdSystem().GetActivity());

                textView.setWidth(relativeRect.width());
                textView.setHeight(relativeRect.height());
                textView.setBackgroundColor(Color.TRANSPARENT);

                textView.setText(text);
                textView.setTextColor(fontColor);
                // The multiplier is (Size + LineSpacingExtra) / Size; for example, 0.05 and 0.01
                // give 1.2.
                textView.setLineSpacing(0.0f, (float)((fontSize + fontExtraLineSpace) / fontSize));

                // The two axes combine; for example, AlignX Center and AlignY Bottom give
                // CENTER_HORIZONTAL | BOTTOM. An unrecognised value adds nothing for its axis.
                int gravity = 0;
                if(alignX.compareToIgnoreCase("Left") == 0)
                    gravity = Gravity.LEFT;
                else if(alignX.compareToIgnoreCase("Center") == 0)
                    gravity = Gravity.CENTER_HORIZONTAL;
                else if(alignX.compareToIgnoreCase("Right") == 0)
                    gravity = Gravity.RIGHT;

                if(alignY.compareToIgnoreCase("Top") == 0)
                    gravity |= Gravity.TOP;
                else if(alignY.compareToIgnoreCase("Center") == 0)
                    gravity |= Gravity.CENTER_VERTICAL;
                else if(alignY.compareToIgnoreCase("Bottom") == 0)
                    gravity |= Gravity.BOTTOM;

                textView.setGravity(gravity);

                DisplayMetrics metrics = ni.GetAdSystem().GetActivity().getResources().getDisplayMetrics();
                // Size is a fraction of baseRect height in pixels. setTextSize takes scaled
                // pixels, so dividing by density cancels the scaling at default font scale. For
                // example, 0.05 * 1080 = 54 px, and at density 3 that is 18, drawn as 54 px.
                float textSize = (float)(fontSize * (ni.baseRect.height()) / metrics.density);

                textView.setTextSize(textSize);

                // Measured before the custom typeface is applied, so the adjustment below can
                // restore this height.
                int baseLineHeight = textView.getLineHeight();

                if (fontTypeface != null) {
                    textView.setTypeface(fontTypeface);
                }

                int lineHeightOnAndroid = textView.getLineHeight();

                // Compensate the line height change caused by the custom font
                if(baseLineHeight != lineHeightOnAndroid)
                    textView.setLineSpacing(baseLineHeight - lineHeightOnAndroid, (float)((fontSize + fontExtraLineSpace) / fontSize));

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(relativeRect.width(), relativeRect.height());
                layoutParams.leftMargin = relativeRect.left;
                layoutParams.topMargin = relativeRect.top;

                parent.addView(textView, layoutParams);
                return textView;
            }
            catch (NullPointerException e) {
                return null;
            }
        }
    }

    /**
     * Returns true at once when the marker file localPath + localeFile + hash.hash exists, for
     * example .../summer/base/abc.hash. Otherwise it empties the folder, unzips the download into
     * it and writes the marker last, so a failed unzip leaves no marker and the next call
     * downloads again. A new hash has a different marker name, so the folder is wiped and
     * refilled.
     */
    private boolean UpdateAdPackage(URL link, String localPath, String localeFile, String hash) {
        synchronized (lock) {
            String hashName = hash + ".hash";

            File hashFile = new File(localPath + localeFile + hashName);
            if (hashFile.exists()) {
                return true;
            }

            try {
                URLConnection connection = link.openConnection();
                InputStream inputStream = connection.getInputStream();
                if(inputStream == null) {
                    return false;
                }

                File packageDir = new File(localPath + localeFile);
                packageDir.mkdirs();

                // Deletion covers direct children only, which matches the flat layout unpackZip
                // writes; the old marker goes with them.
                File[] packageFiles = packageDir.listFiles();
                for(File file : packageFiles)
                {
                    file.delete();
                }

                if(false == this.unpackZip(localPath + localeFile, inputStream)) {
                    return false;
                }

                // Empty marker file telling that this package version is already unpacked
                OutputStream hashOutputFile = new BufferedOutputStream(new FileOutputStream(localPath + localeFile + hashName));
                hashOutputFile.flush();
                hashOutputFile.close();

                return true;
            }
            catch (Exception e)
            {
                if (Communicator().LogLevelEnabled(ELogLevels.ALL)) {
                    Log.w(TAG, "Unable to download custom add: " + e.getMessage());
                }
                return false;
            }
        }
    }

    /**
     * The locale folder wins over base/; for example, with locale de, de/bg.png is used in
     * preference to base/bg.png.
     */
    private File GetFile(String interstitialName, String fileName, String interstitialLocale)
    {
        File file = new File(this.getCacheDir(), interstitialName + "/" + interstitialLocale + "/" + fileName);
        if (file.exists()) {
            return file;
        }

        file = new File(this.getCacheDir(), interstitialName + "/base/" + fileName);
        if (file.exists()) {
            return file;
        }

        if (Communicator().LogLevelEnabled(ELogLevels.ALL)) {
            Log.w(TAG, "Could not locate file(" + fileName + ")");
        }

        return null;
    }

    /**
     * Entries are compared as strings ignoring case, so "DE" matches "de". Non-string entries are
     * compared through their string form.
     */
    private static boolean HasJSONArrayValue(JSONArray array, String value)
    {
        for(int valueIndex = 0; valueIndex < array.length(); ++valueIndex)
        {
            String arrayValue = array.optString(valueIndex, "");
            if(arrayValue.compareToIgnoreCase(value) == 0)
                return true;
        }

        return false;
    }

    /**
     * A missing file or invalid JSON returns null, which LoadWithLocale treats as a failed load.
     * The bytes are decoded as UTF-8.
     */
    private static JSONObject parseJSONData(String localPath, String filename) {
        try {
            // get input stream for text
            FileInputStream is = new FileInputStream(localPath + filename);

            // check size
            int size = is.available();

            // create buffer for IO
            byte[] buffer = new byte[size];

            // get data to buffer
            is.read(buffer);

            // close stream
            is.close();
            // set result to string
            String result = new String(buffer, "UTF-8");
            return new JSONObject(result);

        } catch (IOException | JSONException ex) {
            return null;
        }
    }

    /**
     * Prefers the external cache and falls back to internal storage when the external cache is
     * unavailable. Package-private so the nested ad class can reach it through its ni reference.
     */
    File getCacheDir() {
        File appCacheDir = GetAdSystem().GetActivity().getExternalCacheDir();
        if (appCacheDir == null){
            appCacheDir = GetAdSystem().GetActivity().getCacheDir();
        }

        return new File(appCacheDir, "ObvovelInterstitials");
    }

    /**
     * path is concatenated directly with entry names, so it must end with "/"; callers pass folder
     * paths ending that way. An entry images/bg.png lands at path + bg.png, and two entries with
     * the same name in different folders overwrite each other, the later one winning.
     */
    private boolean unpackZip(String path, InputStream inputStream)
    {
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(inputStream))) {
            final int BUFFER = 1024;
            ZipEntry entry;
            int count;
            byte data[] = new byte[BUFFER];

            while ((entry = zis.getNextEntry()) != null) {
                if(entry.isDirectory() == false)
                {
                    // Entries are flattened: only the file name is kept
                    String entryFileName = entry.getName();
                    int lastSeparatorIndex = entryFileName.lastIndexOf("/");
                    entryFileName = entryFileName.substring(lastSeparatorIndex + 1);

                    try (BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(path + entryFileName), BUFFER)) {
                        while ((count = zis.read(data, 0, BUFFER)) != -1) {
                            dest.write(data, 0, count);
                        }
                    }

                    zis.closeEntry();
                }
            }
            return true;
        }
        catch(IOException e)
        {
            if (Communicator().LogLevelEnabled(ELogLevels.ALL)) {
                Log.w(TAG, "Unable to unzip file: " + e.getMessage());
            }
            return false;
        }
    }

    /**
     * A scale of -1 on an axis mirrors it. For example, horizontally true and vertically false
     * turns the image left to right only, with filtering enabled for the copy.
     */
    private static Bitmap FlipImage(Bitmap b, boolean horizontally, boolean vertically) {
        Matrix imageMatrix = new Matrix();
        imageMatrix.preScale(horizontally ? -1.0f : 1.0f, vertically ? -1.0f : 1.0f);
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), imageMatrix, true);
    }

    /**
     * Missing channels default to 0, so a Color object without A is fully transparent; for
     * example, {R:255} gives argb(0, 255, 0, 0).
     */
    private static int GetColor(JSONObject color){
        int R = color.optInt("R", 0);
        int G = color.optInt("G", 0);
        int B = color.optInt("B", 0);
        int A = color.optInt("A", 0);

        return Color.argb(A, R, G, B);
    }

    /**
     * Stored in the activity's private preferences. apply updates the in-memory value at once, so
     * an immediate ShouldRefreshFromCache already sees it while the disk write finishes later.
     */
    private void SetRefreshFromCache(boolean should) {
        synchronized (this) {
            SharedPreferences sharedPreferences = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("ObvovelInterstitialsShouldLoad", should);
            editor.apply();
        }
    }

    /**
     * False until the first Refresh sets it, so RefreshFromCache replays nothing on a fresh
     * install.
     */
    private boolean ShouldRefreshFromCache() {
        SharedPreferences sharedPref = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE);
        return sharedPref.getBoolean("ObvovelInterstitialsShouldLoad", false);
    }

    /**
     * Parses downloaded JSON to decide what to do
     *
     * @param hashCode hash of the JSON; a positive value is ignored while the app has no focus
     * @param json downloaded JSON object
     */
    @Override
    protected void Refresh(int hashCode, final JSONObject json)
    {
        // RefreshFromCache passes 0, so cached replays always pass this check even without focus.
        if (!Communicator().HasFocus() && hashCode > 0) return;

        // Turns on cached replay, which also makes a closed ad count as not used until an install
        // press clears the flag.
        SetRefreshFromCache(true);

        installRewardCount = json.optInt("FeatureReward", 0);
        installRewardType = json.optInt("FeatureRewardType", -1);

        // Compares FeatureID with the waiting fixed-layout ad. The same id only re-announces it; a
        // new non-zero id downloads a replacement, and 0 expires the current one.
        oldInterstitialsHandler.post(new Runnable() {
            @Override
            public void run() {
                int newInterstitialId = json.optInt("FeatureID", 0);

                final boolean sameOldStyleAd;
                final boolean shouldCallbackReloadOldStyle;
                final boolean hasNextAd;

                synchronized (oldAds) {
                    if (oldAds[AD_NEXT] != null)
                    {
                        sameOldStyleAd = oldAds[AD_NEXT].interstitialId == newInterstitialId;
                        shouldCallbackReloadOldStyle = oldAds[AD_NEXT].shouldCallbackReload;
                        // The used mark is consumed whatever follows. For example, if id 42 was
                        // used and Refresh again sends 42, the ad becomes showable and Reloaded is
                        // sent.
                        oldAds[AD_NEXT].shouldCallbackReload = false;
                        hasNextAd = true;
                    }
                    else
                    {
                        sameOldStyleAd = false;
                        shouldCallbackReloadOldStyle = false;
                        hasNextAd = false;
                    }
                }

                // After a language change the same id is rebuilt anyway, because languageChanged
                // skips this early exit.
                if(hasNextAd && !languageChanged && sameOldStyleAd)
                {
                    if(shouldCallbackReloadOldStyle)
                    {
                        GetAdSystem().AddCallback(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null)
                                    listener.OnObvovelInterstitialReloaded();
                            }
                        });
                    }

                    return;
                }

                languageChanged = false;
                if (newInterstitialId != 0) {
                    AdContentDefault nextInterstitial = new AdContentDefault.Factory()
                            .ObvovelInterstitial(ObvovelInterstitial.this)
                            .Id(newInterstitialId)
                            .Text(json.optString("FeatureText"))
                            .InstallLink(Uri.parse(json.optString("FeatureLink", "")))
                            .Image(json.optString("FeatureImage"))
                            .Build();

                    // If the new ad cannot be built, the previous AD_NEXT stays in place and no
                    // callback is sent.
                    if (nextInterstitial == null)
                        return;

                    synchronized (oldAds) {
                        // Replacing the next slot does not affect an ad on screen, which is still
                        // held by AD_ON_SCREEN.
                        oldAds[AD_NEXT] = nextInterstitial;
                        GetAdSystem().AddCallback(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.OnObvovelInterstitialReloaded();
                                }
                            }
                        });
                    }
                } else if (hasNextAd) {
                    synchronized (oldAds) {
                        oldAds[AD_NEXT] = null;
                    }
                    GetAdSystem().AddCallback(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.OnObvovelInterstitialRemoved(ERemoveReason.EXPIRED);
                            }
                        }
                    });
                }
            }
        });

        newInterstitialsHandler.post(new Runnable() {
            @Override
            public void run() {
                // A missing AdPkg gives null, which either expires the loaded custom ad or, when
                // none is loaded, does nothing.
                String newInterstitialLink = json.optString("AdPkg", null);

                final boolean hasNextAd;
                final boolean sameLink;
                final boolean shouldCallbackReload;

                synchronized (newAds) {
                    if (newAds[AD_NEXT] != null)
                    {
                        // A next ad whose locale load failed counts as absent, so the same link is
                        // loaded again on this refresh.
                        hasNextAd = newAds[AD_NEXT].localeData != null;
                        sameLink = newInterstitialLink != null && newInterstitialLink.equalsIgnoreCase(newAds[AD_NEXT].interstitialLink.toString());
                        shouldCallbackReload = newAds[AD_NEXT].shouldCallbackReload;
                        newAds[AD_NEXT].shouldCallbackReload = false;
                    }
                    else
                    {
                        hasNextAd = false;
                        sameLink = false;
                        shouldCallbackReload = false;
                    }
                }

                if(hasNextAd && sameLink)
                {
                    if(shouldCallbackReload)
                    {
                        GetAdSystem().AddCallback(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.OnObvovelInterstitialCustomReloaded();
                                }
                            }
                        });
                    }
                }
                else if(newInterstitialLink != null)
                {
                    URL link;
                    try {
                        link = new URL(newInterstitialLink);
                    }
                    catch (MalformedURLException e)
                    {
                        return;
                    }

                    AdContentCustom nextInterstitial = new AdContentCustom.Factory()
                            .ObvovelInterstitial(ObvovelInterstitial.this)
                            .Link(link)
                            .InstallLink(Uri.parse(json.optString("FeatureLink")))
                            .Hash(json.optString("AdPkgMD5", "NO_HASH"))
                            .Build();
                    if(nextInterstitial == null)
                        return;

                    // Loading runs outside the newAds lock and before the slot is replaced, so
                    // ShowCustom keeps using the previous ad during the download. The new ad is
                    // stored even if loading failed, and ShowCustom then refuses it because its
                    // localeData is null.
                    boolean haveLocaleData = nextInterstitial.LoadWithLocale(language, (String) parameters.get(Parameters.EKey.NORDCURRENTINTERSTITIALS_LANGUAGES));

                    synchronized (newAds) {
                        newAds[AD_NEXT] = nextInterstitial;
                    }

                    if(haveLocaleData) {
                        GetAdSystem().AddCallback(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.OnObvovelInterstitialCustomReloaded();
                                }
                            }
                        });
                    } else {
                        GetAdSystem().AddCallback(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.OnObvovelInterstitialCustomRemoved(ERemoveReason.LOAD_FAILED);
                                }
                            }
                        });
                    }
                }
                else if(hasNextAd)
                {
                    // Reached only when AdPkg is gone and a loaded ad existed; it is dropped and
                    // reported as expired.
                    synchronized (newAds) {
                        newAds[AD_NEXT] = null;
                    }

                    GetAdSystem().AddCallback(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.OnObvovelInterstitialCustomRemoved(ERemoveReason.EXPIRED);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Replays cached JSON with hashCode 0 only while the flag is set, that is after a Refresh and
     * before an install press. cacheExpiration and timeStamp are not consulted here.
     */
    @Override
    protected void RefreshFromCache(JSONObject json, long cacheExpiration, long timeStamp) {
        if (ShouldRefreshFromCache()) {
            Refresh(0, json);
        }
    }

    /**
     * A repeat of the current language is ignored. The new language is stored even when cached
     * replay is off, but the ads are only retired when it is on. The fixed-layout ad is reported
     * removed at once and refused by Show until the next Refresh. A loaded custom ad is reported
     * removed and then reloaded for the new language on its own thread.
     */
    @Override
    protected void OnLanguageChanged(final String newLanguage) {
        if(newLanguage.compareTo(language) == 0)
            return;

        language = newLanguage;
        if(!ShouldRefreshFromCache())
            return;

        languageChanged = true;

        GetAdSystem().AddCallback(new Runnable() {
            @Override
            public void run() {
                if(listener != null) {
                    listener.OnObvovelInterstitialRemoved(ERemoveReason.LANGUAGE_CHANGED);
                }
            }
        });

        newInterstitialsHandler.post(new Runnable() {
            @Override
            public void run() {
                final AdContentCustom ad;
                synchronized (newAds) {
                    if(newAds[AD_NEXT] == null)
                        return;

                    ad = newAds[AD_NEXT];

                    GetAdSystem().AddCallback(new Runnable() {
                        @Override
                        public void run() {
                            if(listener != null) {
                                listener.OnObvovelInterstitialCustomRemoved(ERemoveReason.LANGUAGE_CHANGED);
                            }
                        }
                    });
                }

                // Reloads on the custom-ad thread outside the newAds lock, as Refresh does, so
                // Show calls are not blocked by network IO; ShowCustom refuses the ad while its
                // locale data is cleared.
                boolean haveLocaleData = ad.LoadWithLocale(newLanguage, (String) parameters.get(Parameters.EKey.NORDCURRENTINTERSTITIALS_LANGUAGES));
                synchronized (newAds) {
                    if(haveLocaleData) {
                        // A successful reload clears the used mark, so ShowCustom can show the
                        // relocalised ad right away. A failed reload sends nothing further and
                        // leaves localeData null.
                        ad.shouldCallbackReload = false;

                        GetAdSystem().AddCallback(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.OnObvovelInterstitialCustomReloaded();
                                }
                            }
                        });
                    }
                }
            }
        });
    }
}
