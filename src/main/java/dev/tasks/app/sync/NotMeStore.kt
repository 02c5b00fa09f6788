package dev.tasks.app.sync

/** Remembered answers to "not me". */
interface NotMeStore {
    suspend fun get(): String?

    suspend fun set(fingerprint: String?)

    /** Keeps the answer in memory only. */
    class Memory : NotMeStore {
        // Volatile, so a set on one thread is seen by a get on another. Setting null clears the
        // answer.
        @Volatile
        private var value: String? = null

        override suspend fun get(): String? = value

        override suspend fun set(fingerprint: String?) {
            value = fingerprint
        }
    }
}
