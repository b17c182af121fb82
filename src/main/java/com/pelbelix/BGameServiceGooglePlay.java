/*
 * Implements the game-service bridge with Google Play Games sign-in and achievements. playerLogin
 * first reuses a stored account that already holds the games scopes, then tries a silent sign-in,
 * and finally revokes access and opens the interactive sign-in screen under RC_SIGN_IN, whose
 * result comes back through onActivityResult. Every successful path ends in signInSucces, which
 * stores the account, looks up the current player and reports the player id through
 * BGameService.authRespond. The shared state is two fields: mSignInEnabled lets callOnStartEvent
 * repeat the login, and signedInAccount gates achievements and the logout on stop.
 */
package com.pelbelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BGameServiceGooglePlay implements BGameServiceImplementation
{
	static final String TAG = "BGameServiceGooglePlay";
	
	/**
	 * Both sign-in screens use this request code; onActivityResult ignores every other code.
	 */
	private static int RC_SIGN_IN = 9001;
	private static int REQUEST_CODE_RESOLVE_ERR = 1000;

	private GoogleSignInAccount signedInAccount = null;
	private boolean mSignInEnabled = false;

	// We're being asked to show an alert to the user.
	void alert(String message)
	{

		AlertDialog.Builder bld = new AlertDialog.Builder(BGameService.getInstance().getGameActivity());
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	void complain(String message)
	{
		Log.e(TAG, message);
		alert("Error: " + message);
	}

	public BGameServiceGooglePlay() { }

	/*
		The step during start of the activity
	 */
	@Override
	public void callOnStartEvent()
	{
		Log.d(TAG, "BGameServiceGooglePlay callOnStartEvent  mSignInEnabled="+mSignInEnabled);
		// playerLogin sets this flag, and playerLogout or a failed interactive sign-in clears it.
		// So once callOnStopEvent has logged the player out, the next start does not sign in
		// again.
		if(mSignInEnabled)
		{
			Log.d(TAG, "BGameServiceGooglePlay callOnStartEvent  CALL");
			playerLogin();
			Log.d(TAG, "BGameServiceGooglePlay callOnStartEvent playerLogin 17");
		}
	}

	/*
		If it run, it means user interaction after pressing Sign In
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_SIGN_IN) {
			Log.d(TAG, "BGameServiceGooglePlay onConnect onActivityResult requestCode" + requestCode + " resultCode="+resultCode+" data="+data);
			// On failure, the reported message is "canceled" when the status asks for resolution
			// or sign-in, otherwise the status message, or "try resolve" when there is none; the
			// id and token are always empty.
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			if (result.isSuccess()) { signInSucces(result.getSignInAccount()); }
			else {
				mSignInEnabled = false;
				String message = null;
				Status status = result.getStatus();
				if (status != null) {
					message = status.getStatusMessage();
					int code = status.getStatusCode();
					if (code == CommonStatusCodes.RESOLUTION_REQUIRED || code == CommonStatusCodes.SIGN_IN_REQUIRED) {
						message = "canceled";
					}
				}
				if (message == null) {
					message = "try resolve";
				}
				Log.d(TAG, "BGameServiceGooglePlay onActivityResult error " + message);
				BGameService.authRespond(false, "", "", message);
			}
			return;
		}
	}
	
	@Override
	public void callOnStopEvent()
	{

		if(signedInAccount != null)
		{
			playerLogout();
		}
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onStart() {
	}

	private GoogleSignInOptions getGoogleSignInOptions()
	{
		return new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build();
	}

	private GoogleSignInClient getGoogleClient()
	{
		return GoogleSignIn.getClient(BGameService.getInstance().getGameActivity(), getGoogleSignInOptions());
	}

	private void signInSucces(GoogleSignInAccount signedInAccount)
	{
		final Cocos2dxActivity _activity = BGameService.getInstance().getGameActivity();

		this.signedInAccount = signedInAccount;

		// The account is stored before the player lookup, so achievements work even if the lookup
		// fails; the activity-bound listener follows that activity's lifecycle.
		Games.getPlayersClient(_activity, signedInAccount).getCurrentPlayer().addOnCompleteListener(_activity,
				new OnCompleteListener<Player>()
				{
					@Override
					public void onComplete(Task<Player> task) {
						if (!task.isSuccessful())
						{
							Log.d(TAG, "BGameServiceGooglePlay signInSucces error " + task.getException().getMessage());
							BGameService.authRespond(false, "", "", "");
							return;
						}
						BGameService.authRespond(true, task.getResult().getPlayerId(), "", "");
					}
				});
	}

	@Override
	public void showPlayerLoginView()
	{
		// Uses plain DEFAULT_SIGN_IN options instead of the games options, and revokes access
		// first so the account picker appears again; the result still arrives under RC_SIGN_IN.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();

		Activity _activity = BGameService.getInstance().getGameActivity();

		GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(_activity, gso);
		mGoogleSignInClient.revokeAccess();

		_activity.startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
	}

	@Override
	public void playerLogin()
	{
		mSignInEnabled = true;
		final Cocos2dxActivity _activity = BGameService.getInstance().getGameActivity();
		GoogleSignInAccount _account = GoogleSignIn.getLastSignedInAccount(_activity);
		// hasPermissions is false for a null account, so on a first launch the flow goes on to the
		// silent sign-in.
		if (!GoogleSignIn.hasPermissions(_account, getGoogleSignInOptions().getScopeArray()))
		{
			getGoogleClient().silentSignIn().addOnCompleteListener(_activity,
					new OnCompleteListener<GoogleSignInAccount>()
					{
						@Override
						public void onComplete(Task<GoogleSignInAccount> task)
						{
							if (task.isSuccessful()) { signInSucces(task.getResult()); }
							else
							{
								Log.d(TAG, "BGameServiceGooglePlay playerLogin isSuccessful = false ");
								// If silent sign-in fails, the interactive screen opens, and its
								// result is handled by onActivityResult.
								showGamePlayerLoginView();
							}
						}
					});
		}
		else { signInSucces(_account); }
	}

	@Override
	public void showGamePlayerLoginView()
	{
		Activity _activity = BGameService.getInstance().getGameActivity();

		GoogleSignInClient mGoogleSignInClient = getGoogleClient();
		mGoogleSignInClient.revokeAccess();

		_activity.startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
	}

	@Override
	public void playerLogout()
	{
		mSignInEnabled = false;
		getGoogleClient().signOut();
		signedInAccount = null;
	}

	@Override
	public void checkAuthentificatedAccessToken()
	{

	}

	@Override
	public void postAchievement(String achievementId, float completionPercentage,int value)
	{
		if(signedInAccount == null) return;

		AchievementsClient achievementsClient = Games.getAchievementsClient(
				BGameService.getInstance().getGameActivity(),
				signedInAccount);

		// A percentage above 99.99, such as 100.0, unlocks the achievement outright; anything
		// lower, such as 50.0, increments it by value and ignores the percentage.
		if(completionPercentage>99.99F)
		{
			achievementsClient.unlock(achievementId);
		}
		else
		{
			achievementsClient.increment(achievementId, value);
		}
	}

	@Override
	public void showAchievementsView()
	{
		if(signedInAccount == null) return;

		final Cocos2dxActivity _activity = BGameService.getInstance().getGameActivity();

		Task<Intent> intentTask = Games.getAchievementsClient(_activity,signedInAccount).getAchievementsIntent();
		// The intent task may already be complete, in which case the screen opens at once;
		// otherwise it opens when the task finishes. onActivityResult does not handle request code
		// 0.
		if(intentTask.isSuccessful())
		{
			BGameService.getInstance().getGameActivity().startActivityForResult(intentTask.getResult(), 0);
			return;
		}

		intentTask.addOnCompleteListener(_activity, new OnCompleteListener<Intent>()
		{
			@Override
			public void onComplete(Task<Intent> task) {
				if (task.isSuccessful())
				{
					BGameService.getInstance().getGameActivity().startActivityForResult(task.getResult(), 0);
					return;
				}
				Log.d(TAG, "BGameServiceGooglePlay showAchievementsView error " + task.getException().getMessage());
			}
		});
	}
}
