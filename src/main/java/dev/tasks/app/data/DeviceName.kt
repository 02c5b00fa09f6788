@file:JvmName("DeviceName")

package dev.tasks.app.data

import android.content.Context
import android.os.Build
import android.provider.Settings

/** This device's name as its owner set it, else its maker and model. */
fun deviceName(context: Context): String =
    Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)?.trim()?.takeIf { it.isNotEmpty() }
        ?: listOf(Build.MANUFACTURER, Build.MODEL).filter { !it.isNullOrBlank() }.joinToString(" ")
