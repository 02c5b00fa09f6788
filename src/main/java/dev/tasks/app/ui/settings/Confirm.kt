/*
 * A closed set of three cases; only Leave carries no member.
 */
package dev.tasks.app.ui.settings

import uniffi.tasks_core.MemberInfo

sealed interface Confirm {
    data class Remove(val member: MemberInfo) : Confirm
    data class Owner(val member: MemberInfo) : Confirm
    data object Leave : Confirm
}
