/*
 * Names the three sign-in stages, with no signup-code stage as in migration.
 */
package dev.tasks.app.ui.account

internal enum class SignInStep { EMAIL, CODE, PASSWORD }
