package dev.tasks.app.ui.account

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.Permission
import kotlinx.coroutines.CoroutineScope

// Column content of the sign-up screen, holding the values it captures.
class SignUpScreenColumnContent(val step: SignUpStep, val scope: CoroutineScope, val keeper: AccountKeeper, val onCodeAccepted: suspend (String) -> Unit, val doneDelegate: State<() -> Unit>, val inviteJoin: @Composable (() -> Unit, () -> Unit) -> Unit, val permission: suspend () -> Permission, val emailDelegate: MutableState<String>, val codeDelegate: MutableState<String>, val ticketDelegate: MutableState<String>, val stepDelegate: MutableState<SignUpStep>, val errorDelegate: MutableState<String>, val passwordDelegate: MutableState<String>, val passwordVisibleDelegate: MutableState<Boolean>, val signupCodeDelegate: MutableState<String>, val joinTriedDelegate: MutableState<Boolean>, val busyDelegate: MutableState<Boolean>) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * Forwards the ColumnScope, Composer and changed flags unchanged, after the captured values,
     * so signUpScreenContent runs inside the caller's composition. The delegates are shared
     * MutableState objects, so writes made there reach every holder of the same delegate.
     */
    override fun invoke(columnScope: ColumnScope, composer: Composer, changed: Int) =
        signUpScreenContent(step, scope, keeper, onCodeAccepted, doneDelegate, inviteJoin, permission, emailDelegate, codeDelegate, ticketDelegate, stepDelegate, errorDelegate, passwordDelegate, passwordVisibleDelegate, signupCodeDelegate, joinTriedDelegate, busyDelegate, columnScope, composer, changed)
}
