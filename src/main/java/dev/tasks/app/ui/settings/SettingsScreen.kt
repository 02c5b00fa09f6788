package dev.tasks.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.BorderStroke
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import dev.tasks.app.data.Display
import dev.tasks.app.data.OpenOn
import dev.tasks.app.data.TextSize
import dev.tasks.app.data.ThemeChoice
import dev.tasks.app.sync.SyncSummary
import dev.tasks.app.sync.syncSummaryText
import dev.tasks.app.ui.account.AccountOpen
import dev.tasks.app.ui.account.AccountOverlay
import dev.tasks.app.ui.account.AccountSection
import dev.tasks.app.ui.account.AccountUi
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType
import dev.tasks.app.ui.theme.focusRing

/**
 * Settings. [SettingsScreen] holds the Display preferences, the default view, and the optional
 * Lists, Devices, Account, Sync and About sections.
 *
 * Display controls:
 *  - **Theme** (Light/Dark/System) → [Display.theme].
 *  - **Text size** (Default/Large/Larger) → [Display.textSize].
 * Changes are reported through `onChange` as a copied [Display].
 */

// Display labels for the Settings choice groups. Keep short and literal — they render verbatim.
private val ThemeLabels =
    listOf(
        ThemeChoice.SYSTEM to "System",
        ThemeChoice.LIGHT to "Light",
        ThemeChoice.DARK to "Dark",
    )
private val TextSizeLabels =
    listOf(
        TextSize.DEFAULT to "Default",
        TextSize.LARGE to "Large",
        TextSize.LARGER to "Larger",
    )

/**
 * The Settings hub: a top rail with a back arrow, then a scrolling column of sections:
 *  - **Display**: **Theme** and **Text size**.
 *  - **Default view**: what the app opens to.
 *  - **Lists**, **Devices**, **Account**, **Sync**, **About** — each shown only when provided.
 * A snackbar host sits at the bottom, above everything.
 */
@Composable
fun SettingsScreen(
    display: Display,
    onChange: (Display) -> Unit,
    onBack: () -> Unit,
    sync: SyncUi? = null,
    lists: ListsUi? = null,
    openOn: OpenOn? = OpenOn.ALL,
    onOpenOn: (OpenOn) -> Unit = {},
    devices: DevicesUi? = null,
    /** The screen's snackbar queue; defaults to a locally remembered one. */
    snackbar: SnackbarHostState = remember { SnackbarHostState() },
    /** The signed-in account, or null to hide the section. */
    account: AccountUi? = null,
    /** The About section, or null to hide it. */
    about: AboutUi? = null,
) {
    val colors = TasksTheme.colors
    // The overlay launched from the Account section; null = closed.
    var accountOpen by rememberSaveable { mutableStateOf<AccountOpen?>(null) }
    // The Box stacks its children, and later ones draw on top, so the account overlay and then the
    // snackbar host sit above the scrolling column. With the default saver, rememberSaveable can
    // only keep an AccountOpen that a Bundle can hold.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // The top nav row: back arrow + "Settings" title.
            Row(
                Modifier.fillMaxWidth().height(50.dp).padding(end = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The 50 dp square matches the rail height, so the whole back target is clickable.
                Box(
                    Modifier.size(50.dp).focusRing()
                        .clickable(role = Role.Button, onClick = onBack),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = colors.ink)
                }
                Text("Settings", color = colors.ink, style = TasksType.title)
            }
            // Padding after verticalScroll insets the content inside the scrolled area.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp)) {
                // Section header.
                Text(
                    "DISPLAY",
                    color = colors.muted,
                    style = TasksType.headerLabel,
                )
                // "This device only" caption.
                Text("This device only", color = colors.muted, style = TasksType.body)
                Spacer(Modifier.height(16.dp))

                // Theme — reported as a Display copy with the new theme.
                Choices(
                    title = "Theme",
                    options = ThemeLabels,
                    selected = display.theme,
                    onSelect = { onChange(display.copy(theme = it)) },
                )
                Spacer(Modifier.height(16.dp))

                // Text size — reported as a Display copy with the new text size.
                Choices(
                    title = "Text size",
                    options = TextSizeLabels,
                    selected = display.textSize,
                    onSelect = { onChange(display.copy(textSize = it)) },
                )

                // Default view — what the app opens to at launch.
                Spacer(Modifier.height(24.dp))
                // Always shown; openOn may be null and is passed through as is.
                DefaultViewSection(openOn, onOpenOn)

                // Lists — list management.
                if (lists != null) {
                    Spacer(Modifier.height(24.dp))
                    // Lists gets the screen's own snackbar host, so its messages appear in the
                    // host anchored here.
                    ListsSection(lists, snackbar)
                }

                // Devices.
                if (devices != null) {
                    Spacer(Modifier.height(24.dp))
                    DevicesSection(devices)
                }
                // The signed-in account.
                if (account != null) {
                    Spacer(Modifier.height(24.dp))
                    AccountSection(account) { accountOpen = it }
                }

                // Sync — status and controls.
                if (sync != null) {
                    Spacer(Modifier.height(24.dp))
                    SyncSection(sync)
                }

                // About.
                if (about != null) {
                    Spacer(Modifier.height(24.dp))
                    AboutSection(about)
                }
            }
        }
        // The account overlay, opened from the Account section.
        val open = accountOpen
        // The delegated accountOpen can't be smart-cast, so it is read into a local first. A saved
        // overlay state stays hidden while account is null and shows again if an account comes
        // back, because only dismissing clears it.
        if (account != null && open != null) {
            // Dismissing resets the state to null, which removes the overlay.
            AccountOverlay(account, open) { accountOpen = null }
        }
        // The snackbar queue, anchored at the bottom.
        SnackbarHost(snackbar, modifier = Modifier.align(Alignment.BottomCenter))
    }
}

/**
 * One Settings choice group: a single-select row set with a radio mark per row. Generic over the
 * value type so Theme and Text size share the list primitive without losing their type.
 */
@Composable
fun <T> Choices(
    title: String,
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
) {
    val colors = TasksTheme.colors
    Text(title, color = colors.ink, style = TasksType.body)
    // selectableGroup + per-row role=RadioButton for accessibility.
    Column(Modifier.selectableGroup()) {
        // Rows render in list order, so ThemeLabels puts System first.
        options.forEach { (value, name) ->
            val isSelected = value == selected
            // The whole row is the selectable target, at least 44 dp tall.
            Row(
                Modifier.fillMaxWidth().heightIn(min = 44.dp).focusRing()
                        .selectable(selected = isSelected, role = Role.RadioButton, onClick = { onSelect(value) }),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioMark(selected = isSelected)
                Text(name, color = colors.ink, style = TasksType.body)
            }
        }
    }
}

/**
 * The radio state mark: an 18 dp ring with a 2 dp border (border color when off, accent when
 * selected) and an 8 dp accent dot when selected.
 */
@Composable
private fun RadioMark(selected: Boolean) {
    val colors = TasksTheme.colors
    Box(
        Modifier.size(18.dp).border(BorderStroke(2.dp, if (selected) colors.accent else colors.border), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) Box(Modifier.size(8.dp).background(colors.accent, CircleShape))
    }
}

/**
 * The Sync section: the current sync state, a Sync-now control while not synced, and a toggle
 * to show and restore deleted lists.
 */
@Composable
private fun SyncSection(ui: SyncUi) {
    val colors = TasksTheme.colors
    // Saved across recreation, so an expanded panel stays expanded after rotation.
    var showDeleted by rememberSaveable { mutableStateOf(false) }
    Text("SYNC", color = colors.muted, style = TasksType.headerLabel)
    Spacer(Modifier.height(8.dp))
    // Status line, tagged for tests; unreachable states use the danger color.
    Text(syncSummaryText(ui.summary), modifier = Modifier.testTag("sync-status"),
        color = if (ui.summary == SyncSummary.UNREACHABLE || ui.summary == SyncSummary.ACCOUNT_UNREACHABLE) colors.danger else colors.ink,
        style = TasksType.body)
    // Only offered while not synced.
    if (ui.summary != SyncSummary.SYNCED) {
        Spacer(Modifier.height(8.dp))
        // Hidden once the summary is SYNCED; every other state offers it.
        RowButton("Sync now", "Sync now", colors.accent, "sync-now", ui.onSyncNow)
    }
    // The Deleted lists entry — a text button that toggles a row panel where each deleted list can
    // be restored.
    if (ui.deleted.isEmpty()) return
    // An empty deleted list returns before this point, so the toggle and panel never show.
    // showDeleted keeps its last value for when lists reappear.
    Spacer(Modifier.height(16.dp))
    // The count shows only in the collapsed label: 3 deleted lists read "Show deleted lists (3)".
    val toggle = if (showDeleted) "Hide deleted lists" else "Show deleted lists (${ui.deleted.size})"
    RowButton(toggle, toggle, colors.accent, "sync-show-deleted") { showDeleted = !showDeleted }
    if (showDeleted) {
        ui.deleted.forEach { d ->
            Row(
                Modifier.fillMaxWidth().heightIn(min = 44.dp).testTag("sync-deleted-${d.id}"),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the name all leftover width, which keeps Restore at the row's
                // end.
                Text(d.name, modifier = Modifier.weight(1f), color = colors.ink, style = TasksType.body)
                // The spoken label carries the list name, so several Restore buttons stay
                // distinguishable to screen readers.
                RowButton("Restore", "Restore ${d.name}", colors.accent, "sync-restore-${d.id}") { ui.onRestore(d.id) }
            }
        }
    }
}
