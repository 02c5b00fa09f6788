/*
 * Names the stages of account migration, held in the shared step state.
 */
package dev.tasks.app.ui.account

internal enum class MigrationStep { EMAIL, CODE, PASSWORD, SIGNUP_CODE }
