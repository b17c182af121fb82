package com.obvovel.adsystem;

import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the "friends" system.
 *
 */
public class Friends
	extends Module
{
	/** Maximum number of friend IDs sent to the server in one progress request */
	static public final int MAX_FRIENDS = 50;

	/** Status codes for {@link IFriends#OnFriendsInviteResponseReceived} */
	public enum EInviteStatus
	{
		/** Invite was sent successfully */
		OK(0),
		/** User was already invited */
		ALREADY_INVITED(1),
		/** Attempt to invite yourself */
		SELF(2),
		/** Duplicate invite */
		DUPLICATE(3),
		/** Unknown result */
		UNKNOWN_ERROR(4);
		
		private final int value;
		
		private EInviteStatus(int val)
		{
			value = val;
		}
		
		public int asInt()
		{
			return value;
		}
	};
	
	/** Callback interface to receive progress when a request is sent to AdSystem. */
	public interface IFriends
	{
		/** @name Friend invite callbacks */
		//@{

		/**
		 * Called when a response is received from server on your request to {@link Friends#InviteFriends}.
		 * @param taskId	Identifier of the request.
		 * @param statuses	List of statuses for each of invited friends. The returned statuses refer to the friend ids specified in the original invite request.
		 */
		void OnFriendsInviteResponseReceived(int taskId, Map<String, EInviteStatus> statuses);

		/**
		 * Called when your request to {@link Friends#InviteFriends} fails.
		 * @param taskId	Identifier of the request.
		 */
		void OnFriendsInviteFailed(int taskId);
		//@}

		/** @name Friends progress callbacks */
		//@{
		/**
		 * Called when a response is received from server on your request to {@link Friends#RequestFriendsProgress}.
		 * @param taskId	Identifier of your request to {@link Friends#RequestFriendsProgress}.
		 * @param progress	List of results. Each key is a friend ID; each value is corresponding progress data. If progress data cannot be decoded an empty byte array is returned.
		 */
		void OnFriendsProgressReceived(int taskId, Map<String, byte[]> progress);

		/**
		 * Called when your request to {@link Friends#RequestFriendsProgress} fails.
		 * @param taskId	Identifier of the request.
		 */
		void OnFriendsProgressFailed(int taskId);
		//@}

		/**
		 * @name Challengers callbacks
		 */
		//@{
		
		/**
		 * Called when a response is received from server on your request to {@link Friends#GetChallengers}.
		 * @param taskId	Identifier of your request to {@link Friends#GetChallengers}.
		 * @param ids		List of IDs of users who have challenged you.
		 */
		void OnFriendsChallengersReceived(int taskId, String[] ids);
		
		/**
		 * Called when your request to {@link Friends#GetChallengers} fails.
		 * @param taskId	Identifier of the request.
		 */
		void OnFriendsChallengersFailed(int taskId);
		//@}
	};

	/** Mapping of server's status codes to values from EInviteStatus */
	private final static HashMap<String, EInviteStatus> inviteStates;

	static
	{
		inviteStates = new HashMap<String, EInviteStatus>();
		inviteStates.put("ok", EInviteStatus.OK);
		inviteStates.put("invited", EInviteStatus.ALREADY_INVITED);
		inviteStates.put("self", EInviteStatus.SELF);
		inviteStates.put("duplicate", EInviteStatus.DUPLICATE);
	}

	private static final String TAG = "AdSystem: Friends";

	final IFriends listener;

	private final SparseArray<String> userIds = new SparseArray<String>();
	private byte[] progress = null;
	private byte[] updatingProgress = null;
	private int updatingProgressId = 0;
	private int nextTaskId = 0;

	/**
	* Constructor.
	* @param listener	Interface for receiving refresh callbacks.
	*/
	public Friends(Communicator comm, final IFriends listener)
	{
		super(comm, "Friends");
		this.listener = listener;
		PostInit();
	}

	/**
	* Attaches user ID to the given player ID.
	* @param playerId	Internal ID of the user.
	* @param userId	The user.
	*/
	public synchronized void SetId(int playerId, String userId)
	{
		userIds.put(playerId, userId);
	}

	/**
	* Unsets user ID for the given internal ID.
	* @param playerId	Internal ID of the user.
	* @see SetId
	*/
	public synchronized void UnsetId(int playerId)
	{
		userIds.remove(playerId);
	}

	/**
	 * Asyncroniously invites the user to play application with these friends. Callback methods are fired depending on the outcome of the operation
	 * @param playerId	User ID that sends invites. Must be set via SetId() before calling.
	 * @param ids	Friends' IDs to invite.
	 * @param pointsType	A special code of points package to add to the user when they accept invite.
	 * @return	Identifier of request to AdSystem, or 0 if the player is not logged in. Can be used to match the given identifier with an identifier in the callback.
	 */
	public int InviteFriends(final int playerId, final String[] ids, final int pointsType)
	{
		final String id = userIds.get(playerId);
		if (id == null)
		{
			if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) Log.e(TAG, "Cannot invite friends: not logged in.");
			return 0;
		}
		// Task ids start at 1, so 0 can signal that no request was queued.
		final int taskId = ++nextTaskId;
		Communicator().PushTask(new Runnable()
		{
			public void run()
			{
				try {
					JSONObject task = new JSONObject();
					task.put("cm", "invite");
					task.put("fbid", id);
					task.put("fbtarget", new JSONArray(Arrays.asList(ids)));
					task.put("ptype", ""+pointsType);
					String response = Connection().SyncRequest(new Request.Data(task));
					if (response == null)
					{
						GetAdSystem().AddCallback(new Runnable()
						{
							public void run()
							{
								// Listener callbacks are posted through AddCallback instead of
								// being called from the worker task.
								if (listener != null)
									listener.OnFriendsInviteFailed(taskId);
							}
						});
						return;
					}
					JSONObject reply = Utils.JSONParse(response);
					JSONObject status = reply == null ? null : reply.optJSONObject("Status");
					if (status == null)
					{
						GetAdSystem().AddCallback(new Runnable()
						{
							public void run()
							{
								if (listener != null)
									listener.OnFriendsInviteFailed(taskId);
							}
						});
						return;
					}
					Iterator<String> keys = status.keys();
					final Map<String, EInviteStatus> states = new HashMap<String, EInviteStatus>();
					while (keys.hasNext())
					{
						String key = keys.next();
						// Status strings missing from inviteStates map to UNKNOWN_ERROR, so every
						// key the server returns gets a status.
						EInviteStatus val = inviteStates.get(status.optString(key));
						if (val == null)
							val = EInviteStatus.UNKNOWN_ERROR;
						states.put(key, val);
					}
					GetAdSystem().AddCallback(new Runnable()
					{
						public void run()
						{
							if (listener != null)
								listener.OnFriendsInviteResponseReceived(taskId, states);
						}
					});
				} catch (Throwable e) {
					if (Communicator().LogLevelEnabled(Parameters.ELogLevels.DETAILED)) {
						Log.d(TAG, "Exception while performing task!");
						e.printStackTrace();
					}
				}
			}
		}, 0);
		return taskId;
	}

	/**
	 * Sets the latest progress gathered from this device.
	 * @param data Data that describes current progress. It should represent anything you need.
	 */
	public synchronized void SetProgress(byte[] data)
	{
		progress = data;
	}

	/**
	 * Asyncroniously requests progress of friends of the user. Callback methods are fired depending on the outcome of the operation
	 * @param ids	Friend IDs to check progress for.
	 * @return	Identifier of request to AdSystem. Can be used to match the given identifier with an identifier in the callback.
	 */
	public int RequestFriendsProgress(final String[] ids)
	{
		final int taskId = ++nextTaskId;
		Communicator().PushTask(new Runnable()
		{
			public void run()
			{
				// With an empty ids array no request is sent and an empty map is delivered as
				// success.
				final Map<String,byte[]> progress = new HashMap<String,byte[]>();
				// Ids are sent in chunks of at most MAX_FRIENDS; 120 ids give requests for 0-49,
				// 50-99 and 100-119, and the results are merged into one map.
				for (int i = 0; i < ids.length; i += MAX_FRIENDS)
				{
					String[] sendIds = Arrays.copyOfRange(ids, i, Math.min(i + MAX_FRIENDS, ids.length));

					final JSONObject task = new JSONObject();
					Utils.JSONPut(task, "cm", "fp");
					Utils.JSONPut(task, "fbtarget", new JSONArray(Arrays.asList(sendIds)));
					String response = Connection().SyncRequest(new Request.Data(task));
					if (response == null)
					{
						GetAdSystem().AddCallback(new Runnable()
						{
							public void run()
							{
								if (listener != null)
									listener.OnFriendsProgressFailed(taskId);
							}
						});
						// Any failing chunk reports failure for the whole task, and results from
						// earlier chunks are dropped.
						return;
					}
					JSONObject progr = Utils.JSONParse(response);
					if (progr == null)
					{
						GetAdSystem().AddCallback(new Runnable()
						{
							public void run()
							{
								if (listener != null)
									listener.OnFriendsProgressFailed(taskId);
							}
						});
						return;
					}
					Iterator<String> keys = progr.keys();
					while (keys.hasNext())
					{
						String key = keys.next();
						byte[] val;
						try
						{
							val = Base64.decode(progr.optString(key));
						}
						catch (Base64DecoderException e)
						{
							// Undecodable progress is reported as an empty array rather than
							// failing the whole request.
							val = new byte[0];
						}
						progress.put(key, val);
					}
				}
				GetAdSystem().AddCallback(new Runnable()
				{
					public void run()
					{
						if (listener != null)
							listener.OnFriendsProgressReceived(taskId, progress);
					}
				});
			}
		}, 0);
		return taskId;
	}
	
	/**
	 * Asynchronously requests list of players who challenged the player set with
	 * {@link #SetId(int, String)} for player id 0.
	 * "cm=pl",
	 * "fbid=<user>"
	 * @return	Identifier of request to AdSystem, or 0 if the player is not logged in.
	 */
	public int GetChallengers()
	{
		// Challengers are always requested for the user ID stored under player id 0.
		final String userId = userIds.get(0);
		if (userId == null)
		{
			if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) Log.e(TAG, "Cannot get challengers: not logged in.");
			return 0;
		}
		final int taskId = ++nextTaskId;
		Communicator().PushTask(new Runnable()
		{
			@Override
			public void run()
			{
				JSONObject task = new JSONObject();
				Utils.JSONPut(task, "cm", "pl");
				Utils.JSONPut(task, "fbid", userId);
				final String response = Connection().SyncRequest(new Request.Data(task));
				if (response == null)
				{
					GetAdSystem().AddCallback(new Runnable()
					{
						@Override
						public void run() {
							if (listener != null)
								listener.OnFriendsChallengersFailed(taskId);
						}
					});
					return;
				}
				JSONArray list = Utils.JSONParseArray(response);
				if (list == null)
				{
					GetAdSystem().AddCallback(new Runnable()
					{
						@Override
						public void run() {
							if (listener != null)
								listener.OnFriendsChallengersFailed(taskId);
						}
					});
					return;
				}
				List<String> strings = new ArrayList<String>();
				for (int i = 0; i < list.length(); i++)
					strings.add(list.optString(i));
				final String[] result = strings.toArray(new String[strings.size()]);
				GetAdSystem().AddCallback(new Runnable()
				{
					@Override
					public void run() {
						if (listener != null)
							listener.OnFriendsChallengersReceived(taskId, result);
					}
				});
			}
		}, 0);
		return taskId;
	}

	/** Clears {@link #updatingProgress} if the response corresponds to the request that sent it. */
	@Override
	protected void Refresh(int id, JSONObject data)
	{
		synchronized (this)
		{
			// Id 0 is never treated as a match, since updatingProgressId is 0 when nothing is in
			// flight.
			if (id != 0 && id == updatingProgressId)
			{
				updatingProgress = null;
				updatingProgressId = 0;
			}
		}
	}

	/** Restores {@link #progress} from {@link #updatingProgress} if no other one has been set while updating. */
	@Override
	protected void RefreshFailed(int id)
	{
		synchronized (this)
		{
			// Unlike Refresh, an id of 0 also matches here; with nothing in flight this only
			// clears fields that are already null.
			if (id == updatingProgressId)
			{
				// A newer progress set while the request was pending wins over the failed
				// snapshot; otherwise the snapshot is put back so the next refresh resends it.
				if (progress == null)
					progress = updatingProgress;
				updatingProgress = null;
				updatingProgressId = 0;
			}
		}
	}

	@Override protected synchronized JSONObject
	BuildRefreshQuery(int id, JSONObject data, boolean mayNeedCache)
	{
		byte[] progress = null;
		synchronized (this)
		{
			// A progress snapshot is sent only when none is already in flight and at least one
			// user ID is set; it moves from progress to updatingProgress so a SetProgress call
			// made during the request is not lost or overwritten.
			if (updatingProgress == null && this.progress != null && userIds.size() > 0)
			{
				updatingProgress = progress = this.progress;
				this.progress = null;
				updatingProgressId = id;
			}
		}
		// One user ID is sent as a plain string and several as an array; with none, fbid is left
		// out entirely.
		if (userIds.size() == 1)
		{
			Utils.JSONPut(data, "fbid", userIds.valueAt(0));
		}
		else if (userIds.size() > 1)
		{
			JSONArray array = new JSONArray();
			for (int i = 0; i < userIds.size(); i++)
				array.put(userIds.valueAt(i));
			Utils.JSONPut(data, "fbid", array);
		}
		if (progress != null)
			Utils.JSONPut(data, "progress", Base64.encode(progress));
		return data;
	}
}
