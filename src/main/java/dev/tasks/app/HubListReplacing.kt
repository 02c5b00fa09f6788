package dev.tasks.app

import dev.tasks.app.data.ListsHolder
import dev.tasks.app.data.OpenList
import dev.tasks.app.sync.ListReplacing
import dev.tasks.app.sync.SyncHub
import kotlin.jvm.internal.Ref

/** Runs a list join through the hub's replacingList, then closes the
 *  replaced list and hands back the joined one. */
class HubListReplacing(
    private val hubRef: Ref.ObjectRef<SyncHub>,
) : ListReplacing {
    override suspend fun replacing(
        old: OpenList,
        join: suspend () -> OpenList,
    ): OpenList = (hubRef.element ?: throw UninitializedPropertyAccessException("lateinit property hub has not been initialized"))
        .replacingList(old.id) {
            val fresh = join()
            // Closed only after join returns, so a throwing join leaves the old list open; this
            // runs inside replacingList's block, not after it.
            ListsHolder.closeReplaced(old)
            fresh
        }
}
