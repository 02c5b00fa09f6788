package dev.tasks.app

import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.ChangeEmailResult

/** Email-change lambda: drives [AccountKeeper]. */
internal class RequestCredentialsCodeRef(private val receiver: AccountKeeper) {
    /**
     * Email goes to requestCredentialsCode unchecked; its result is returned untouched.
     */
    suspend operator fun invoke(email: String): ChangeEmailResult =
        receiver.requestCredentialsCode(email)
}
