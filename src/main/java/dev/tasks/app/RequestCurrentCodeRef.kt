/*
 * Passes an email to the keeper's requestCurrentCode call and returns its ChangeEmailResult
 * unchanged, catching nothing.
 */
package dev.tasks.app

import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.ChangeEmailResult

/** Email-change lambda: drives [AccountKeeper]. */
internal class RequestCurrentCodeRef(private val receiver: AccountKeeper) {
    suspend operator fun invoke(email: String): ChangeEmailResult =
        receiver.requestCurrentCode(email)
}
