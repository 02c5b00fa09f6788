package dev.tasks.app

import dev.tasks.app.data.VaultHolder

/**
 * When no vault is open, the code is kept nowhere.
 */
private class SignupCodeAction {
    suspend operator fun invoke(code: String) {
        /** Record the signup code in the opened vault, if there is one. */
        VaultHolder.opened()?.setSignupCode(code)
    }
}
