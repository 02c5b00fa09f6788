/*
 * Asks the recoverer for its other-device rows each time it is invoked.
 */
package dev.tasks.app

import dev.tasks.app.sync.DeviceRow
import dev.tasks.app.sync.Recoverer

private class OtherDevicesRef(private val recoverer: Recoverer) {
    suspend operator fun invoke(): List<DeviceRow> = recoverer.otherDevices()
}
