/*
 * Function object that forwards each chosen display to the display store.
 */
package dev.tasks.app

import dev.tasks.app.data.Display
import dev.tasks.app.data.DisplayStore

private class DisplayStoreSetter(private val store: DisplayStore) : (Display) -> Unit {
    override fun invoke(display: Display) {
        store.set(display)
    }
}
