/*
 * Keeps one shared AdSystem object that relays activity lifecycle events, the advertising-ID
 * signal, player ID and push token to weakly held listeners, queues callbacks for the host to run
 * in batches, and runs Android runtime permission requests one at a time. The constructor stores
 * itself in the static instance, which the static lifecycle forwarders, GetInstance and the
 * permission classes all read, so CreateAdSystemInstance must run first. On API 23 and later,
 * permission requests go through a queue in PermissionRequestMarshmallow, and a retained headless
 * fragment issues each system request and reports the result back. Deep links from launch and new
 * intents are handed by reflection to the Adjust SDK when that class is present.
 */
package com.obvovel.adsystem;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;

import org.junit.Assert;

public class AdSystem
{
	public enum EMarket
	{
		GOOGLE,
		AMAZON
	}
	/**
	 * Values for callbacksCount: ALL makes ExecuteCallbacks drain the whole queue, NONE means
	 * there is no queue and AddCallback runs each callback at once; any positive value caps how
	 * many run per ExecuteCallbacks call.
	 */
	public static final int EXECUTE_CALLBACK_ALL	= -1;
	public static final int EXECUTE_CALLBACK_NONE	= 0;

	/**
	 * Weak references keep listeners from being held alive by this set; every access locks on the
	 * set itself.
	 */
	private final Set<WeakReference<IAdSystemNotification>> listeners = new HashSet<WeakReference<IAdSystemNotification>>();
	/**
	 * Assigned by the constructor, so each new AdSystem replaces the previous one for all static
	 * callers.
	 */
	static AdSystem instance;
	/**
	 * Stays true once set, so AddListener can replay the notification to listeners that register
	 * late.
	 */
	private boolean advertisingIDReceived = false;

	public interface IAdSystemNotification
	{
		void OnCreate();
		void OnStart();
		void OnResume();
		void OnStop();
		void OnPause();
		void OnDestroy();
        void OnActivityResult(final int requestCode, final int resultCode, final Intent data);
		void OnAdvertisingIdReceived();
		void OnPlayerIdSet(String playerId);
		void OnRemotePushNotificationsTokenSet(String token);
	}

	/**
	 * WeakReference does not override equals, so adding the same listener twice stores two entries
	 * and it is notified twice. The replayed OnAdvertisingIdReceived runs on the caller's thread,
	 * outside the lock.
	 */
	protected void AddListener(IAdSystemNotification listener)
	{
		synchronized(listeners)
		{
			listeners.add(new WeakReference<IAdSystemNotification>(listener));
		}
		if(advertisingIDReceived)
			listener.OnAdvertisingIdReceived();
	}

	protected void RemoveListener(final IAdSystemNotification listener)
	{
		synchronized(listeners)
		{
			Utils.ForEach(listeners, new Utils.Action<IAdSystemNotification>()
			{
				@Override
				public boolean perform(IAdSystemNotification value)
				{
					return value == listener;
				}
			});
		}
	}

	/**
	 * Listeners run on a snapshot taken under the lock, so a callback may add or remove listeners
	 * without changing the set being walked and without holding the lock. Afterwards, the
	 * references that Utils.ForEach returns are removed from the live set.
	 */
	private void ForEachListener(Utils.Action<IAdSystemNotification> action)
	{
		HashSet<WeakReference<IAdSystemNotification>> listenersCopy;
		synchronized(listeners)
		{
			listenersCopy = new HashSet<WeakReference<IAdSystemNotification>>(listeners);
		}

		Set<WeakReference<IAdSystemNotification>> dead = Utils.ForEach(listenersCopy, action);

		synchronized(listeners)
		{
			listeners.removeAll(dead);
		}
	}

	public interface PermissionDialogListener
	{
		void OnRequestPermissionDialog(String permission, Runnable granted, Runnable denied);
	}

	private LinearLayout bannersLayout = null;
	private RelativeLayout rootView = null;

	/**
	 * callbacksCount is fixed here for the object's lifetime: EXECUTE_CALLBACK_ALL,
	 * EXECUTE_CALLBACK_NONE, or a positive batch size.
	 */
	public static AdSystem CreateAdSystemInstance(final Activity activity, final EMarket market, final int callbacksCount)
	{
		return new AdSystem(activity, null, market, callbacksCount);
	}

	public static AdSystem CreateAdSystemInstance(final Activity activity, PermissionDialogListener dialogListener, final EMarket market, final int callbacksCount)
	{
		return new AdSystem(activity, dialogListener, market, callbacksCount);
	}

	public static boolean IsCreated()
	{
		return instance != null;
	}

	/**
	 * The deep link is forwarded even when no instance exists, because PassDeepLinkToAdjust is
	 * static and uses only the activity's application context.
	 */
	public static void OnCreate(final Activity activity, Bundle savedInstanceState)
	{
		if(instance != null)
		{
			instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
				@Override
				public void simplePerform(IAdSystemNotification value) {
					value.OnCreate();
				}
			});
		}
		Intent intent = activity.getIntent();
		if(intent != null)
			PassDeepLinkToAdjust(intent.getData(), activity.getApplicationContext());
	}

	public static void OnStart(Activity activity)
	{
		if(instance != null)
			instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
				@Override
				public void simplePerform(IAdSystemNotification value) {
					value.OnStart();
				}
			});
	}

	public static void OnResume(Activity activity)
	{
		if(instance != null)
			instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
				@Override
				public void simplePerform(IAdSystemNotification value) {
					value.OnResume();
				}
			});
	}

	public static void OnStop(Activity activity)
	{
		if(instance != null)
			instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
				@Override
				public void simplePerform(IAdSystemNotification value) {
					value.OnStop();
				}
			});
	}

	public static void OnPause(Activity activity)
	{
		if(instance != null)
			instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
				@Override
				public void simplePerform(IAdSystemNotification value) {
					value.OnPause();
				}
			});
	}

	public static void OnDestroy(Activity activity)
	{
		if(instance != null)
			instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
				@Override
				public void simplePerform(IAdSystemNotification value) {value.OnDestroy();}
			});
	}

	/**
	 * Only forwards the new intent's data; listeners are not notified.
	 */
	public static void OnNewIntent(Activity activity, Intent intent)
	{
		if(intent != null)
			PassDeepLinkToAdjust(intent.getData(), activity.getApplicationContext());
	}

	public static void OnActivityResult(Activity activity, final int requestCode, final int resultCode, final Intent data)
	{
		if(instance != null)
			instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
				@Override
				public void simplePerform(IAdSystemNotification value) {
					value.OnActivityResult(requestCode, resultCode, data);
				}
			});
	}

	/**
	 * Unlike the intent paths, the activity itself, not its application context, is passed to
	 * Adjust.
	 */
	public static void OnDeepLinkActivated(Activity activity, String deepLink)
	{
		if(activity != null && deepLink != null)
			PassDeepLinkToAdjust(Uri.parse(deepLink), activity);
	}
	
	public void OnAdvertisingIdReceived()
	{
		advertisingIDReceived = true;
		ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
			@Override
			public void simplePerform(IAdSystemNotification value) {
				value.OnAdvertisingIdReceived();
			}
		});
	}

	public void SetBannersLayout(LinearLayout layout)
	{
		bannersLayout = layout;
	}

	public void SetRootView(RelativeLayout layout)
	{
		rootView = layout;
	}

	/**
	 * Assert.assertNotNull throws AssertionError when no instance has been created yet.
	 */
	public static AdSystem GetInstance()
	{
		Assert.assertNotNull("Must initialize AdSystem class in your activity' onCreate method.", instance);
		return instance;
	}

	/**
	 * The batch size is fixed from the queue size when the call starts, so callbacks queued while
	 * the loop runs wait for the next call. Example: 5 queued with callbacksCount 3 runs 3 and
	 * returns 3; with EXECUTE_CALLBACK_ALL it runs and returns 5. Each poll takes the lock
	 * separately so producers can add in between. A throwing callback is logged and the rest still
	 * run.
	 */
	public int ExecuteCallbacks()
	{
		if(callbacksCount == EXECUTE_CALLBACK_NONE)
		{
			Log.w("AdSystem", "AdSystem ExecuteCallbacks method used with callbacks count 0.");
			return 0;
		}
		Assert.assertNotNull(callbacksQueue);
		int count, execCnt;
		synchronized(callbacksQueue)
		{
			count = callbacksQueue.size();
			execCnt = Math.min(count, callbacksCount == EXECUTE_CALLBACK_ALL ? count : callbacksCount);
		}

		for(int i = 0; i < execCnt; ++i)
		{
			Runnable todo;
			synchronized(callbacksQueue)
			{
				todo = callbacksQueue.poll();
			}
			try
			{
				todo.run();
			}
			catch(Throwable e)
			{
				if(IsInDebugMode())
					Log.e("AdSystem", "Exception while executing callback!");
				e.printStackTrace();
			}
		}
		return execCnt;
	}

	public String GetVersion()
	{
		return Version.GetVersion();
	}

	private volatile String playerId = null;
	/**
	 * Volatile so GetPlayerId on another thread sees the latest value; listeners receive the same
	 * value passed in.
	 */
	public void SetPlayerId(final String playerId)
	{
		Log.d("AdSystem", "SetPlayerId: Updated player ID to \"" + playerId + "\".");
		this.playerId = playerId;
		ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
			@Override
			public void simplePerform(IAdSystemNotification value) {
				value.OnPlayerIdSet(playerId);
			}
		});
	}
	private volatile String remotePushNotifToken = null;
	public void SetRemotePushNotificationsToken(final String remotePushToken)
	{
		this.remotePushNotifToken = remotePushToken;
		ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
			@Override
			public void simplePerform(IAdSystemNotification value) {
				value.OnRemotePushNotificationsTokenSet(remotePushToken);
			}
		});
	}

	public String GetPlayerId()
	{
		return playerId;
	}

	public String GetRemotePushNotificationsToken()
	{
		return remotePushNotifToken;
	}

	private Communicator communicator = null;
	public void SetCommunicator(Communicator communicator)
	{
		this.communicator = communicator;
	}
	public Communicator GetCommunicator()
	{
		return communicator;
	}
	/**
	 * Reports false when no communicator has been set.
	 */
	public boolean IsTestMode()
	{
		if(communicator != null)
			return communicator.IsTestMode();
		return false;
	}

	final private Activity activity;
	public Activity GetActivity() { return activity; }

	public LinearLayout GetBannersLayout()
	{
		return bannersLayout;
	}
	public RelativeLayout GetRootView()
	{
		return rootView;
	}

	/**
	 * Reads the debuggable flag from the application's manifest info.
	 */
	protected boolean IsInDebugMode()
	{
		return (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	// =================================================================================================================
	// Permissions handling
	// =================================================================================================================
	private PermissionDialogListener permissionDialogListener = null;

	public void SetPermissionDialogListener(PermissionDialogListener listener)
	{
		permissionDialogListener = listener;
	}

	/**
	 * The strategy is chosen on first use; on API 23 and later, that first call requires the
	 * instance to exist and adds the permission fragment to its activity.
	 */
	public void RequestPermission(String permission, Runnable granted, Runnable denied)
	{
		PermissionRequest.getPermissionRequest().RequestPermission(permission, granted, denied);
	}

	private abstract static class PermissionRequest
	{
		private static PermissionRequest reqInstance = null;
		/**
		 * Created lazily and then reused; below API 23, permissions are granted at install time,
		 * so the base version just runs the granted callback.
		 */
		public static PermissionRequest getPermissionRequest()
		{
			if(reqInstance == null)
			{
				if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
					reqInstance = new PermissionRequestBase();
				else
					reqInstance = new PermissionRequestMarshmallow();
			}
			return reqInstance;
		}

		public abstract void RequestPermission(String permission, Runnable granted, Runnable denied);

		private static class PermissionRequestBase extends PermissionRequest
		{
			@Override
			public void RequestPermission(final String permission, final Runnable granted, final Runnable denied)
			{
				if(granted != null)
					granted.run();
			}
		}

		@TargetApi(Build.VERSION_CODES.M)
		private static class PermissionRequestMarshmallow extends PermissionRequest
		{

			/**
			 * Registers itself as the fragment's handler before adding the fragment. The fragment
			 * transaction commits later, so an early request that cannot reach the fragment stays
			 * current and is sent from the fragment's onResume.
			 */
			PermissionRequestMarshmallow()
			{
				Assert.assertNotNull(instance);
				PermissionRequestFragment.setHandler(this);
				PermissionRequestFragment.createFragment(instance.GetActivity());
			}

			/**
			 * queue holds pending (permission, (granted, denied)) pairs, and current is the one in
			 * progress. dialogVisible is true while the app's rationale dialog is up, so the
			 * fragment does not send a system request meanwhile.
			 */
			private Queue<Pair<String, Pair<Runnable, Runnable>>> queue = new LinkedList<Pair<String, Pair<Runnable, Runnable>>>();
			private Pair<String, Pair<Runnable, Runnable>> current = null;
			private boolean dialogVisible = false;

			/**
			 * Only one request is active at a time; later calls wait in the queue. If the system
			 * says a rationale should be shown and a dialog listener exists, the listener gets a
			 * runnable that sends the system request and one that reports denial and moves on.
			 * Otherwise the request is sent at once.
			 */
			@Override
			public void RequestPermission(final String permission, final Runnable granted, final Runnable denied)
			{
				Assert.assertNotNull(instance);
				Pair<String, Pair<Runnable, Runnable>> req = Pair.create(permission, Pair.create(granted, denied));
				if(current == null)
				{
					current = req;
					Runnable request = new Runnable() {
						@Override
						public void run()
						{
							dialogVisible = false;
							RequestPermission_(permission);
						}
					};
					if(instance.activity.shouldShowRequestPermissionRationale(permission) && instance.permissionDialogListener != null)
					{
						dialogVisible = true;
						instance.permissionDialogListener.OnRequestPermissionDialog(permission, request, new Runnable() {
							@Override
							public void run()
							{
								dialogVisible = false;
								if(denied != null) denied.run();
								Next();
							}
						});
					}
					else
						request.run();
				}
				else
					queue.offer(req);
			}

			/**
			 * An already granted permission completes synchronously through OnResult. If the
			 * fragment is missing, not resumed or busy, RequestS returns false, and current stays
			 * set for the fragment's onResume to pick up.
			 */
			private void RequestPermission_(String permission)
			{
				Assert.assertNotNull(instance);
				if(instance.activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
				{
					OnResult(permission, true);
				}
				else
				{
					PermissionRequestFragment.RequestS(permission);
				}
			}

			/**
			 * Results for any permission other than the current one are ignored; a match runs the
			 * granted or denied callback and then advances.
			 */
			public void OnResult(String permission, boolean granted)
			{
				if(current != null && permission.equals(current.first))
				{
					final Runnable callback = granted ? current.second.first : current.second.second;
					if(callback != null) callback.run();
					Next();
				}
			}

			/**
			 * LinkedList.poll returns null when empty, ending the loop with no current request.
			 * Queued permissions that are already granted are completed right away by running
			 * their granted callback, until the first one that still needs asking; that one then
			 * follows the same rationale-or-request path as RequestPermission.
			 */
			private void Next()
			{
				for(;;)
				{
					try
					{
						current = queue.poll();
					}
					catch(NoSuchElementException e)
					{
						current = null;
					}
					if(current == null)
						break;
					Assert.assertNotNull(instance);
					if(instance.activity.checkSelfPermission(current.first) != PackageManager.PERMISSION_GRANTED)
						break;
					if(current.second.first != null)
						current.second.first.run();
				}
				if(current != null)
				{
					if(instance.activity.shouldShowRequestPermissionRationale(current.first) && instance.permissionDialogListener != null)
					{
						dialogVisible = true;
						instance.permissionDialogListener.OnRequestPermissionDialog(current.first, new Runnable() {
							@Override
							public void run()
							{
								dialogVisible = false;
								PermissionRequestMarshmallow.this.RequestPermission_(current.first);
							}
						}, new Runnable() {
							@Override
							public void run()
							{
								dialogVisible = false;
								if(current.second.second != null)
								{
									current.second.second.run();
								}
								Next();
							}
						});
					}
					else
						RequestPermission_(current.first);
				}
			}

			/**
			 * Called by the fragment's onResume; null means nothing should be sent now, either
			 * because no request is active or because the rationale dialog is open.
			 */
			String NextPermission()
			{
				if(current == null || dialogVisible)
					return null;
				return current.first;
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	public static class PermissionRequestFragment extends Fragment
	{
		/**
		 * The most recently attached fragment, used by RequestS to reach the active one.
		 */
		static PermissionRequestFragment fragment = null;
		private String permission = null;
		private static PermissionRequest.PermissionRequestMarshmallow handler = null;
		/**
		 * Lets onRequestPermissionsResult ignore results from other requests.
		 */
		private static int REQUEST_CODE=15867;

		public static void createFragment(Activity act)
		{
			PermissionRequestFragment fragment = new PermissionRequestFragment();
			FragmentManager fmngr = act.getFragmentManager();
			FragmentTransaction transaction = fmngr.beginTransaction();
			transaction.add(fragment, "AdSystemPermissionRequestFragment");
			transaction.commit();
		}

		public static void setHandler(PermissionRequest.PermissionRequestMarshmallow _handler)
		{
			handler = _handler;
		}

		/**
		 * If a different fragment was recorded, it is removed, so the newest attached one becomes
		 * the only target.
		 */
		@Override
		public void onAttach(Context context)
		{
			super.onAttach(context);
			if(fragment != this)
			{
				if(fragment != null)
				{
					FragmentManager fmngr = getFragmentManager();
					FragmentTransaction transaction = fmngr.beginTransaction();
					transaction.remove(fragment);
					transaction.commit();
				}
				fragment = this;
			}
		}

		/**
		 * Sends the handler's pending permission when this fragment has none outstanding; this
		 * covers requests made before the fragment was resumed.
		 */
		@Override
		public void onResume()
		{
			super.onResume();
			if(handler != null && permission == null)
			{
				String p = handler.NextPermission();
				if(p != null)
				{
					Request(p);
				}
			}
		}

		/**
		 * A retained instance keeps its permission field across configuration changes, so a result
		 * arriving after rotation still matches.
		 */
		@Override
		public void onActivityCreated(Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);
			setRetainInstance(true);
		}

		@Override
		public void onDetach()
		{
			super.onDetach();
			if(fragment == this)
				fragment = null;
		}

		/**
		 * An empty permissions array is treated as a denial. permission is cleared before calling
		 * the handler because OnResult may go straight on to Next and Request, which refuses while
		 * permission is set.
		 */
		@Override
		public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			if(handler == null)
				return;
			if(requestCode != REQUEST_CODE)
				return;
			if(permission == null)
			    return;
			if(permissions.length == 0)
			{
			    String perm = permission;
			    permission = null;
			    handler.OnResult(perm, false);
			    return;
            }
			if(!permissions[0].equals(permission))
				return;
			String perm = permission;
			permission = null;
			handler.OnResult(perm, grantResults[0] == PackageManager.PERMISSION_GRANTED);
		}

		/**
		 * Returns false when no fragment is attached or Request declines.
		 */
		public static boolean RequestS(String permission)
		{
			return fragment != null && fragment.Request(permission);
		}

		/**
		 * Refuses while not resumed or while a request is already outstanding, and only one
		 * permission is asked per system call.
		 */
		public boolean Request(String permission)
		{
			if(!isResumed())
			     return false;
			if(this.permission != null)
				return false;
			this.permission = permission;
			requestPermissions(new String[] { permission }, REQUEST_CODE);
			return true;
		}
	}

	/**
	 * In queued mode it returns the queue's offer result; in immediate mode the callback runs on
	 * the caller's thread, exceptions are logged, and it returns false.
	 */
	protected boolean AddCallback(Runnable runnable)
	{
		if(callbacksCount != EXECUTE_CALLBACK_NONE)
		{
			Assert.assertNotNull(callbacksQueue);
			synchronized(callbacksQueue)
			{
				return callbacksQueue.offer(runnable);
			}
		}
		else
		{
			try
			{
				runnable.run();
			}
			catch(Throwable e)
			{
				if(IsInDebugMode())
					Log.e("AdSystem", "Exception while execting callback!");
				e.printStackTrace();
			}
		}
		return false;
	}

	private Privacy privacy = null;
	public Privacy GetPrivacy()
	{
		return privacy;
	}

	/**
	 * callbacksQueue is null exactly when callbacksCount is EXECUTE_CALLBACK_NONE, which
	 * AddCallback and ExecuteCallbacks check before touching it. The runnable given to Device.Init
	 * calls OnAdvertisingIdReceived, which sets the flag and notifies listeners.
	 */
	private AdSystem(Activity activity, PermissionDialogListener listener, EMarket market, final int callbacksCount)
	{
		permissionDialogListener = listener;
		this.callbacksCount = callbacksCount;
		this.activity = activity;
		instance = this;
		privacy = new Privacy();
		callbacksQueue = callbacksCount == EXECUTE_CALLBACK_NONE ? null : new LinkedList<Runnable>();
		Provider.RegisterDefault();
		Device.Init(this, activity, market, new Runnable() {
			@Override
			public void run() {
				OnAdvertisingIdReceived();
			}
		});
	}

	private final int callbacksCount;
	private final Queue<Runnable> callbacksQueue;

	/**
	 * Found by reflection so the Adjust SDK is optional: a missing class is silently skipped, and
	 * appWillOpenUrl is invoked as a static method with a null receiver. A null Uri from an intent
	 * without data is passed through unchanged.
	 */
	private static void PassDeepLinkToAdjust(Uri deepLink, Context context)
	{
		Class<?> adjust = null;
		try
		{
			adjust = Class.forName("com.adjust.sdk.Adjust");
		} catch (Exception e) {}
		if(adjust != null)
		{
			Method appWillOpenUrl = null;
			try
			{
				appWillOpenUrl = adjust.getMethod("appWillOpenUrl", Uri.class, Context.class);
				appWillOpenUrl.invoke(null, deepLink, context);
			} catch (Exception e) { e.printStackTrace(); }
		}
	}
}
