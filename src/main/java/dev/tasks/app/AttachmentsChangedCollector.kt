/*
 * Passes each string the flow emits to the view model's attachmentsChanged, in emission order.
 */
package dev.tasks.app

import dev.tasks.app.ui.TasksViewModel

import kotlinx.coroutines.flow.FlowCollector

class AttachmentsChangedCollector(
  private val vm: TasksViewModel,
) : FlowCollector<String> {
  override suspend fun emit(value: String) {
    vm.attachmentsChanged(value)
  }
}
