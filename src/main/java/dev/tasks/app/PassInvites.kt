package dev.tasks.app

import dev.tasks.app.data.OpenList
import dev.tasks.app.sync.Inviters

/** Passes pending invites for the given open lists. */
suspend fun passInvites(inviters: Inviters, list: List<OpenList>) = inviters.passAll(list)
