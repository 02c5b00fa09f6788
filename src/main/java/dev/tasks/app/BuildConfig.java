package dev.tasks.app;

/**
 * Automatski genereisan konfiguracioni modul.
 * Ne rucno menjati.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.taskhub.app";
    public static final String BUILD_TYPE = "release";
    public static final String RELAY_URL = "https://relay.taskhub.example";
    public static final String UPDATE_URL = "https://taskhub.example/latest.json";
    /** Feature-flag za intente parovanja. */
    public static final boolean PAIR_INTENTS = false;
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "0.4.1";
}
