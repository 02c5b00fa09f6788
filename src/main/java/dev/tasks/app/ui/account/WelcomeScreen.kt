/*
 * Lays out the welcome page inside AccountPage: a fixed tagline, an invite note only when invited
 * is true, then three buttons that each just call their own callback.
 */
package dev.tasks.app.ui.account

import androidx.compose.runtime.Composable
import dev.tasks.app.ui.sheet.SheetButton

/** The unauthenticated entry point: offer to sign up, sign in, or use recovery words. */
@Composable
fun WelcomeScreen(invited: Boolean, onSignUp: () -> Unit, onSignIn: () -> Unit, onWords: () -> Unit) {
    AccountPage("Kromba", "welcome", null) {
        AccountText("Shared lists for your household, on every phone.")
        if (invited) {
            AccountText("Sign up to join the list you were invited to.", "welcome-invited")
        }
        // Only this button leaves primary at SheetButton's default; the other two pass false.
        SheetButton("Sign up", "welcome-sign-up", onClick = onSignUp)
        SheetButton("I already have an account", "welcome-sign-in", primary = false, onClick = onSignIn)
        SheetButton("Use recovery words", "welcome-words", primary = false, onClick = onWords)
    }
}
