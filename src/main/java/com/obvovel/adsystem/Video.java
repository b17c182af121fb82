/*
 * Manages rewarded video ads across several ad services: services are built from the config,
 * ordered by the comma- or pipe-separated "Video" list in each refresh response, and each one's ad
 * unit ids from the response's "adkeys" object are grouped into named categories with numeric
 * priorities. Public queries and commands walk that priority order and act through the first
 * service, or its category, that has a video ready. Service callbacks arrive at an internal relay
 * that logs them, sends reward and impression events through the Events module and fans them out
 * to registered IVideo listeners. Each Category also listens to its service and, on a load
 * failure, retries the next-priority unit before reporting. When player-id rewards are on, load
 * requests are queued until a player id is set, and the queue is flushed at that moment.
 */
package com.obvovel.adsystem;

import android.content.Intent;
import android.util.Log;

import com.obvovel.adsystem.Parameters.EProviders;
import com.obvovel.adsystem.adunits.AdUnitId;
import com.obvovel.adsystem.modulesservices.IVideoService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Extends Module, which drives refreshes through Refresh, RefreshFromCache and BuildRefreshQuery;
 * the constructor registers with AdSystem and every service, and Release undoes those
 * registrations.
 */
public class Video extends Module {

    /**
     * Callback contract used by outside listeners, by the internal relay registered on every
     * service, and by each Category, which services also call through VideoAddListener.
     */
    public interface IVideo {

        void OnVideoOpen(EProviders provider, AdUnitId videoId);

        void OnVideoOpenFailed(EProviders provider, AdUnitId videoId);

        void OnVideoClose(EProviders provider, AdUnitId videoId);

        /**
         * Through the relay, mediationParams may reach listeners as null, since it is passed on
         * exactly as the service gave it.
         */
        void OnVideoReward(EProviders provider,
                           String name,
                           int amount,
                           AdUnitId videoId,
                           Map<String, String> mediationParams);

        void OnVideoLoad(EProviders provider, AdUnitId videoId);

        void OnVideoLoadFailed(EProviders provider, AdUnitId videoId);

        void OnVideoProviderInitialized(EProviders provider);

        /**
         * Through the relay, listeners always receive a non-null map that includes an "adUnitId"
         * key.
         */
        void OnVideoImpressionSuccess(EProviders provider,
                                      AdUnitId videoId,
                                      Map<String, String> mediationParams);

    }

    /**
     * The same Delegates instance is passed to every VideoCategories and Category, so a category's
     * final load failure reaches the same listeners as relayed events.
     */
    private Delegates<IVideo> listeners = new Delegates<>();

    /**
     * Service order from the latest Refresh; it starts empty, so until the first refresh every
     * query returns false, null or 0 and Show reports an open failure.
     */
    private List<IVideoService> priorities = new LinkedList<>();

    /**
     * All built services in build order, independent of priority; used for name lookup, listener
     * registration and player id propagation.
     */
    private IVideoService[] videoServices = new IVideoService[0];

    /**
     * A key is present only for services that had an entry in the latest "adkeys" object; every
     * access synchronizes on the map itself.
     */
    private final Map<IVideoService, VideoCategories> videoCategoriesByProviders = new HashMap<>();

    /**
     * Registered on every service in the constructor; apart from logging, each method forwards to
     * listeners, with extra steps for load failure, close, reward and impression.
     */
    private final IVideo serviceListener = new IVideo() {

        @Override
        public void OnVideoLoad(final EProviders provider, final AdUnitId videoId) {
            Log.d("AdSystem: Video", String.format(
                    "Loaded video %s, provider: %s.", videoId, provider.GetName()
            ));
            listeners.ForEach(new Delegates.Action<IVideo>() {
                @Override
                public void perform(IVideo context) {
                    context.OnVideoLoad(provider, videoId);
                }
            });
        }

        @Override
        public void OnVideoLoadFailed(final EProviders provider, final AdUnitId videoId) {
            Log.d("AdSystem: Video", String.format(
                    "Failed to load video %s, provider: %s.", videoId, provider.GetName()
            ));

            // The reporting provider is matched to a service by comparing the service name with
            // the enum's name; if no service matches, the failure stops here.
            IVideoService providerService = null;
            for (IVideoService service : videoServices) {
                if (service.GetServiceName().equals(provider.GetName())) {
                    providerService = service;
                    break;
                }
            }

            // When the service has categories, its Category objects receive the same failure,
            // retry the next priority and report to listeners themselves only after the last one
            // fails, so forwarding here would report early or twice.
            if (providerService != null) {
                boolean belongsToCategory;
                synchronized (videoCategoriesByProviders) {
                    belongsToCategory = videoCategoriesByProviders.containsKey(providerService);
                }

                if (!belongsToCategory) {
                    listeners.ForEach(new Delegates.Action<IVideo>() {
                        @Override
                        public void perform(IVideo context) {
                            context.OnVideoLoadFailed(provider, videoId);
                        }
                    });
                }
            }
        }

        @Override
        public void OnVideoOpen(final EProviders provider, final AdUnitId videoId) {
            Log.d("AdSystem: Video", String.format(
                    "Opening video %s, provider: %s.", videoId, provider.GetName()
            ));
            listeners.ForEach(new Delegates.Action<IVideo>() {
                @Override
                public void perform(IVideo context) {
                    context.OnVideoOpen(provider, videoId);
                }
            });
        }

        @Override
        public void OnVideoOpenFailed(final EProviders provider, final AdUnitId videoId) {
            Log.d("AdSystem: Video", String.format(
                    "Failed to open video %s, provider: %s.", videoId, provider.GetName()
            ));
            listeners.ForEach(new Delegates.Action<IVideo>() {
                @Override
                public void perform(IVideo context) {
                    context.OnVideoOpenFailed(provider, videoId);
                }
            });
        }

        @Override
        public void OnVideoClose(final EProviders provider, final AdUnitId videoId) {
            Log.d("AdSystem: Video", String.format(
                    "Closed video %s, provider: %s.", videoId, provider.GetName()
            ));
            // Reloads right after a close so the next video can be ready; LoadAll still queues the
            // request instead if the player id is not yet set.
            if (automaticVideoLoading) {
                LoadAll();
            }
            listeners.ForEach(new Delegates.Action<IVideo>() {
                @Override
                public void perform(IVideo context) {
                    context.OnVideoClose(provider, videoId);
                }
            });
        }

        @Override
        public void OnVideoReward(final EProviders provider, final String name, final int amount,
                                  final AdUnitId videoId, final Map<String, String> mediationParams) {
            Log.d("AdSystem: Video", String.format(
                    "Received reward for video %s. Reward name: %s, amount: %d, provider: %s.",
                    videoId, name, amount, provider.GetName()
            ));

            // The Events module is looked up by name on each reward; if it is absent no event is
            // sent, but listeners are still notified below.
            Events events = (Events) AdSystem.GetInstance().GetCommunicator()
                    .GetModule(Parameters.EModule.GetName(Parameters.EModule.EVENTS));
            if (events != null) {
                Map<String, String> eventParams = new HashMap<String, String>();
                eventParams.put("provider", provider.GetName());
                eventParams.put("adUnitId", videoId.GetStringId() != null ? videoId.GetStringId() : "");
                eventParams.put("rewardType", name != null ? name : "");
                eventParams.put("rewardAmount", Integer.toString(amount));
                // Mediation entries are put after the fixed keys, so a mediation key named
                // "provider" or "rewardType" overwrites the value set above.
                if (mediationParams != null) {
                    for (Map.Entry<String, String> entry : mediationParams.entrySet()) {
                        eventParams.put(entry.getKey(), entry.getValue());
                    }
                }
                // The event is sent with the ADJUST provider's integer id and the name "AdReward".
                events.SendEvent(EProviders.ADJUST.asInt(), "AdReward", eventParams, null);
            }

            listeners.ForEach(new Delegates.Action<IVideo>() {
                @Override
                public void perform(IVideo context) {
                    // Listeners get the service's original mediationParams, possibly null, not the
                    // event map built above.
                    context.OnVideoReward(provider, name, amount, videoId, mediationParams);
                }
            });
        }

        @Override
        public void OnVideoProviderInitialized(final EProviders provider) {
            Log.d("AdSystem: Video", String.format("Initialized provider %s.", provider.GetName()));
            listeners.ForEach(new Delegates.Action<IVideo>() {
                @Override
                public void perform(IVideo context) {
                    context.OnVideoProviderInitialized(provider);
                }
            });
        }

        @Override
        public void OnVideoImpressionSuccess(final EProviders provider, final AdUnitId videoId,
                                             final Map<String, String> mediationParams) {
            // The "none" default is used only in the log message; the maps below never receive a
            // mediatedProvider entry from this fallback.
            String mediatedProvider = mediationParams != null ? mediationParams.get("mediatedProvider") : null;
            if (mediatedProvider == null) {
                mediatedProvider = "none";
            }

            final String stringAdUnitId = videoId.GetStringId() != null ? videoId.GetStringId() : "";

            Log.d("AdSystem: Video", String.format(
                    "Successful video impression. Video: %s, provider: %s, mediated provider: %s.",
                    videoId, provider.GetName(), mediatedProvider
            ));

            Events events = (Events) AdSystem.GetInstance().GetCommunicator()
                    .GetModule(Parameters.EModule.GetName(Parameters.EModule.EVENTS));
            if (events != null) {
                Map<String, String> eventParams = new HashMap<String, String>();
                eventParams.put("provider", provider.GetName());
                eventParams.put("adUnitId", stringAdUnitId);
                if (mediationParams != null) {
                    for (Map.Entry<String, String> entry : mediationParams.entrySet()) {
                        eventParams.put(entry.getKey(), entry.getValue());
                    }
                }
                events.SendEvent(EProviders.ADJUST.asInt(), "AdImpression", eventParams, null);
            }

            // Listeners get a copy, so the service's map is not modified. Because "adUnitId" is
            // put last here but first in the event map, mediationParams {"adUnitId":"x"} with real
            // id "abc" sends "x" in the event while listeners see "abc".
            final Map<String, String> paramsForListeners;
            if (mediationParams != null) {
                paramsForListeners = new HashMap<String, String>(mediationParams);
            } else {
                paramsForListeners = new HashMap<String, String>();
            }
            paramsForListeners.put("adUnitId", stringAdUnitId);

            listeners.ForEach(new Delegates.Action<IVideo>() {
                @Override
                public void perform(IVideo listener) {
                    listener.OnVideoImpressionSuccess(provider, videoId, paramsForListeners);
                }
            });
        }

    };

    /**
     * Only OnPlayerIdSet does any work; every other lifecycle callback is empty.
     */
    private final AdSystem.IAdSystemNotification adsystemService = new AdSystem.IAdSystemNotification() {

        @Override public void OnCreate() { }

        @Override public void OnStart() { }

        @Override public void OnStop() { }

        @Override public void OnResume() { }

        @Override public void OnPause() { }

        @Override public void OnDestroy() { }

        @Override public void OnAdvertisingIdReceived() { }

        @Override public void OnRemotePushNotificationsTokenSet(String token) { }

        @Override
        public void OnPlayerIdSet(String newPlayerID) {
            Log.d("AdSystem: Video", "OnPlayerIdSet: Received new player ID: \"" + newPlayerID + "\".");
            // With the flag off, DelayVideoLoadIfPlayerIdNotSet never queues, so nothing waits for
            // an id and ignoring it is enough.
            if (!usePlayerIdForRewards) {
                Log.d("AdSystem: Video", "OnPlayerIdSet: usePlayerIdForRewards = false. Player ID is ignored.");
                return;
            }

            // pendingLoadLock guards the id fields and the pending queue; holding it through the
            // flush stops a new request from being queued between setting playerIdWasSet and
            // loading.
            synchronized (pendingLoadLock) {
                // Null-safe comparison; the first call always passes because playerIdWasSet starts
                // false, and a null id also counts as set once recorded.
                if (playerIdWasSet && (playerId == null ? newPlayerID == null : playerId.equals(newPlayerID))) {
                    Log.d("AdSystem: Video", "OnPlayerIdSet: Player ID hasn't changed. Ignoring new player ID.");
                    return;
                }

                playerIdWasSet = true;
                playerId = newPlayerID;
                Log.d("AdSystem: Video", "OnPlayerIdSet: Updated player ID.");

                // Every service receives the new id before any pending load is issued, so those
                // loads are requested after the change.
                for (IVideoService service : videoServices) service.VideoOnPlayerIdChanged(playerId);

                LoadPendingVideos();
            }
        }

        @Override public void OnActivityResult(int requestCode, int resultCode, Intent data) { }
    };

    /**
     * The steps run in a set order: the reward flag is read before the current player id is
     * applied, because OnPlayerIdSet checks that flag.
     */
    public Video(Communicator communicator, IVideo listener, Map<Integer, Object> config) {
        super(communicator, "Video");

        if (listener != null) {
            listeners.AddThreadSafe(listener);
        }

        // A missing key makes the Integer unboxing throw NullPointerException, and a non-Integer
        // value throws ClassCastException; both are swallowed and the default of true stays. Only
        // the value 1 turns the flag off.
        try {
            final int noPlayerIdForRewardsValue = 1;
            int playerIdUsageState = (Integer) config.get(Parameters.EKey.VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS);
            usePlayerIdForRewards = playerIdUsageState != noPlayerIdForRewardsValue;
        } catch (Exception e) { }

        AdSystem.GetInstance().AddListener(adsystemService);

        List<IVideoService> providers = Provider.BuildAll(
                Parameters.EModule.VIDEO,
                config,
                IVideoService.class
        );
        // A fixed array snapshot; Release later swaps it for an empty array instead of changing it
        // in place.
        videoServices = providers.toArray(new IVideoService[providers.size()]);
        for (IVideoService service : videoServices) {
            service.VideoAddListener(serviceListener);
        }

        // Automatic loading is on only when the key is present and equal to 1. The field is
        // final, so it cannot change after this point.
        automaticVideoLoading =
                config.containsKey(Parameters.EKey.VIDEO_AUTOMATIC_LOADING) &&
                        (Integer) config.get(Parameters.EKey.VIDEO_AUTOMATIC_LOADING) == 1;

        // An id already held by AdSystem goes through the same path as a later notification, so
        // services are told and any queued loads run.
        final String currentPlayerID = AdSystem.GetInstance().GetPlayerId();
        if (currentPlayerID != null) {
            adsystemService.OnPlayerIdSet(currentPlayerID);
        }

        PostInit();
    }

    /**
     * Listeners are removed from services and AdSystem before the collections are replaced.
     * Categories in the map are unregistered from their services before they are dropped.
     */
    @Override
    public void Release() {
        for (IVideoService service : videoServices) {
            service.VideoRemoveListener(serviceListener);
        }
        AdSystem.GetInstance().RemoveListener(adsystemService);

        listeners = new Delegates<>();
        videoServices = new IVideoService[0];
        priorities = new LinkedList<>();
        synchronized (videoCategoriesByProviders) {
            for (VideoCategories categories : videoCategoriesByProviders.values()) {
                categories.RemoveAllCategories();
            }
            videoCategoriesByProviders.clear();
        }
        // The base Module release runs last, after this module's listeners and categories are
        // gone.
        super.Release();
    }

    /**
     * With a category, only services that have that category are checked, unit by unit; with null,
     * each service's own VideoAvailable(null) is asked. The first hit in priority order returns
     * true.
     */
    public boolean IsAvailable(String category) {
        for (IVideoService provider : priorities) {
            if (category != null) {
                Category videoCategory = GetVideoCategory(category, provider);
                if (videoCategory != null && videoCategory.VideoAvailable()) {
                    return true;
                }
            } else {
                if (provider.VideoAvailable(null)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the first service with a ready video is tried; if its show call returns false the loop
     * has already stopped, and the failure path below runs.
     */
    public void Show(String category) {
        boolean successfullyStartedToOpen = false;

        for (IVideoService provider : priorities) {
            if (category != null) {
                Category videoCategory = GetVideoCategory(category, provider);
                if (videoCategory != null && videoCategory.VideoAvailable()) {
                    successfullyStartedToOpen = videoCategory.VideoShow();
                    break;
                }
            } else {
                if (provider.VideoAvailable(null)) {
                    successfullyStartedToOpen = provider.VideoShow(null);
                    break;
                }
            }
        }

        // The failure is sent through the relay with the UNKNOWN provider and an empty id, e.g.
        // Show("rewarded") with nothing ready gives listeners OnVideoOpenFailed(UNKNOWN,
        // AdUnitId("", "rewarded")).
        if (!successfullyStartedToOpen) {
            serviceListener.OnVideoOpenFailed(
                    EProviders.UNKNOWN,
                    new AdUnitId("", category != null ? category : "")
            );
        }
    }

    /**
     * Queued while the player id is missing; otherwise null loads everything, and a name asks
     * every initialized service that has that category to load, so several services may load it at
     * once.
     */
    public void Load(String category) {
        if (DelayVideoLoadIfPlayerIdNotSet(category)) {
            Log.d("AdSystem: Video", "Player ID not set - delaying video load for category '" + category + "'.");
            return;
        }

        // Starts true for null so the error below is never logged for a load-all request.
        boolean foundCategory = category == null;

        if (category == null) {
            LoadAll();
        } else {
            for (IVideoService provider : priorities) {
                Category videoCategory = GetVideoCategory(category, provider);

                // Uninitialized services are skipped before the category check, so a category that
                // exists only on uninitialized services still ends in the error log.
                if (!provider.IsInitializedForVideos()) {
                    Log.d("AdSystem: Video", "Tried to request video load from not initialized provider (" +
                            provider.GetServiceName() + ") \u2013 ignoring");
                } else if (videoCategory != null) {
                    foundCategory = true;
                    videoCategory.VideoLoad();
                }
            }
        }

        if (!foundCategory) {
            Log.e("AdSystem: Video", "Received video load request for non-existent category '" +
                    category + "'! Ignoring.");
        }
    }

    /**
     * Uses the same search as IsAvailable and returns null when no service has a ready video.
     */
    public String GetRewardCurrency(String category) {
        for (IVideoService provider : priorities) {
            if (category != null) {
                Category videoCategory = GetVideoCategory(category, provider);
                if (videoCategory != null && videoCategory.VideoAvailable()) {
                    return videoCategory.GetRewardCurrency();
                }
            } else {
                if (provider.VideoAvailable(null)) {
                    return provider.GetRewardCurrency(null);
                }
            }
        }
        return null;
    }

    /**
     * Uses the same search as IsAvailable and returns 0 when no service has a ready video.
     */
    public float GetRewardAmount(String category) {
        for (IVideoService provider : priorities) {
            if (category != null) {
                Category videoCategory = GetVideoCategory(category, provider);
                if (videoCategory != null && videoCategory.VideoAvailable()) {
                    return videoCategory.GetRewardAmount();
                }
            } else {
                if (provider.VideoAvailable(null)) {
                    return provider.GetRewardAmount(null);
                }
            }
        }
        return 0;
    }

    public void AddListener(IVideo listener, boolean synced) {
        if (synced) {
            listeners.AddThreadSafe(listener);
        } else {
            listeners.Add(listener);
        }
    }

    /**
     * Every initialized service in priority order is asked to load: each of its categories if it
     * has a category entry, otherwise its default unit via VideoLoad(null). A service whose
     * "adkeys" entry had no keys has an empty entry and so loads nothing.
     */
    private void LoadAll() {
        if (DelayVideoLoadIfPlayerIdNotSet(null)) {
            return;
        }
        for (IVideoService provider : priorities) {
            VideoCategories categories;
            // Only the map lookup is under the lock; the load calls on services run after it is
            // released.
            synchronized (videoCategoriesByProviders) {
                categories = videoCategoriesByProviders.get(provider);
            }

            if (!provider.IsInitializedForVideos()) {
                Log.d("AdSystem: Video", "Tried to request video from not initialized provider (" +
                        provider.GetServiceName() + ") \u2013 ignoring");
            } else if (categories != null) {
                ArrayList<Category> allCategories = categories.GetAllCategories();
                for (Category category : allCategories) {
                    category.VideoLoad();
                }
            } else {
                provider.VideoLoad(null);
            }
        }
    }

    /**
     * True by default; set to false only when the config value is exactly 1.
     */
    private boolean usePlayerIdForRewards = true;
    /**
     * When true, LoadAll runs after every Refresh and after every video close.
     */
    private final boolean automaticVideoLoading;
    private String playerId = null;
    /**
     * Kept apart from playerId because a null id still counts as set once OnPlayerIdSet has
     * accepted it.
     */
    private boolean playerIdWasSet = false;
    /**
     * Insertion-ordered and duplicate-free: Load("a"), Load("b"), Load("a") before an id is set
     * are flushed as a then b.
     */
    private Set<String> categoriesPendingLoad = new LinkedHashSet<>();
    /**
     * Once true, the named set is cleared and later named requests are not recorded, since LoadAll
     * covers them.
     */
    private boolean allCategoriesPendingLoad = false;
    private final Object pendingLoadLock = new Object();

    /**
     * Called only from OnPlayerIdSet with pendingLoadLock held and playerIdWasSet already true, so
     * each Load call here is not queued again and the set is not changed while it is iterated.
     */
    private void LoadPendingVideos() {
        synchronized (pendingLoadLock) {
            if (allCategoriesPendingLoad) {
                LoadAll();
            } else {
                for (String category : categoriesPendingLoad) {
                    Load(category);
                }
            }
            categoriesPendingLoad.clear();
            allCategoriesPendingLoad = false;
        }
    }

    /**
     * Returns null when the name is null, when the service has no category entry, or when the
     * service has no category of that name.
     */
    private Category GetVideoCategory(String category, IVideoService provider) {
        if (category == null) {
            return null;
        }

        synchronized (videoCategoriesByProviders) {
            if (videoCategoriesByProviders.containsKey(provider)) {
                return videoCategoriesByProviders.get(provider).GetCategory(category);
            }
        }
        return null;
    }

    /**
     * Each service in priority order gets the flat list of all ids in all its categories; services
     * without categories get an empty list rather than no call. Services missing from priorities
     * are not called.
     */
    private void PassVideoUnitIdsToProviders() {
        synchronized (videoCategoriesByProviders) {
            for (IVideoService provider : priorities) {
                if (videoCategoriesByProviders.containsKey(provider)) {
                    VideoCategories categories = videoCategoriesByProviders.get(provider);
                    ArrayList<AdUnitId> identifiers = categories.GetAllVideoIds();
                    provider.SetVideoUnitIds(identifiers);
                } else {
                    provider.SetVideoUnitIds(new ArrayList<AdUnitId>());
                }
            }
        }
    }

    /**
     * Each "adkeys" key is matched to the first service in priorities that is a Provider and
     * responds to it; keys with no match are ignored. Matched services have their categories
     * updated in place or created.
     */
    private void ParseVideoUnitIdsFromJSON(JSONObject data) {
        synchronized (videoCategoriesByProviders) {
            ArrayList<IVideoService> providersInData = new ArrayList<>();

            final JSONObject adkeys = data.optJSONObject("adkeys");
            if (adkeys != null) {
                for (Iterator<String> iterator = adkeys.keys(); iterator.hasNext(); ) {
                    final String key = iterator.next();

                    IVideoService provider = null;
                    for (IVideoService service : priorities) {
                        if (service instanceof Provider) {
                            Provider gServiceProvider = (Provider) service;
                            if (gServiceProvider.RespondsTo(key)) {
                                provider = service;
                                break;
                            }
                        }
                    }

                    if (provider != null) {
                        providersInData.add(provider);

                        JSONObject providerData = adkeys.optJSONObject(key);
                        if (videoCategoriesByProviders.containsKey(provider)) {
                            videoCategoriesByProviders.get(provider).UpdateCategories(providerData);
                        } else {
                            VideoCategories categories = new VideoCategories(
                                    providerData, provider, listeners);
                            videoCategoriesByProviders.put(provider, categories);
                        }
                    }
                }
            }

            // Services with no key in this response lose their categories: each Category is
            // unregistered from its service and the entry removed, so a response without "adkeys"
            // removes them all.
            Iterator<Map.Entry<IVideoService, VideoCategories>> iterator =
                    videoCategoriesByProviders.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<IVideoService, VideoCategories> entry = iterator.next();
                IVideoService provider = entry.getKey();
                VideoCategories categories = entry.getValue();
                if (!providersInData.contains(provider)) {
                    categories.RemoveAllCategories();
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Returns true and records the request while player-id rewards are on and no id has been set,
     * e.g. Load("a") then Load(null) clears the set and raises the all flag, after which Load("b")
     * is not recorded.
     */
    private boolean DelayVideoLoadIfPlayerIdNotSet(String category) {
        synchronized (pendingLoadLock) {
            if (usePlayerIdForRewards && !playerIdWasSet) {
                if (!allCategoriesPendingLoad) {
                    if (category == null) {
                        allCategoriesPendingLoad = true;
                        categoriesPendingLoad.clear();
                    } else {
                        categoriesPendingLoad.add(category);
                    }
                }
                return true;
            }
            return false;
        }
    }

    /**
     * The "Video" value is split on commas and pipes, so "A,B|C" gives three names in priority
     * order; a name listed twice adds its service twice, and a missing tag gives an empty order.
     */
    @Override
    protected void Refresh(int result, JSONObject response) {
        String videoTag = response.optString("Video");
        List<IVideoService> priorities_ = new LinkedList<>();

        if (!videoTag.isEmpty()) {
            for (String name : videoTag.split("[,|]")) {

                IVideoService provider = null;
                for (IVideoService service : videoServices) {
                    Provider gServiceProvider = (Provider) service;
                    if (gServiceProvider.RespondsTo(name)) {
                        provider = service;
                        break;
                    }
                }

                if (provider != null) {
                    priorities_.add(provider);
                } else {
                    // Unknown provider names are dropped and logged only when the ALL log level is
                    // enabled.
                    if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                        Log.e("AdSystem: Video",
                                "System received request for video from unknown provider: " + name);
                    }
                }
            }
        }

        // Must be assigned before parsing, because ParseVideoUnitIdsFromJSON only matches "adkeys"
        // entries against services in priorities.
        priorities = priorities_;

        ParseVideoUnitIdsFromJSON(response);
        PassVideoUnitIdsToProviders();

        if (automaticVideoLoading) {
            LoadAll();
        }
    }

    /**
     * Cached data runs through the same path as a live response, with result 0; both timestamps
     * are unused.
     */
    @Override
    protected void RefreshFromCache(JSONObject data, long timestamp, long currentTime) {
        Refresh(0, data);
    }

    /**
     * The services' parameters are added only to minimal queries; the same data object is extended
     * and returned.
     */
    @Override
    protected JSONObject BuildRefreshQuery(int status, JSONObject data, boolean minimal) {
        if (minimal) {
            Utils.JSONExtendParams(data, videoServices);
        }
        return data;
    }

    /**
     * Holds one service's categories, keyed by the category name taken from each "adkeys" key; the
     * map is guarded by synchronizing on itself.
     */
    private class VideoCategories {

        VideoCategories(JSONObject data, IVideoService provider, Delegates<IVideo> listeners) {
            videoService = provider;
            this.listeners = listeners;

            Map<String, ArrayList<Entry>> categoriesWithIdentifiers = GetCategorizedEntriesFromJson(data);
            for (Map.Entry<String, ArrayList<Entry>> category : categoriesWithIdentifiers.entrySet()) {
                CreateCategoryIfNotExists(category.getKey(), category.getValue());
            }
        }

        /**
         * Under one lock: categories missing from the new data are unregistered and removed,
         * existing ones have their ids replaced, and new names are created.
         */
        void UpdateCategories(JSONObject data) {
            Map<String, ArrayList<Entry>> categoriesWithIdentifiers = GetCategorizedEntriesFromJson(data);

            synchronized (videoCategories) {
                Set<String> categoriesFromUpdatedData = categoriesWithIdentifiers.keySet();

                Iterator<Map.Entry<String, Category>> iterator = videoCategories.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Category> entry = iterator.next();
                    String key = entry.getKey();
                    Category categoryToUpdate = entry.getValue();

                    if (!categoriesFromUpdatedData.contains(key)) {
                        categoryToUpdate.UnregisterVideoServiceListener();
                        iterator.remove();
                    }
                }

                for (Map.Entry<String, ArrayList<Entry>> category : categoriesWithIdentifiers.entrySet()) {
                    String key = category.getKey();
                    ArrayList<Entry> updatedValue = category.getValue();
                    // ReplaceExistingCategoryEntries locks videoCategories again, which is allowed
                    // because Java monitors are reentrant on the same thread.
                    if (!ReplaceExistingCategoryEntries(key, updatedValue)) {
                        CreateCategoryIfNotExists(key, updatedValue);
                    }
                }
            }
        }

        void RemoveAllCategories() {
            synchronized (videoCategories) {
                for (Category category : videoCategories.values()) {
                    category.UnregisterVideoServiceListener();
                }
                videoCategories.clear();
            }
        }

        Category GetCategory(String category) {
            synchronized (videoCategories) {
                return videoCategories.get(category);
            }
        }

        /**
         * Returns a copy, so callers such as LoadAll can iterate and call services without holding
         * the lock.
         */
        ArrayList<Category> GetAllCategories() {
            synchronized (videoCategories) {
                return new ArrayList<>(videoCategories.values());
            }
        }

        /**
         * Category order follows the HashMap; within each category ids come in ascending priority.
         */
        ArrayList<AdUnitId> GetAllVideoIds() {
            ArrayList<AdUnitId> identifiers = new ArrayList<>();
            synchronized (videoCategories) {
                for (Category category : videoCategories.values()) {
                    identifiers.addAll(category.GetAllVideoIds());
                }
            }
            return identifiers;
        }

        /**
         * Key "rewarded_p2" with value "id1" gives category "rewarded" at priority 2, and key
         * "rewarded" gives category "rewarded" at priority 1000; optString turns non-string values
         * into their text form.
         */
        private Map<String, ArrayList<Entry>> GetCategorizedEntriesFromJson(JSONObject data) {
            Map<String, ArrayList<Entry>> categorations = new HashMap<>();

            Iterator<String> iterator = data.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = data.optString(key);
                Entry entry = new Entry(key, value);
                String category = entry.GetVideoId().GetCategory();

                if (!categorations.containsKey(category)) {
                    categorations.put(category, new ArrayList<Entry>());
                }

                categorations.get(category).add(entry);
            }
            return categorations;
        }

        /**
         * Returns true only when a category is created; an existing category is left untouched.
         * Two entries with the same priority, such as "a_p1" and "a_p01", leave only the later one
         * in the TreeMap.
         */
        private boolean CreateCategoryIfNotExists(String category, ArrayList<Entry> entries) {
            synchronized (videoCategories) {
                if (!videoCategories.containsKey(category)) {
                    Category videoCategory = new Category(category, videoService, listeners);
                    videoCategories.put(category, videoCategory);

                    for (Entry entry : entries) {
                        videoCategory.PutVideoId(entry.GetVideoId(), entry.GetVideoIdPriority());
                    }
                    return true;
                } else {
                    return false;
                }
            }
        }

        /**
         * The whole priority map is swapped; the Category object, its service registration and its
         * priorityBeingLoaded stay the same. Returns false when the name is unknown, so the caller
         * creates it instead.
         */
        private boolean ReplaceExistingCategoryEntries(String category, ArrayList<Entry> entries) {
            Category videoCategory;
            synchronized (videoCategories) {
                videoCategory = videoCategories.get(category);
            }

            if (videoCategory != null) {
                Map<Integer, AdUnitId> entriesByPriorities = new HashMap<>();
                for (Entry entry : entries) {
                    entriesByPriorities.put(entry.GetVideoIdPriority(), entry.GetVideoId());
                }
                videoCategory.ReplaceAllVideoIds(entriesByPriorities);
                return true;
            } else {
                return false;
            }
        }

        private final Map<String, Category> videoCategories = new HashMap<>();

        private final IVideoService videoService;

        private final Delegates<IVideo> listeners;

        /**
         * Splits a key at its last "_p" into a category name and a priority, falling back to the
         * whole key and the default priority.
         */
        private class Entry {

            Entry(String key, String id) {
                int separatorIndex = key.lastIndexOf(PRIORITY_SEPARATOR);

                try {
                    // At least one character must follow the separator: "x_p" has separator index
                    // 1 and 1 + 2 >= 3, so it falls back.
                    if (separatorIndex == -1 || separatorIndex + 2 >= key.length()) {
                        throw new IllegalArgumentException();
                    }

                    // A non-numeric suffix makes parseInt throw NumberFormatException, a subclass
                    // of IllegalArgumentException, so "x_pab" falls back to category "x_pab" at
                    // priority 1000.
                    int parsedPriority = Integer.parseInt(key.substring(separatorIndex + 2));
                    // Zero and negative priorities fall back too: "x_p0" becomes category "x_p0"
                    // at priority 1000.
                    if (parsedPriority < MIN_PRIORITY_VALUE) {
                        throw new IllegalArgumentException();
                    }

                    videoId = new AdUnitId(id, key.substring(0, separatorIndex));
                    priority = parsedPriority;
                } catch (IllegalArgumentException exception) {
                    videoId = new AdUnitId(id, key);
                    priority = DEFAULT_PRIORITY;
                }
            }

            AdUnitId GetVideoId() {
                return videoId;
            }

            int GetVideoIdPriority() {
                return priority;
            }

            private AdUnitId videoId;
            private int priority;

            private static final String PRIORITY_SEPARATOR = "_p";
            /**
             * In the ascending TreeMap, a key without a valid suffix sorts after every explicit
             * priority from 1 to 999.
             */
            private static final int DEFAULT_PRIORITY = 1000;

            private static final int MIN_PRIORITY_VALUE = 1;

        }

    }

    /**
     * Holds one category's units for one service in a TreeMap, where a lower number means earlier;
     * construction registers the object as a listener on the service, so dropping it requires
     * UnregisterVideoServiceListener.
     */
    private class Category implements IVideo {
        Category(String name, IVideoService service, Delegates<IVideo> listeners) {
            this.name = name;
            this.videoService = service;
            this.listeners = listeners;

            videoService.VideoAddListener(this);
        }

        void UnregisterVideoServiceListener() {
            videoService.VideoRemoveListener(this);
        }

        void PutVideoId(AdUnitId videoId, int priority) {
            synchronized (lock) {
                prioritizedVideoIds.put(priority, videoId);
            }
        }

        boolean ContainsVideoId(String videoId) {
            synchronized (lock) {
                return prioritizedVideoIds.containsValue(videoId);
            }
        }

        ArrayList<AdUnitId> GetAllVideoIds() {
            synchronized (lock) {
                return new ArrayList<>(prioritizedVideoIds.values());
            }
        }

        void ReplaceAllVideoIds(Map<Integer, AdUnitId> map) {
            synchronized (lock) {
                prioritizedVideoIds.clear();
                if (map != null) {
                    prioritizedVideoIds.putAll(map);
                }
            }
        }

        /**
         * Units are checked in ascending priority, and the first ready one makes this true.
         */
        boolean VideoAvailable() {
            ArrayList<AdUnitId> identifiers = GetAllVideoIds();
            for (AdUnitId videoId : identifiers) {
                if (videoService.VideoAvailable(videoId)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Shows the ready unit with the lowest priority number and returns the service's result,
         * or false if none is ready.
         */
        boolean VideoShow() {
            ArrayList<AdUnitId> identifiers = GetAllVideoIds();
            for (AdUnitId videoId : identifiers) {
                if (videoService.VideoAvailable(videoId)) {
                    return videoService.VideoShow(videoId);
                }
            }
            return false;
        }

        /**
         * If a unit is ready, the retry chain is reset and nothing loads. Otherwise loading
         * resumes at priorityBeingLoaded; with priorities {1,5}, a failure at 1 moves the chain to
         * 5, and a failure at 5 reports to listeners and resets it.
         */
        void VideoLoad() {
            if (VideoAvailable()) {
                synchronized (lock) {
                    priorityBeingLoaded = null;
                }
                return;
            }

            AdUnitId videoId;
            synchronized (lock) {
                // Restarts from the lowest priority when no chain is running or its key was
                // removed by ReplaceAllVideoIds.
                if (priorityBeingLoaded == null || !prioritizedVideoIds.containsKey(priorityBeingLoaded)) {
                    priorityBeingLoaded = prioritizedVideoIds.firstKey();
                }
                videoId = prioritizedVideoIds.get(priorityBeingLoaded);
            }
            // The service call runs outside the lock, with the id chosen while it was held.
            videoService.VideoLoad(videoId);
        }

        String GetRewardCurrency() {
            ArrayList<AdUnitId> identifiers = GetAllVideoIds();
            for (AdUnitId videoId : identifiers) {
                if (videoService.VideoAvailable(videoId)) {
                    return videoService.GetRewardCurrency(videoId);
                }
            }
            return null;
        }

        float GetRewardAmount() {
            ArrayList<AdUnitId> identifiers = GetAllVideoIds();
            for (AdUnitId videoId : identifiers) {
                if (videoService.VideoAvailable(videoId)) {
                    return videoService.GetRewardAmount(videoId);
                }
            }
            return 0;
        }

        @Override
        public void OnVideoOpen(EProviders provider, AdUnitId videoId) { }

        @Override
        public void OnVideoOpenFailed(EProviders provider, AdUnitId videoId) { }

        @Override
        public void OnVideoClose(EProviders provider, AdUnitId videoId) { }

        @Override
        public void OnVideoReward(EProviders provider, String name, int amount, AdUnitId videoId, Map<String, String> mediationParams) { }

        /**
         * The service reports every unit, so only ids in this category count; a successful load
         * ends the retry chain.
         */
        @Override
        public void OnVideoLoad(EProviders provider, AdUnitId videoId) {
            if (videoId == null) {
                return;
            }

            synchronized (lock) {
                if (prioritizedVideoIds.containsValue(videoId)) {
                    priorityBeingLoaded = null;
                }
            }
        }

        /**
         * Failures for ids outside this category are ignored. With no chain running, nextPriority
         * stays null and the failure goes straight to listeners.
         */
        @Override
        public void OnVideoLoadFailed(final EProviders provider, final AdUnitId videoId) {
            if (videoId == null) {
                return;
            }

            Integer nextPriority = null;
            synchronized (lock) {
                if (!prioritizedVideoIds.containsValue(videoId)) {
                    return;
                }

                if (priorityBeingLoaded != null) {
                    nextPriority = prioritizedVideoIds.higherKey(priorityBeingLoaded);
                    priorityBeingLoaded = nextPriority;
                }
            }

            if (nextPriority != null) {
                VideoLoad();
            } else {
                // The relay suppresses this same failure for services with categories, so this is
                // where listeners learn of it, after every priority has been tried.
                listeners.ForEach(new Delegates.Action<IVideo>() {
                    @Override
                    public void perform(IVideo context) {
                        context.OnVideoLoadFailed(provider, videoId);
                    }
                });
            }
        }

        @Override
        public void OnVideoProviderInitialized(EProviders provider) { }

        @Override
        public void OnVideoImpressionSuccess(EProviders provider, AdUnitId videoId, Map<String, String> mediationParams) { }

        private final String name;
        private final TreeMap<Integer, AdUnitId> prioritizedVideoIds = new TreeMap<>();
        private final IVideoService videoService;
        private final Delegates<IVideo> listeners;
        /**
         * Null when no chain is running; otherwise the key of the unit currently being loaded.
         */
        private Integer priorityBeingLoaded = null;
        /**
         * Guards both prioritizedVideoIds and priorityBeingLoaded.
         */
        private final Object lock = new Object();

    }

}
