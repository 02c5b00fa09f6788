package dev.tasks.app.data

import android.content.Context

/** Owns the one [DisplayStore] for the app process, over the "display" prefs. */
object DisplayHolder {
    @Volatile
    private var store: DisplayStore? = null

    /** The display store, built on first need. */
    @Synchronized
    fun get(context: Context): DisplayStore = store ?: DisplayStore(
        context.applicationContext.getSharedPreferences("display", Context.MODE_PRIVATE),
    ).also { store = it }
}
