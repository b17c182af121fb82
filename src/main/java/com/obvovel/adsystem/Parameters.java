package com.obvovel.adsystem;

public class Parameters {

    /**
     * Converts the enum to its integer id before deriving the key base, so both overloads always
     * give the same result.
     */
    public static int GetParamsKeyBaseForProvider(EProviders providerId) {
        return GetParamsKeyBaseForProvider(providerId.asInt());
    }

    /**
     * Each provider owns a block of 256 parameter keys: the id shifted left by 8. For example,
     * provider 2 owns keys 0x200 to 0x2FF, and key 0x200 itself holds the provider's module flags.
     */
    public static int GetParamsKeyBaseForProvider(int providerId) {
        // Ids of 2^23 or more overflow into the sign bit. Every id in EProviders is far below
        // that.
        return providerId << 8;
    }

    /** Log level for AdSystem. */
    public enum ELogLevels
    {
        /** Do not show any logs. */
        NONE(0),
        /** Show only important logs. */
        BASIC(1),
        /** Show detailed logs. */
        DETAILED(2),
        /** Show all logs. */
        ALL(3);

        /**
         * Numeric level exposed through asInt(). It grows with verbosity, from NONE = 0 to ALL =
         * 3.
         */
        private final int value;

        ELogLevels(int newValue)
        {
            value = newValue;
        }

        public int asInt() {return value;}
    }

    /** Parameter keys for AdSystem. */
    public static class EKey
    {
        /** Indicates on which debugging details AdSystem should be logging.
            Default: None. \see ELogLevels.
            Value type: int. */
        public static final int ADSYSTEM_LOG_LEVEL = 0x020000;


        /** Application id used by communicator when interacting with ObvoVel BE. */
        public static final int COMMUNICATOR_APP_ID = 0x010200;
        /** Application language sent to ObvoVel BE. If NULL, device language will be used instead, which is also a default behaviour.
         Value type: c_str.*/
        public static final int COMMUNICATOR_LANGUAGE = 0x010202;
        /** How many times new networking request should be re-tried on timeout.
         Value type: int.*/
        public static final int COMMUNICATOR_RETRY_COUNT = 0x010203;

        /** If announced, "secret_key=<key-value>" will be sent over in requests to ObvoVel BE.
         Value type: str.*/
        public static final int COMMUNICATOR_SECRET_KEY = 0x010201;

        /** Minimum DLC version allowed for given platform, REVISION included.
         Value type: str. */
        public static final int DLC_MIN_VERSION = 0x010300;

        /** Maximum DLC version allowed for given platform, REVISION included.
         Value type: str. */
        public static final int DLC_MAX_VERSION = 0x010301;

        /** Path to file in which DLC should be looking for possible filed to be loaded/parsed.
         Path can be either absolute or relative to app directory. First character equal to '/'
         indicates that path is relative to app directory, otherwise it will be treaded as absolute.
         If path is NULL, or left at default, app_dir_path + "/dlc" will be used.
         Value type: str. */
        public static final int DLC_FILES_PATH = 0x010302;

        /** Languages for Obvovel interstitials. */
        public static final int NORDCURRENTINTERSTITIALS_LANGUAGES = 0x010700;

        /** Market id for Obvovel offerwall. */
        public static final int NORDCURRENTOFFERWALL_MARKET_ID = 0x010800;


        /** Default AdSystem flags for Adjust package. */
        public static final int ADJUST_FLAGS = EProviders.ADJUST.asInt() << 8;
        /** Adjust App Token. Value type: c_str. */
        public static final int ADJUST_APP_TOKEN = (EProviders.ADJUST.asInt() << 8) + 1;
        /** Adjust App secret. Value type: c_str. */
        public static final int ADJUST_APP_SECRET = (EProviders.ADJUST.asInt() << 8) + 2;
        /** Should Adjust use it's own sandbox environment? Value type: bool. */
        public static final int ADJUST_USE_SANDBOX_ENVIRONMENT = (EProviders.ADJUST.asInt() << 8) + 3;


        /** Default AdSystem flags for AdMob package. */
        public static final int ADMOB_FLAGS = EProviders.ADMOB.asInt() << 8;
        /** Banners ad unit id. Value type: c_str. */
        public static final int ADMOB_BANNERS_AD_UNIT_ID = (EProviders.ADMOB.asInt() << 8) + 1;
        /** Enable Test Ads mode? Test Ads always return dummy banners no matter what ad unit id was used. Value type: bool. */
        public static final int ADMOB_ENABLE_TEST_ADS = (EProviders.ADMOB.asInt() << 8) + 2;


        /** Amazon app key. Value type: c_str. */
        public static final int AMAZON_APP_KEY = (EProviders.AMAZON.asInt() << 8) + 1;
        /** Default AdSystem flags for Amazon package. */
        public static final int AMAZON_FLAGS = EProviders.AMAZON.asInt() << 8;


        /** Default AdSystem flags for AppLovin package. */
        public static final int APPLOVIN_FLAGS = EProviders.APPLOVIN.asInt() << 8;


        /** Default AdSystem flags for Obvovel package. */
        public static final int OBVOVEL_FLAGS = EProviders.OBVOVEL.asInt() << 8;

        /** If announced, video ad units will be loaded automatically, so no manual loading will be required.
         Value type: bool.*/
        public static final int VIDEO_AUTOMATIC_LOADING = 0x010D00;

        /** If announced, player id won't be used for sending rewards for video ad units. Value: bool */
        public static final int VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS = 0x010D01;

        /** Default AdSystem flags for Vungle package. */
        public static final int VUNGLE_FLAGS = EProviders.VUNGLE.asInt() << 8;

        /** Vungle app id. Value type: c_str. */
        public static final int VUNGLE_APP_ID = (EProviders.VUNGLE.asInt() << 8) + 1;
        /** Vungle placement id. Value type: c_str. */
        public static final int VUNGLE_PLACEMENT_ID = (EProviders.VUNGLE.asInt() << 8) + 2;
    }
    
    
    /** List of provider indices. */
    public enum EProviders
    {
        /**
         * The values below are the ids passed to GetParamsKeyBaseForProvider, so changing one
         * moves all of that provider's parameter keys.
         */
        UNKNOWN(0),
        ADJUST(1),
        ADMOB(2),
        AMAZON(3),
        APPLOVIN(4),
        OBVOVEL(5),
        VUNGLE(6);

        private final int value;

        EProviders(int newValue)
        {
            value = newValue;
        }

        public int asInt() {return value;}
        /**
         * Linear search over all constants. Any id that matches no constant maps to UNKNOWN, never
         * to null.
         */
        public static EProviders fromInt(int value)
        {
            for(EProviders provider : EProviders.values())
            {
                if(provider.asInt() == value)
                {
                    return provider;
                }
            }
            return UNKNOWN;
        }

        /**
         * The "None" fallback is reached only if a constant is added without a matching case.
         */
        public String GetName() {
            switch(this){
                case UNKNOWN: return "Unknown";
                case ADJUST: return "Adjust";
                case ADMOB: return "AdMob";
                case AMAZON: return "Amazon";
                case APPLOVIN: return "AppLovin";
                case OBVOVEL: return "Obvovel";
                case VUNGLE: return "Vungle";
            }
            return "None";
        }
    }

    /** List of modules indices needed by Provider for communication with one of AdSystem's Addons. */
    public static class EModule
    {
        /**
         * NONE and ANY are not single bits, so the First/Next/Last walk never visits them. Only
         * GetName handles them.
         */
        public final static int NONE = 0x00000;
        public final static int ANY = -1;
        /**
         * FIRST and LAST must stay equal to the lowest and highest single-bit module. Otherwise
         * the iteration in Provider.WriteConnectedModulesToJson skips modules.
         */
        public final static int FIRST = 0x00001;
        public final static int LAST = 0x02000;

        public final static int ADVERTISERS = 0x00001;
        public final static int BANNERS = 0x00002;
        public final static int COMMUNICATOR = 0x00004;
        public final static int DLC = 0x00008;
        public final static int EVENTS = 0x00010;
        public final static int FRIENDS = 0x00020;
        public final static int INTERSTITIALS = 0x00040;
        public final static int OBVOVEL_INTERSTITIAL = 0x00080;
        public final static int OBVOVEL_OFFERWALL = 0x00100;
        public final static int OFFERS = 0x00200;
        public final static int OFFERWALLS = 0x00400;
        public final static int POINTS = 0x00800;
        public final static int SAVES = 0x01000;
        public final static int VIDEO = 0x02000;

        /**
         * Walk order is FIRST, then Next(FIRST), and so on up to LAST. That is 1, 2, 4 ... 0x2000,
         * fourteen modules in all.
         */
        public static int First() {return FIRST;}
        public static int Last() {return LAST;}
        /**
         * Moves to the next single-bit module by doubling. For example, Next(0x40) gives 0x80.
         */
        public static int Next(int module) {return module << 1;}

        /**
         * Takes a single module value, not a combination of flags. A combined mask such as 0x3
         * returns "Unknown".
         */
        public static String GetName(int module) {
            switch(module){
                case ANY:                       return "Any";
                case NONE:                      return "None";
                case ADVERTISERS:               return "Advertisers";
                case BANNERS:                   return "Banners";
                case COMMUNICATOR:              return "Communicator";
                case DLC:                       return "DLC";
                case EVENTS:                    return "Events";
                case FRIENDS:                   return "Friends";
                case INTERSTITIALS:             return "Interstitials";
                case OBVOVEL_INTERSTITIAL:  return "Obvovel Interstitial";
                case OBVOVEL_OFFERWALL:     return "Obvovel Offerwall";
                case OFFERS:                    return "Offers";
                case OFFERWALLS:                return "Offerwalls";
                case POINTS:                    return "Points";
                case SAVES:                     return "Saves";
                case VIDEO:                     return "Video";
            }
            return "Unknown";
        }
    }
}
