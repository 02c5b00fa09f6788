/*
 * On each new opened value, sets startup to Loading, stores the value and calls openStores; a
 * repeat of the current value is ignored.
 */
package dev.tasks.app

import dev.tasks.app.data.Startup

import kotlinx.coroutines.flow.FlowCollector

class OpenedCollector(
  private val activity: MainActivity,
) : FlowCollector<Int> {
  override suspend fun emit(value: Int) {
    if (value == activity.opened.value) return
    activity.startup.value = Startup.Loading
    activity.opened.value = value
    activity.openStores()
  }
}
