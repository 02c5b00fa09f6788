package dev.tasks.app

import android.content.Context
import dev.tasks.app.sync.NotMeStore

/** The "not me" answer kept in the app's prefs, so it outlives the process. */
class PrefsNotMeStore(context: Context) : NotMeStore {
    private val prefs = context.applicationContext.getSharedPreferences("not-me", Context.MODE_PRIVATE)

    override suspend fun get(): String? = prefs.getString(KEY, null)

    /** Null clears the answer. Written with commit, so it is on disk before this returns. */
    override suspend fun set(fingerprint: String?) {
        prefs.edit().putString(KEY, fingerprint).commit()
    }

    private companion object {
        const val KEY = "fingerprint"
    }
}
