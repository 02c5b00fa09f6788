package dev.tasks.app

import dev.tasks.app.update.UpdateCheck
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [UpdateCheck.isDismissed] on the receiver it was created with. */
private class DismissedCheckRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, UpdateCheck::class.java, "isDismissed", "isDismissed(I)Z", 0) {
    /**
     * Any receiver that is not an UpdateCheck fails this cast with ClassCastException.
     */
    fun invoke(p1: Int): Boolean = (receiver as UpdateCheck).isDismissed(p1)
}
