/*
 * Keeps the GDPR consent status, persisting it in the current activity's private SharedPreferences
 * and telling registered listeners when it changes. The constructor starts from UNKNOWN and then
 * overwrites it with any cached value, so AdSystem's instance and activity must already exist when
 * a Privacy is built. SetGDPRConsentStatus writes the cache before notifying listeners, and only
 * when the value changes.
 */
package com.obvovel.adsystem;

import android.content.Context;
import android.content.SharedPreferences;

public class Privacy {

    public interface IPrivacyListener {
        void OnGDPRConsentStatusUpdated(EGDPRConsentStatus newConsentStatus);
    }

    public enum EGDPRConsentStatus {
        NOT_GRANTED(1),
        GRANTED(2),
        UNKNOWN(3);

        private int code;
        EGDPRConsentStatus(int codeValue)
        {
            code = codeValue;
        }
        public int GetCode()
        {
            return code;
        }
        public String GetName()
        {
            switch (this)
            {
                case NOT_GRANTED: return "NO";
                case GRANTED: return "YES";
                case UNKNOWN: return "UNKNOWN";
            }
            return "UNEXPECTED";
        }
        /**
         * Maps codes 1 to 3 back to their constants; any other code, such as 0, yields null rather
         * than UNKNOWN.
         */
        public static EGDPRConsentStatus FromCode(int code)
        {
            switch (code)
            {
                case 1: return EGDPRConsentStatus.NOT_GRANTED;
                case 2: return EGDPRConsentStatus.GRANTED;
                case 3: return EGDPRConsentStatus.UNKNOWN;
            }
            return null;
        }
    }

    private static final String GDPR_CONSENT_CACHE_KEY = "AdSystemGDPRConsent";

    private Delegates<IPrivacyListener> delegateHandler;
    /**
     * volatile so a status set on one thread is seen by readers on other threads without locking.
     */
    private volatile EGDPRConsentStatus gdprConsentStatus;
    public Privacy()
    {
        gdprConsentStatus = EGDPRConsentStatus.UNKNOWN;
        delegateHandler = new Delegates<IPrivacyListener>();
        ReadGDPRConsentStatusFromCache();
    }
    public void SetGDPRConsentStatus(final EGDPRConsentStatus newConsentStatus)
    {
        // Setting the current value again neither rewrites the cache nor notifies listeners.
        if(gdprConsentStatus != newConsentStatus)
        {
            gdprConsentStatus = newConsentStatus;
            WriteGDPRConsentStatusToCache();

            delegateHandler.ForEach(new Delegates.Action<IPrivacyListener>() {
                @Override
                public void perform(IPrivacyListener delegate) {
                    delegate.OnGDPRConsentStatusUpdated(newConsentStatus);
                }
            });
        }
    }
    public EGDPRConsentStatus GetGDPRConsentStatus()
    {
        return gdprConsentStatus;
    }

    public void AddListener(IPrivacyListener listener)
    {
        delegateHandler.Add(listener);
    }


    private void ReadGDPRConsentStatusFromCache()
    {
        SharedPreferences sharedPreferences = AdSystem.GetInstance().GetActivity().getPreferences(Context.MODE_PRIVATE);
        try
        {
            // The cache holds the constant's name, e.g. "GRANTED", which valueOf turns back into
            // the constant; with no stored key the current name is the default, so the status is
            // unchanged.
            gdprConsentStatus = EGDPRConsentStatus.valueOf(sharedPreferences.getString(GDPR_CONSENT_CACHE_KEY, gdprConsentStatus.toString()));
        }
        catch (IllegalArgumentException | java.lang.ClassCastException e)
        {
            // An unrecognized stored name, or a non-string value under the key, leaves the status
            // as UNKNOWN.
            return;
        }
    }
    private void WriteGDPRConsentStatusToCache()
    {
        SharedPreferences sharedPreferences = AdSystem.GetInstance().GetActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(GDPR_CONSENT_CACHE_KEY, gdprConsentStatus.toString());
        // apply commits asynchronously, so this returns before the preference reaches disk.
        editor.apply();
    }
}
