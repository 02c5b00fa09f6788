package dev.tasks.app

import dev.tasks.app.data.OpenList
import dev.tasks.app.sync.Removers

/** Passes pending removals for the given open lists. */
suspend fun passRemovals(removers: Removers, list: List<OpenList>) = removers.passAll(list)
