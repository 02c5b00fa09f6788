/*
 * Stages of the sign-up flow; a returned ticket moves CODE to PASSWORD.
 */
package dev.tasks.app.ui.account

enum class SignUpStep {
    EMAIL,
    CODE,
    PASSWORD,
    SIGNUP_CODE,
    JOIN
}
