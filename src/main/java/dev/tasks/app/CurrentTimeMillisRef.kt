/*
 * Exposes System.currentTimeMillis as a no-argument function reference returning epoch
 * milliseconds.
 */
package dev.tasks.app

import kotlin.jvm.internal.FunctionReferenceImpl

private object CurrentTimeMillisRef :
    FunctionReferenceImpl(0, System::class.java, "currentTimeMillis", "currentTimeMillis()J", 0) {
    fun invoke(): Long = System.currentTimeMillis()
}
