package dev.tasks.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.tasks.app.data.ListsHolder
import dev.tasks.app.data.displayNames
import dev.tasks.app.sync.InvitePort
import dev.tasks.app.sync.Inviter
import dev.tasks.app.sync.Inviters
import dev.tasks.app.sync.SyncHub
import dev.tasks.app.ui.sheet.InviteSheet
import java.io.IOException
import java.util.concurrent.CancellationException

// The InviteHost composable shows the invite sheet for one list and looks up
// the current inviter and the user's own name in that list.
@Composable
private fun InviteHost(listId: String, inviters: Inviters, hub: SyncHub, onDismiss: () -> Unit) {
    val lists by ListsHolder.lists.collectAsStateWithLifecycle()
    val others by ListsHolder.others.collectAsStateWithLifecycle()
    // An id not among the lists renders nothing.
    val list = lists.firstOrNull { it.id == listId } ?: return
    val names = displayNames(lists, others)
    // The Inviter is resolved asynchronously; if resolving it fails it stays
    // null and no sheet is shown.
    var inviter by remember(listId) { mutableStateOf<Inviter?>(null) }
    // Keyed on listId like the remembered state, so a new id clears the old inviter and resolves
    // again. Later changes to list alone do not rerun it.
    LaunchedEffect(listId) {
        inviter = try {
            inviters.forList(list)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a disposed or restarted effect stops here instead
            // of being turned into a null inviter.
            throw e
        } catch (e: Exception) {
            null
        }
    }
    // Nothing is drawn while resolving is still pending.
    val inv = inviter ?: return
    InviteSheet(
        name = names[listId] ?: list.name,
        inviter = inv,
        myName = {
            list.tasks.members().firstOrNull { it.isYou }?.name
        },
        onMyNameChange = { n ->
            val port = list.sync as? InvitePort
                ?: throw IOException("not a core list")
            port.setMyName(n)
            hub.localChange(listId)
        },
        onDismiss = onDismiss,
    )
}
