/*
 * Returns signupPermission's result for the given keeper and joiner, which may be null.
 */
package dev.tasks.app

import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.InviteJoiner
import dev.tasks.app.sync.Permission

suspend fun askSignupPermission(
  keeper: AccountKeeper,
  joiner: InviteJoiner,
): Permission? = signupPermission(keeper, joiner)
