/*
 * Bundles the member list, a nullable role and the member-management callbacks into one immutable
 * value. Among the callbacks only setName is required; the others default to null. Invite alone is
 * a plain call that returns no Result.
 */
package dev.tasks.app.ui.settings

import uniffi.tasks_core.MemberInfo
import uniffi.tasks_core.Role

data class PeopleUi(
    val members: List<MemberInfo>,
    val myRole: Role?,
    val setName: suspend (String) -> Result<Unit>,
    val setRole: (suspend (String, Role) -> Result<Unit>)? = null,
    val transfer: (suspend (String) -> Result<Unit>)? = null,
    val remove: (suspend (String) -> Result<Unit>)? = null,
    val leave: (suspend () -> Result<Unit>)? = null,
    val invite: (() -> Unit)? = null,
    val changeKey: (suspend () -> Result<Unit>)? = null,
    val prompt: Boolean = false,
    val removed: Boolean = false,
)
