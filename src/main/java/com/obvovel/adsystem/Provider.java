package com.obvovel.adsystem;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.util.Pair;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

//! Abstract interface for any 3rd party SDK/service.
@SuppressWarnings("unchecked") // gets are always checked
@SuppressLint({"UseSparseArrays", "UseValueOf"}) // used as maps keys, sparse cannot be used (boxing is not an issue yet)
public abstract class Provider
{
    public interface Factory
    {
        Provider Build(Map<Integer, Object> parameters, int parametersBase);
    }

    // Tries provider ids 0 to 31 and keeps every provider that was built and matches the type. Ids
    // without a factory or without flags are skipped silently.
    protected static <Type> List<Type> BuildAll(int modules, Map<Integer, Object> options,
                                                Class<Type> typeExpectation)
    {
        List<Type> providers = new LinkedList<Type>();

        for (int provider = 0; provider < 32; ++provider)
        {
            Type result = Build(provider, modules, options, typeExpectation);

            if (result != null)
            {
                providers.add(result);
            }
        }

        return providers;
    }
    // Returns null unless the provider's flag parameter includes every bit in modules. If the
    // modules argument is 0, any provider whose flag key is present passes.
    protected static <Type> Type Build(int providerId, int modules, Map<Integer, Object> options,
                                       Class<Type> typeExpectation)
    {
        Provider provider = null;
        int paramsKey = Parameters.GetParamsKeyBaseForProvider(providerId);

        try
        {
            // A missing or non-Integer flag value throws here, and the catch below turns that into
            // null.
            if (((int) options.get(paramsKey) & modules) != modules) return null;
        }
        catch (Exception e)
        {
            return null;
        }

        // Try to get the cached instance
        SoftReference<Provider> ref;
        // Only the instance map is guarded by the lock. The factory map types is read without it.
        synchronized (lock)
        {
            ref = instances.get(providerId);
        }

        if (ref != null)
        {
            provider = ref.get();

            // The soft reference was cleared by the garbage collector, so the entry is removed and
            // the provider is rebuilt below.
            if (provider == null)
            {
                // Reference lost - drop it
                synchronized (lock)
                {
                    instances.remove(providerId);
                }
            }
        }

        if (provider == null)
        {
            // No instance available - find factory...
            Factory factory = types.get(providerId);

            // ...and make instance of none
            if (factory == null)
            {
                return null;
            }

            try
            {
                // The factory receives its key base, so it can read its own parameters at base +
                // 1, base + 2, and so on.
                provider = factory.Build(options, paramsKey);
                provider.SetId(providerId);

                try
                {
                    // The provider is registered for AdSystem notifications only if it implements
                    // IAdSystemNotification. Otherwise the cast throws and the exception is
                    // ignored.
                    AdSystem.IAdSystemNotification notification = (AdSystem.IAdSystemNotification) provider;
                    provider.GetAdSystem().AddListener(notification);
                }
                catch (Exception e)
                {

                }

                boolean wasDeviceIdAlreadyGenerated;
                synchronized (lock)
                {
                    instances.put(providerId, new SoftReference<Provider>(provider));
                    // The flag is read under the same lock as the insert. A device id announced
                    // after this point reaches the provider through ForEach instead, so each
                    // provider is notified at most once by these two paths.
                    wasDeviceIdAlreadyGenerated = deviceIdGenerated;
                }

                if (wasDeviceIdAlreadyGenerated)
                {
                    provider.OnDeviceIdGenerated(provider.GetDeviceId());
                }
            }
            catch (Exception e)
            {
                // Any failure in the factory or in its setup makes the result null, and the
                // provider is not cached if the failure happened before the put above.
                return null;
            }
        }

        // A provider that exists but is the wrong type gives null. It stays cached, though.
        if (typeExpectation.isAssignableFrom(provider.getClass()) == false)
        {
            return null;
        }

        return (Type) provider;
    }

    // Only the first call notifies providers. Later calls, even with a different id, return
    // immediately.
    protected static void AnnounceGeneratedDeviceId(final String deviceId)
    {
        synchronized (lock)
        {
            if (deviceIdGenerated)
            {
                return;
            }

            deviceIdGenerated = true;
        }
        //noinspection Convert2Diamond,AnonymousHasLambdaAlternative
        ForEach(new Utils.SimpleAction<Provider>()
                {
                    @Override
                    protected void simplePerform(Provider provider)
                    {
                        provider.OnDeviceIdGenerated(deviceId);
                    }
                }
        );
    }

    //! Call given member function for all providers,
    // deleting just released ones
    public static void ForEach(Utils.SimpleAction<Provider> action)
    {
        // The providers are iterated over a copy, so an action may call Build or ForEach without
        // deadlocking on the lock or hitting a concurrent modification.
        Map<Integer, SoftReference<Provider>> map;

        synchronized (lock)
        {
            map = new HashMap<Integer, SoftReference<Provider>>(instances);
        }

        ArrayList<Integer> deletion = new ArrayList<Integer>();

        for (Map.Entry<Integer, SoftReference<Provider>> pair : map.entrySet())
        {
            Provider provider = pair.getValue().get();

            if (provider == null)
            {
                deletion.add(pair.getKey());

                continue;
            }

            action.perform(provider);
        }

        // Removes only the ids whose references were cleared during this pass, and only while they
        // still hold that reference, so a provider rebuilt meanwhile stays cached.
        synchronized (lock)
        {
            for (Integer providerId : deletion)
            {
                if (instances.get(providerId) == map.get(providerId))
                    instances.remove(providerId);
            }
        }
    }

    //! Register a factory for a provider.
    public static void Register(int providerId, Factory factory)
    {
        types.put(providerId, factory);
    }

    //! Register factories of all default Providers (Adjust, AdMob, etc.) that are available.
    protected static void RegisterDefault()
    {
        // The names must match the class names under com.obvovel.adproviders. A missing class
        // is skipped silently, which makes every provider optional.
        Pair<Parameters.EProviders, String>[] providers = new Pair[]
                {
                        Pair.create(Parameters.EProviders.ADJUST, "Adjust"),
                        Pair.create(Parameters.EProviders.ADMOB, "AdMob"),
                        Pair.create(Parameters.EProviders.AMAZON, "Amazon"),
                        Pair.create(Parameters.EProviders.APPLOVIN, "AppLovin"),
                        Pair.create(Parameters.EProviders.OBVOVEL, "Obvovel"),
                        Pair.create(Parameters.EProviders.VUNGLE, "Vungle")
                };

        for (Pair<Parameters.EProviders, String> provider : providers)
        {
            try
            {
                // The nested class $Factory needs a public no-argument constructor so that
                // newInstance can create it.
                Provider.Factory factory = (Provider.Factory) Class.forName(
                        String.format("com.obvovel.adproviders.%s$Factory", provider.second)).newInstance();

                Register(provider.first.asInt(), factory);
            }
            catch (Exception e)
            {

            }
        }
    }

    //! Clear registered factories of all Providers.
    static void UnregisterDefault()
    {
        types.clear();
    }

    //! Clear created Providers.
    static void ClearInstances()
    {
        synchronized (lock)
        {
            instances.clear();
        }
    }

    //! Generic interface (abstract class) for all native/3rd party SDKs.
    public Provider(String providerName)
    {
        name = providerName;

        adSystem = AdSystem.GetInstance();
    }

    //! Returns true if application is in Debug Mode (set in Application Manifest).
    protected boolean IsInDebugMode()
    {
        // Needs AdSystem's activity. It throws if the activity is null.
        return ((GetAdSystem().GetActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    //! Returns device id.
    protected String GetDeviceId()
    {
        return Device.GENERATED_DEVICE_ID;
    }

    //! Returns application version.
    protected String GetAplicationVersion()
    {
        return Device.APP_VERSION;
    }

    //! Returns market the app was downloaded from.
    protected AdSystem.EMarket GetDeviceMarket()
    {
        return Device.MARKET;
    }

    //! Returns reference to main AdSystem class.
    protected AdSystem GetAdSystem()
    {
        return adSystem;
    }

    //! Register provider Id.
    private void SetId(int id)
    {
        providerId = id;
    }

    //! Unique id allowing to recognise each provider individually.
    protected int GetId()
    {
        return providerId;
    }

    //! Returns name of Provider.
    protected String GetName()
    {
        return name;
    }

    //! Check if given trigger names this provider.
    protected boolean RespondsTo(String trigger)
    {
        // Surrounding whitespace in trigger is ignored and case does not matter. A null trigger
        // throws.
        return trigger.trim().compareToIgnoreCase(GetName()) == 0;
    }

    //! Write names of modules connected to this Provider, divided by comma, under "Modules".
    protected void WriteConnectedModulesToJson(JSONObject json)
    {
        int modules;
        try
        {
            // The same flag key that Build checks. If it is missing or not an Integer, nothing is
            // written.
            modules = (int)parameters.get(Parameters.GetParamsKeyBaseForProvider(providerId));
        }
        catch (Exception e)
        {
            return;
        }

        StringBuilder modulesStr = new StringBuilder();
        for (int module = Parameters.EModule.First(); module <= Parameters.EModule.Last(); module = Parameters.EModule.Next(module))
        {
            // Skips any module whose bit is not set in the flags. Names are joined with ", ", for
            // example "Banners, Video".
            if ((modules & module) == module)
            {
                if (modulesStr.length() > 0) modulesStr.append(", ");
                modulesStr.append(Parameters.EModule.GetName(module));
            }
        }

        Utils.JSONPut(json, "Modules", modulesStr);
    }

    protected abstract void OnDeviceIdGenerated(String deviceId);
    protected abstract JSONObject GetParameters(JSONObject json);



    private final AdSystem adSystem;

    // Empty at construction. The shared Build path never fills it, so WriteConnectedModulesToJson
    // only writes when a subclass puts the flag key here.
    protected Map<Integer, Object> parameters = new HashMap<Integer, Object>();



    private static final Map<Integer, Provider.Factory> types = new HashMap<Integer, Provider.Factory>();
    private static final Map<Integer, SoftReference<Provider>> instances = new HashMap<Integer, SoftReference<Provider>>();
    private static final Object lock = new Object();

    // Read and written only under the lock.
    private static boolean deviceIdGenerated = false;

    private int providerId = 0;
    private final String name;
}
