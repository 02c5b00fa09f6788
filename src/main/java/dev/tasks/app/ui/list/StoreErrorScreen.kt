/*
 * Turns a failure to open the local task store into a fixed, centered message. The type of the
 * thrown error picks a heading and a body from the strings below. Those two texts are then laid
 * out on the theme's ground colour. The error's own message is never displayed.
 */
package dev.tasks.app.ui.list

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType

import uniffi.tasks_core.CoreException

/**
 * Heading for every failure except a locked store.
 */
const val StoreErrorHeading = "Your tasks couldn't be opened"
const val StoreErrorDamaged =
    "The saved file is damaged. Nothing has been changed or deleted."
const val StoreErrorLockedHeading = "Can't unlock your tasks"
const val StoreErrorLocked =
    "This device's key for them is missing. Nothing has been changed or deleted."
const val StoreErrorOther =
    "Something went wrong opening your saved tasks. Nothing has been changed or deleted."

/**
 * Shown when the local store can't be opened or its key can't be obtained.
 * It has no buttons and offers no actions. A locked store gets its own heading
 * and body, a corrupt one its own body; any other failure gets a generic body.
 */
@Composable
fun StoreErrorScreen(error: Throwable) {
    val locked = error is CoreException.Locked
    val title = if (locked) StoreErrorLockedHeading else StoreErrorHeading
    // Locked is matched first for both heading and body. For example, a CoreException.Corrupt
    // yields StoreErrorHeading with StoreErrorDamaged, and any throwable that is not a
    // CoreException yields StoreErrorHeading with StoreErrorOther.
    val body = when (error) {
        is CoreException.Locked -> StoreErrorLocked
        is CoreException.Corrupt -> StoreErrorDamaged
        else -> StoreErrorOther
    }
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(TasksTheme.colors.ground)
                .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            style = TasksType.title,
            color = TasksTheme.colors.ink,
            textAlign = TextAlign.Center,
            modifier = Modifier.semantics { heading() },
        )
        // The body sits 8dp below the title and is capped at 360dp wide, so on wide screens it
        // wraps instead of spanning the whole width.
        Text(
            text = body,
            style = TasksType.body,
            color = TasksTheme.colors.muted,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 8.dp).widthIn(max = 360.dp),
        )
    }
}
