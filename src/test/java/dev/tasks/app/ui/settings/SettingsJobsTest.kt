/*
 * Sets the theme, the text size and the open-on choice through the real SettingsScreen, then
 * restarts AppBed and reads each one back from where it is kept. A fresh DisplayStore over the
 * "display" preferences holds the first two, and the vault holds the open-on choice. The screen is
 * hosted in a Robolectric activity and wired to DisplayHolder's store and VaultHolder as state, so
 * each click writes through. startView then combines the kept choice, the stored last list and the
 * visible list ids into the start view.
 */
package dev.tasks.app.ui.settings

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import dev.tasks.app.data.AppBed
import dev.tasks.app.data.Display
import dev.tasks.app.data.DisplayHolder
import dev.tasks.app.data.DisplayStore
import dev.tasks.app.data.ListsHolder
import dev.tasks.app.data.OpenOn
import dev.tasks.app.data.StartView
import dev.tasks.app.data.TextSize
import dev.tasks.app.data.ThemeChoice
import dev.tasks.app.data.VaultHolder
import dev.tasks.app.data.startView
import dev.tasks.app.ui.theme.TasksTheme
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** On the Settings screen: the theme and text size stay on this device, the open-on choice in the vault. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    /**
     * An empty rule: the test builds its own activity below, and the rule only finds and clicks
     * that activity's nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun themeTextSizeAndOpenOnAreKept() {
        AppBed.context.filesDir.deleteRecursively()
        AppBed.restart()
        AppBed.start()
        val home = AppBed.newList("Home")
        val store = DisplayHolder.get(AppBed.context)
        // The vault has to be open first, because the open-on choice is read from it and written
        // to it.
        runBlocking { VaultHolder.get(AppBed.context).getOrThrow() }
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            val display by store.display.collectAsState()
            val openOn by VaultHolder.openOn.collectAsState()
            val scope = rememberCoroutineScope()
            TasksTheme(display) {
                SettingsScreen(display, store::set, {}, openOn = openOn, onOpenOn = { scope.launch { VaultHolder.setOpenOn(it) } })
            }
        }
        compose.onNodeWithText("Dark").performClick()
        compose.onNodeWithText("Larger").performClick()
        // The option may sit outside the visible area, so it is scrolled into view before the
        // click.
        compose.onNodeWithText("Last list used").performScrollTo().performClick()
        // setOpenOn runs in a coroutine, so the test waits until the vault's flow reflects the
        // change.
        compose.waitUntil(5_000) { VaultHolder.openOn.value == OpenOn.LAST }
        // Records Home as the last list, which the LAST choice needs in order to resolve to a
        // list.
        store.setLastList(home.id)

        AppBed.restart()
        // A new store over the same preferences file shows what was actually written, not what the
        // earlier instance held in memory.
        val prefs = DisplayStore(AppBed.context.getSharedPreferences("display", 0))
        assertEquals(Display(ThemeChoice.DARK, TextSize.LARGER), prefs.display.value)
        AppBed.start()
        runBlocking { VaultHolder.get(AppBed.context).getOrThrow() }
        assertEquals(OpenOn.LAST, VaultHolder.openOn.value)
        val visible = ListsHolder.lists.value.mapTo(HashSet()) { it.id }
        // With LAST chosen, Home stored as the last list and Home visible, the start view is
        // Home's own.
        assertEquals(StartView.One(home.id), startView(VaultHolder.openOn.value, prefs.lastList(), visible))
    }
}
