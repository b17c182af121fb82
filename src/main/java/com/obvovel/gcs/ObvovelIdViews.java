/*
 * Runs a WebView that shows HTML pages packaged in the app's assets, served through a
 * WebViewAssetLoader on a fixed https host, and bridges those pages to native code and to Facebook
 * and Google sign-in. init stores the context and Google server client id that onCreate and the
 * launch paths later read, so it must run first. Static methods reach the most recently created
 * activity through the instance field and hop to the UI thread; when no activity is open they can
 * start one with intent extras. Pages call window.Android.invoke, which starts a login, closes, or
 * forwards to nativeInvoke. Answers go back through javascriptReply, javascriptReplyError and
 * javascriptFinish, and login tokens go to the native login methods.
 */
package com.obvovel.gcs;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LOCKED;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewClientCompat;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.GetSignInIntentRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObvovelIdViews extends AppCompatActivity {

    /**
     * Set by init and used to start this activity when no instance is open; it is null until init
     * runs.
     */
    private static Context context;
    private static String google_server_client_id;

    /**
     * Points at the activity between its onCreate and onDestroy. Static callers test it once
     * before posting work and again inside the posted Runnable, because the activity can be
     * destroyed in between.
     */
    private static ObvovelIdViews instance = null;
    private WebView view;

    private CallbackManager callbackManager = null;
    private AccessTokenTracker accessTokenTracker = null;

    /**
     * Selects which Google sign-in path invokeLoginWithGoogle takes; it starts as the One Tap
     * flow.
     */
    private EFlow flow = EFlow.FLOW_ONE_TAP;

    /**
     * Static, so registrations outlive any single activity and are notified by every instance's
     * onPause and onResume. Because it is a HashSet, registering the same handler twice keeps one
     * entry.
     */
    private static Set<LifetimeHandler> lifetimeHandlers = new HashSet<>();

    /**
     * Receives the result of both the One Tap flow and the intent-based Google flow. Launchers
     * must be registered before the activity reaches STARTED, hence the field initializer.
     * getSignInCredentialFromIntent throws ApiException when sign-in was cancelled or failed,
     * which is only logged, and a credential without an ID token is ignored.
     */
    private ActivityResultLauncher<IntentSenderRequest> googleSignInLauncher = registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    try {
                        SignInClient signInClient = Identity.getSignInClient(ObvovelIdViews.this);
                        SignInCredential credential = signInClient.getSignInCredentialFromIntent(result.getData());
                        String idToken = credential.getGoogleIdToken();
                        if (idToken == null) {
                            // No ID token
                        } else {
                            nativeLoginWithGoogle(idToken);
                        }
                    } catch (ApiException e) {
                        Log.w("GCS", e);
                    }
                }
            }
    );

    /**
     * Receives the legacy GoogleSignInClient flow. getResult throws ApiException on failure or
     * cancel, and only its status code is logged.
     */
    private ActivityResultLauncher<Intent> oldGoogleSignInLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
                    try {
                        GoogleSignInAccount account = task.getResult(ApiException.class);
                        String idToken = account.getIdToken();
                        if (idToken == null) {
                            // No ID token
                        } else {
                            nativeLoginWithGoogle(idToken);
                        }
                    } catch (ApiException e) {
                        Log.w("GCS", "signInResult:failed code=" + e.getStatusCode());
                    }
                }
            }
    );

    private GoogleSignInClient googleSignInClient = null;

    /**
     * True when the manifest pins a portrait or landscape orientation; loadView then adds the
     * current orientation to the page's hash.
     */
    private boolean hasFixedOrientation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Published before the rest of setup, so static calls made in the meantime already target
        // this activity.
        instance = this;
        super.onCreate(savedInstanceState);

        // -1 equals ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, so it stands both for no
        // orientation in the manifest and for a failed lookup. The orientation is read before the
        // reflective BuildConfig lookup, so a missing BuildConfig class leaves the orientation
        // intact and DEBUG false.
        int orientation = -1;
        boolean DEBUG = false;
        try {
            orientation = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).screenOrientation;
            Class c = Class.forName(getPackageName() + ".BuildConfig");
            Field f = c.getField("DEBUG");
            DEBUG = f.getBoolean(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (orientation != -1) {
            // Only these nine constants count as fixed, LOCKED included. Sensor-driven or free
            // orientations only log an error and leave hasFixedOrientation false.
            switch (orientation) {
                case SCREEN_ORIENTATION_LOCKED:
                case SCREEN_ORIENTATION_PORTRAIT:
                case SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                case SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                case SCREEN_ORIENTATION_USER_PORTRAIT:
                case SCREEN_ORIENTATION_LANDSCAPE:
                case SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                case SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                case SCREEN_ORIENTATION_USER_LANDSCAPE:
                    hasFixedOrientation = true;
                    break;
                default:
                    Log.e("GCS", "Specified ObvovelIdViews orientation is not a fixed portrait or landscape orientation, it is recommended that you specify a fixed one.");
            }
        } else {
            // Debug builds throw, which stops the activity; release builds only log and carry on.
            if (DEBUG) {
                throw new RuntimeException("No activity orientation specified. Please specify activity orientation for ObvovelIdViews in your AndroidManifest.xml");
            } else {
                Log.e("GCS", "No activity orientation specified. Please specify activity orientation for ObvovelIdViews in your AndroidManifest.xml");
            }
        }

        callbackManager = CallbackManager.Factory.create();

        // Fires when the Facebook SDK's current access token changes, including after a login
        // started by invokeLoginWithFacebook. A new non-null token is passed to native code, while
        // a change to null is ignored. The tracker is stopped in onDestroy.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken accessToken, AccessToken newAccessToken) {
                if (newAccessToken != null) {
                    nativeLoginWithFacebook(newAccessToken.getToken());
                }
            }
        };

        // Options for the legacy flow, which request an ID token for the stored server client id,
        // so init must have run before onCreate. signOut clears any account this client had signed
        // in, so the next legacy sign-in starts without a cached account.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(google_server_client_id)
                .requestEmail()
                .build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);
        googleSignInClient.signOut();

        view = new WebView(this);

        // Dropping the cache, disk files included, makes each new activity load the packaged pages
        // afresh.
        view.clearCache(true);
        view.getSettings().setJavaScriptEnabled(true);
        // Exposed to page scripts as window.Android; only its @JavascriptInterface methods are
        // callable from the page.
        view.addJavascriptInterface(new WebAppInterface(this), "Android");
        // Maps requests for /assets/ and /res/ on this host to packaged assets and resources.
        // loadView builds its URLs under /assets/Content/html/, so pages load over https from the
        // APK.
        WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                .setDomain("id.gamestudio.example")
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .addPathHandler("/res/", new WebViewAssetLoader.ResourcesPathHandler(this))
                .build();

        view.setWebViewClient(new LocalContentWebViewClient(assetLoader));

        // Routes page console output to logcat, and returning true marks each message as handled.
        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d("MyApplication", consoleMessage.message() + " -- From line "
                        + consoleMessage.lineNumber() + " of "
                        + consoleMessage.sourceId());
                return true;
            }
        });

        // These extras come from showView and showServiceLogin when they launch a new activity.
        String viewName = getIntent().getStringExtra("view");
        String hash = getIntent().getStringExtra("hash");
        String login = getIntent().getStringExtra("show-login");

        // Runs only on first creation. After recreation the page comes back through restoreState
        // in onRestoreInstanceState instead of reloading.
        if (viewName != null && savedInstanceState == null) {
            loadView(viewName, hash);
        }

        // A recreated activity has run its login already.
        if (login != null && savedInstanceState == null) {
            // Any provider other than google falls back to Facebook, matching showServiceLogin.
            switch (login) {
                case "facebook":
                    invokeLoginWithFacebook();
                    break;
                case "google":
                    invokeLoginWithGoogle();
                    break;
                default:
                    invokeLoginWithFacebook();
                    break;
            }
        }

        setContentView(view);
        // Paired with the false report in onPause once the activity is finishing.
        nativeReportOpenState(true);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (view != null) {
            // Saves the WebView's back/forward list and current page so a recreated activity can
            // restore it.
            view.saveState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (view != null) {
            view.restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        accessTokenTracker.stopTracking();
        // With instance cleared, the static methods either do nothing or launch a new activity.
        instance = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // isFinishing separates a final close, such as a back press or invokeClose, from a
        // temporary pause such as going to the background or a recreation.
        if (isFinishing()) {
            nativeReportOpenState(false);
        }

        // Handlers are told on every pause, whether or not the activity is finishing.
        for(LifetimeHandler h : lifetimeHandlers) {
            h.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        for(LifetimeHandler h : lifetimeHandlers) {
            h.onResume();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the Facebook SDK, which completes a login started by
        // invokeLoginWithFacebook; the Google flows use the registered launchers instead.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // evaluateJavascript needs API 19. The page is asked whether it defines
        // NidUiNativeReceiver, and the answer arrives as a JSON-encoded string. "false" or null
        // means default back handling, while "true" hands the key press to the page and leaves the
        // activity open.
        if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.evaluateJavascript("typeof window.NidUiNativeReceiver !== 'undefined'", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    if (s == null || s.equals("false")) {
                        handleBackPress();
                    } else {
                        view.evaluateJavascript("window.NidUiNativeReceiver.onHardwareBackButtonPressed();", null);
                    }
                }
            });
        } else {
            handleBackPress();
        }
    }

    /**
     * Lets the callback above reach the superclass's default back behaviour, which finishes the
     * activity.
     */
    private void handleBackPress() {
        super.onBackPressed();
    }

    public static void showView(final String view, boolean launch) {
        showView(view, null, launch);
    }

    /**
     * With a live activity, the page is swapped on the UI thread and launch is ignored. Otherwise
     * launch decides between starting a new activity, which loads the view in onCreate, and doing
     * nothing.
     */
    public static void showView(final String view, final String hash, boolean launch) {
        if (instance != null) {
            instance.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (instance != null) {
                                instance.loadView(view, hash);
                            }
                        }
                    }
            );
        } else if (launch) {
            Intent intent = new Intent(context, ObvovelIdViews.class);
            intent.putExtra("view", view);
            intent.putExtra("hash", hash);
            context.startActivity(intent);
        }
    }

    /**
     * The token is URL-encoded into the hash, e.g. a+b@c becomes email=a%2Bb%40c, so characters
     * such as & and # cannot split the hash that loadView extends. automatically is passed on as
     * showView's launch flag.
     */
    public static void showVerify(String token, boolean automatically) throws UnsupportedEncodingException {
        showView("verify", "email=" + URLEncoder.encode(token, "utf8"), automatically);
    }

    /**
     * With a live activity, the string google selects Google and any other value selects Facebook.
     * Without one, the login runs only when automatically is true, through the show-login extra
     * read in onCreate.
     */
    public static void showServiceLogin(final String provider, boolean automatically) {
        if (instance != null) {
            instance.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (instance == null) {
                                return;
                            }
                            if ("google".equals(provider)) {
                                instance.invokeLoginWithGoogle();
                            } else {
                                instance.invokeLoginWithFacebook();
                            }
                        }
                    }
            );
        } else if (automatically) {
            Intent intent = new Intent(context, ObvovelIdViews.class);
            intent.putExtra("show-login", provider);
            context.startActivity(intent);
        }
    }

    /**
     * Calls the page's receiver as invokeReply(id, null, result), because the ... prefix spreads
     * the JSON array literal into arguments. For example, id 7 and message {"ok":true} give
     * invokeReply(...["7",null,{"ok":true}]). message must parse as a JSON object; otherwise the
     * JSONException is printed and nothing is sent. Nothing is sent without a live activity or on
     * API 19 and below.
     */
    public static void javascriptReply(final String id, final String message) {
        if (instance != null) {
            instance.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (instance != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                                try {
                                    String code = "window.NidUiNativeReceiver.invokeReply("
                                            + "..." + new JSONArray(Arrays.asList(id, null, new JSONObject(message))).toString()
                                            + ")";
                                    instance.view.evaluateJavascript(code, null);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
            );
        }
    }

    /**
     * Error variant: the spread array holds only the id and the parsed error object, so the page
     * receives invokeReply(id, error) with no result argument. The same JSON and API-level
     * conditions apply.
     */
    public static void javascriptReplyError(final String id, final String message) {
        if (instance != null) {
            instance.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (instance != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                                try {
                                    String code = "window.NidUiNativeReceiver.invokeReply("
                                            + "..." + new JSONArray(Arrays.asList(id, new JSONObject(message))).toString()
                                            + ")";
                                    instance.view.evaluateJavascript(code, null);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
            );
        }
    }

    /**
     * Sends invokeFinish(id) by spreading a one-element array, under the same activity and
     * API-level conditions as the reply methods.
     */
    public static void javascriptFinish(final String id) {
        if (instance != null) {
            instance.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (instance != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                                String code = "window.NidUiNativeReceiver.invokeFinish("
                                        + "..." + new JSONArray(Arrays.asList(id)).toString()
                                        + ")";
                                instance.view.evaluateJavascript(code, null);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Must run before the activity is created or launched, because onCreate reads the client id
     * and the static show methods start the activity from this context. nativeInit is called after
     * both fields are set.
     */
    public static void init(Context context, String google_server_client_id) {
        ObvovelIdViews.context = context;
        ObvovelIdViews.google_server_client_id = google_server_client_id;
        nativeInit();
    }

    /**
     * A handler stays registered across activity instances until it is unregistered.
     */
    public static void registerLifetimeHandler(LifetimeHandler handler) {
        lifetimeHandlers.add(handler);
    }

    public static void unregisterLifetimeHandler(LifetimeHandler handler) {
        lifetimeHandlers.remove(handler);
    }

    //region #### Private Methods ####

    private void loadView(String uiName) {
        loadView(uiName, null);
    }

    /**
     * Builds the page URL plus a hash of key=value pairs joined by &. For example, uiName verify,
     * hash email=a, a fixed orientation currently in portrait and game language en give
     * .../Content/html/verify.html#email=a&orientation=portrait&language=en. A null hash with no
     * orientation or language leaves the URL without #. A leading # in the caller's hash is kept
     * and not doubled.
     */
    private void loadView(String uiName, @Nullable String hash) {
        if (hash == null) {
            hash = "";
        }

        String url = "https://id.gamestudio.example/assets/Content/html/" + uiName + ".html";
        if (hasFixedOrientation) {
            int orientation = getResources().getConfiguration().orientation;
            String ori = null;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                ori = "portrait";
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ori = "landscape";
            }
            if (!hash.isEmpty()) {
                hash += "&";
            }
            if (ori != null) {
                hash += "orientation=" + ori;
            }
        }
        String language = nativeGetGameLanguage();
        if (language != null) {
            if (!hash.isEmpty()) {
                hash += "&";
            }
            hash += "language=" + language;
        }
        if (!hash.isEmpty()) {
            if (!hash.startsWith("#")) {
                hash = "#" + hash;
            }
            url += hash;
        }
        view.clearHistory();
        view.loadUrl(url);
    }

    /**
     * Requests the public_profile and email permissions. The result returns through
     * onActivityResult into callbackManager, and the new token reaches native code through
     * accessTokenTracker.
     */
    private void invokeLoginWithFacebook() {
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    /**
     * One Tap and the intent flow both hand a PendingIntent to googleSignInLauncher, while the
     * legacy flow starts googleSignInClient's intent with oldGoogleSignInLauncher. Failures on
     * each path are only logged, so the page receives no sign-in error from here.
     */
    private void invokeLoginWithGoogle() {
        switch (flow) {
            case FLOW_ONE_TAP:
                // setFilterByAuthorizedAccounts(false) offers every Google account on the device,
                // not only those that have already authorized this app.
                BeginSignInRequest.GoogleIdTokenRequestOptions googleIdTokenRequestOptions = BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                        .setFilterByAuthorizedAccounts(false)
                        .setServerClientId(google_server_client_id)
                        .setSupported(true)
                        .build();
                BeginSignInRequest request = BeginSignInRequest.builder()
                        .setGoogleIdTokenRequestOptions(googleIdTokenRequestOptions)
                        .build();
                Identity.getSignInClient(this).beginSignIn(request)
                        .addOnSuccessListener(new OnSuccessListener<BeginSignInResult>() {
                            @Override
                            public void onSuccess(BeginSignInResult result) {
                                Log.d("GCS", "onSuccess");
                                googleSignInLauncher.launch(new IntentSenderRequest.Builder(result.getPendingIntent()).build());
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.d("GCS", "onFailure", e);
                            }
                        })
                        .addOnCanceledListener(new OnCanceledListener() {
                            @Override
                            public void onCanceled() {
                                Log.d("GCS", "onCanceled");
                            }
                        });
                break;
            case FLOW_NEW:
                GetSignInIntentRequest getSignInIntentRequest = GetSignInIntentRequest.builder()
                        .setServerClientId(google_server_client_id)
                        .build();
                Identity.getSignInClient(this)
                        .getSignInIntent(getSignInIntentRequest)
                        .addOnSuccessListener(new OnSuccessListener<PendingIntent>() {
                            @Override
                            public void onSuccess(PendingIntent pendingIntent) {
                                googleSignInLauncher.launch(new IntentSenderRequest.Builder(pendingIntent).build());
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.e("GCS", "Google Sign-in failed", e);
                            }
                        });
                break;
            case FLOW_LEGACY:
                oldGoogleSignInLauncher.launch(googleSignInClient.getSignInIntent());
                break;
        }
    }

    /**
     * finish leads to onPause with isFinishing true, which reports the closed state to native
     * code.
     */
    private void invokeClose() {
        finish();
    }

    //endregion

    //region #### Native Methods ####

    private static native void nativeInit();

    /**
     * A null result leaves the language key out of the hash that loadView builds.
     */
    private native String nativeGetGameLanguage();

    /**
     * Receives page actions that invoke does not handle itself. A false return makes invoke send
     * javascriptFinish for the id at once.
     */
    private native boolean nativeInvoke(String method, String id, String argumentsJson);

    /**
     * Called with true at the end of onCreate and with false from onPause when the activity is
     * finishing.
     */
    private static native void nativeReportOpenState(boolean open);

    private native void nativeLoginWithGoogle(String token);

    private native void nativeLoginWithFacebook(String token);

    private native void nativeShowDefault(boolean failWay);

    //endregion

    private class LocalContentWebViewClient extends WebViewClientCompat {
        /**
         * The loader built in onCreate, which both shouldInterceptRequest overloads consult first.
         */
        private final WebViewAssetLoader mAssetLoader;

        LocalContentWebViewClient(WebViewAssetLoader assetLoader) {
            mAssetLoader = assetLoader;
        }

        /**
         * A null response means the URL is outside the loader's host or paths, and the WebView
         * then loads it normally. Responses whose path ends in js are labelled text/javascript.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            WebResourceResponse response = mAssetLoader.shouldInterceptRequest(request.getUrl());
            if (request != null && response != null && request.getUrl().getPath().endsWith("js")) {
                response.setMimeType("text/javascript");
            }
            return response;
        }

        /**
         * String overload, used by WebView versions that do not call the request overload; it
         * applies the same rule to the raw URL string.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse response = mAssetLoader.shouldInterceptRequest(Uri.parse(url));
            if (response != null && url.endsWith("js")) {
                response.setMimeType("text/javascript");
            }
            return response;
        }

        /**
         * http and https links to any other host open in an outside app through ACTION_VIEW, and
         * returning true keeps the WebView from loading them. Links on the asset host and other
         * schemes get the default handling.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (request.getUrl().getScheme().startsWith("http")
                    && !request.getUrl().getHost().equalsIgnoreCase("id.gamestudio.example")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                ObvovelIdViews.this.startActivity(intent);
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, request);
            }
        }

        /**
         * The same rule, applied for callers of the older String overload.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            if (uri.getScheme().startsWith("http")
                    && !uri.getHost().equalsIgnoreCase("id.gamestudio.example")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                ObvovelIdViews.this.startActivity(intent);
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }

    private class WebAppInterface {

        ObvovelIdViews mViews;
        /** Instantiate the interface for the owning activity */
        WebAppInterface(ObvovelIdViews c) {
            mViews = c;
        }

        /** Show the default screen when the web page asks for it */
        @JavascriptInterface
        public void open(String what) {
            // Any other value of what is ignored.
            if ("default_screen".equals(what)) {
                mViews.nativeShowDefault(true);
            }
        }

        /**
         * Puts text on the clipboard as plain text, with title as the clip label, and does nothing
         * if the clipboard service is unavailable.
         */
        @JavascriptInterface
        public void copyToClipboard(String title, String text) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText(title, text);
                clipboard.setPrimaryClip(clip);
            }
        }

        /**
         * Expects JSON with string fields action and id and an object args. A missing or mistyped
         * key throws JSONException, which is only printed, so that call never gets a finish. The
         * three built-in actions send finish right after starting their work, before any login
         * completes; any other action goes to nativeInvoke.
         */
        @JavascriptInterface
        public void invoke(String jsonStr) {
            try {
                JSONObject json = new JSONObject(jsonStr);
                String action = json.getString("action");
                String id = json.getString("id");
                JSONObject args = json.getJSONObject("args");
                switch (action) {
                    case "login-with-facebook": {
                        invokeLoginWithFacebook();
                        javascriptFinish(id);
                        break;
                    }
                    case "login-with-google": {
                        invokeLoginWithGoogle();
                        javascriptFinish(id);
                        break;
                    }
                    case "close": {
                        invokeClose();
                        javascriptFinish(id);
                        break;
                    }
                    default:
                        if (!nativeInvoke(action, id, args.toString())) {
                            javascriptFinish(id);
                        }
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives onPause and onResume from every activity instance while it is registered.
     */
    public interface LifetimeHandler {
        void onPause();
        void onResume();
    }
}
