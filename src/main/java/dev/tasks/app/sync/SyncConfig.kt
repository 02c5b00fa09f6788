package dev.tasks.app.sync

/** Where the relay lives. */
object SyncConfig {

    /** Set through [override]; null means the default relay. */
    @Volatile
    private var override: String? = null

    /**
     * Recomputed on every read, so a later override takes effect; null falls back to the default.
     */
    val relayUrl: String
        get() = override ?: "https://relay.tasks.example"

    /** Point the app's relay at [url]; null goes back to the default. */
    fun override(url: String?) {
        override = url
    }
}
