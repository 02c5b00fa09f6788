package dev.tasks.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.tasks.app.data.ListsHolder
import dev.tasks.app.data.OpenList
import dev.tasks.app.data.displayNames
import dev.tasks.app.data.listTaskCount
import dev.tasks.app.sync.PeoplePort
import dev.tasks.app.sync.Removers
import dev.tasks.app.sync.SyncHub
import dev.tasks.app.ui.settings.ListEnd
import dev.tasks.app.ui.settings.ListRowUi
import dev.tasks.app.ui.settings.ListsUi
import dev.tasks.app.ui.settings.listEnd
import dev.tasks.app.ui.settings.listWrite
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Gathers the lists, their names, sync ends and the actions on them into one ListsUi.
@Composable
private fun listsUi(hub: SyncHub, removers: Removers, scope: CoroutineScope, onPeople: (String) -> Unit): ListsUi {
    val lists by ListsHolder.lists.collectAsStateWithLifecycle()
    val failed by ListsHolder.failed.collectAsStateWithLifecycle()
    val others by ListsHolder.others.collectAsStateWithLifecycle()
    val statuses by hub.statuses.collectAsStateWithLifecycle()
    val names = displayNames(lists, others)
    // Bumping this count reruns the end computation below, even when lists and statuses are
    // unchanged.
    val reads = remember { mutableIntStateOf(0) }
    val ends = remember { mutableStateOf<Map<String, ListEnd>>(emptyMap()) }

    // Throws if the id is no longer in lists; inside runCatching that becomes a failed Result.
    fun port(id: String): OpenList = lists.first { it.id == id }

    // Recomputes the end of each live list from its sync state; on failure the last known end stays.
    LaunchedEffect(lists, statuses, reads.intValue) {
        // Only live lists get an end, so ends of deleted lists drop out of the map.
        ends.value =
            lists.filter { !it.deleted }.associate { list ->
                list.id to
                    ((list.sync as? PeoplePort)
                        ?.let {
                            try {
                                val configured = list.sync.syncInfo().configured
                                listEnd(myRole = it.myRole(), removed = it.removed(), configured = configured)
                            } catch (e: CancellationException) {
                                // Coroutine cancellation is rethrown so a restarted effect stops
                                // here instead of storing a stale end for this list.
                                throw e
                            } catch (e: Exception) {
                                // A failed sync read keeps this list's previous end, or DELETE if
                                // it never had one.
                                ends.value[list.id] ?: ListEnd.DELETE
                            }
                        } ?: ListEnd.DELETE)
            }
    }
    return ListsUi(
        active = lists.filter { !it.deleted }.map { ListRowUi(it.id, names.getValue(it.id), ends.value[it.id] ?: ListEnd.DELETE) },
        deleted = lists.filter { it.deleted }.map { ListRowUi(it.id, names.getValue(it.id)) },
        needsPushNames = failed.map { it.id },
        countTasksIn = { listTaskCount(port(it).tasks) },
        renameInCore = { id, title ->
            runCatching {
                port(id).lists.rename(title)
                hub.localChange(id)
            }
        },
        deleteLocal = { id ->
            runCatching {
                val list = port(id)
                list.lists.delete()
                hub.localChange(id)
            }
        },
        restoreInCore = { id -> restoreList(port(id), hub) },
        onManagePeople = onPeople,
        shared = { id ->
            val list = port(id)
            val port = list.sync as? PeoplePort
            if (port == null) {
                // Lists without a PeoplePort have nothing to leave, so this fails without writing.
                Result.failure(IOException("not a synced core list"))
            } else {
                // The follow-up launch starts only after a successful leave.
                listWrite(
                    write = { port.leave() },
                    rebookkeep = { hub.localChange(id) },
                    notify = { listWriteNotify(id) },
                ).also { if (it.isSuccess) scope.launch { listWriteLaunch(removers, list, reads) } }
            }
        },
    )
}
