/*
 * Keeps a registry of ad units keyed by AdUnitId and routes load, show, availability and reward
 * queries to them. Subclasses supply CreateAdUnit, and only SetAdUnitIds calls it to fill the map.
 * Every other method acts only on units already registered, so SetAdUnitIds must run before
 * anything can load or show. The map is guarded by its own monitor, while each unit's state checks
 * and actions run under that unit's monitor, outside the map lock.
 */
package com.obvovel.adsystem.adunits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public abstract class AdUnitsService {

    public interface AdUnit {
        void Load();
        boolean Show();

        boolean IsLoaded();
        boolean IsLoading();
        boolean IsShowing();

        float GetRewardAmount();
        String GetRewardCurrency();

        void SetPlayerId(String playerId);
        AdUnitId GetId();
    }

    /**
     * Guarded by its own monitor; every access in this class synchronizes on it.
     */
    protected final Map<AdUnitId, AdUnit> adUnits = new HashMap<>();



    public abstract AdUnit CreateAdUnit(AdUnitId id);


    public void Load(AdUnitId id) {
        AdUnit adUnit = null;

        synchronized (adUnits) {
            adUnit = adUnits.get(id);
        }

        if(adUnit != null) {
            // The state check and Load run under the unit's monitor, so concurrent callers here
            // run them one at a time. An unknown id, or a unit already loaded or loading, does
            // nothing.
            synchronized (adUnit) {
                if (!adUnit.IsLoaded() && !adUnit.IsLoading()) {
                    adUnit.Load();
                }
            }
        }
    }

    public boolean Show(AdUnitId id) {
        boolean result = false;
        Map<AdUnitId, AdUnit> copy;

        synchronized (adUnits) {
            // Works on a snapshot so units can be queried without holding the map lock.
            copy = new HashMap<>(adUnits);
        }

        AdUnit adUnit = null;
        // A null id means any loaded unit; HashMap order is unspecified, so which loaded unit is
        // picked is not defined.
        if(id == null) {
            for (AdUnit value : copy.values()) {
                if(value.IsLoaded()) {
                    adUnit = value;
                    break;
                }
            }
        } else {
            adUnit = copy.get(id);
        }

        if(adUnit != null) {
            synchronized (adUnit) {
                // Rechecks under the unit's monitor because its state may have changed since it
                // was picked; returns false if nothing was shown.
                if (adUnit.IsLoaded() && !adUnit.IsShowing()) {
                    result = adUnit.Show();
                }
            }
        }

        return result;
    }

    public boolean IsAvailable(AdUnitId id) {
        Map<AdUnitId, AdUnit> copy;

        synchronized (adUnits) {
            copy = new HashMap<>(adUnits);
        }

        AdUnit adUnit = null;
        if(id == null) {
            boolean isReady = false;
            for (AdUnit value : copy.values()) {
                adUnit = value;
                if(adUnit.IsLoaded()) {
                    isReady = true;
                    break;
                }
            }

            return adUnit != null && isReady;

        } else {
            adUnit = copy.get(id);
        }

        return adUnit != null && adUnit.IsLoaded();
    }

    public void OnPlayerIdChanged(String playerId) {
        synchronized (adUnits) {
            for (AdUnit adUnit : adUnits.values()) {
                adUnit.SetPlayerId(playerId);
            }
        }
    }

    public void SetAdUnitIds(List<AdUnitId> ids) {
        synchronized (adUnits) {
            // Example: a map {A, B} and ids [B, C] removes A, keeps B's existing instance and its
            // state, and creates C; a duplicate in ids still creates only one unit.
            Iterator<Map.Entry<AdUnitId, AdUnit>> iterator = adUnits.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<AdUnitId, AdUnit> entry = iterator.next();
                if (!ids.contains(entry.getKey())) {
                    iterator.remove();
                }
            }

            for (AdUnitId id : ids) {
                if (!adUnits.containsKey(id)) {
                    adUnits.put(id, CreateAdUnit(id));
                }
            }
        }
    }

    public String GetRewardCurrency(AdUnitId id) {
        AdUnit adUnit;

        synchronized (adUnits) {
            adUnit = adUnits.get(id);
        }

        if(adUnit != null) {
            return adUnit.GetRewardCurrency();
        }

        return null;
    }

    public float GetRewardAmount(AdUnitId id) {
        AdUnit adUnit;

        synchronized (adUnits) {
            adUnit = adUnits.get(id);
        }

        if(adUnit != null) {
            return adUnit.GetRewardAmount();
        }

        // An unknown id yields a reward of 0 here and a null currency above.
        return 0.0f;
    }


    public Map<AdUnitId, AdUnit> GetAdUnits() {
        Map<AdUnitId, AdUnit> copy;

        synchronized (adUnits) {
            copy = new HashMap<>(adUnits);
        }

        return copy;
    }

    public ArrayList<AdUnitId> GetAllAdUnitIds() {
        ArrayList<AdUnitId> result = new ArrayList<>();

        synchronized (adUnits) {
            result.addAll(adUnits.keySet());
        }

        return result;
    }

    public JSONArray GetAllAdUnitIdsJson() {
        JSONArray result = new JSONArray();

        synchronized (adUnits) {
            for (AdUnitId id : adUnits.keySet()) {
                result.put(id.toString());
            }
        }

        return result;
    }

}
