/*
 * Wraps one native TasksCore object and forwards each Kotlin call to a matching native function
 * through UniffiLib.INSTANCE. Every instance method runs inside callWithPointer, which raises
 * callCounter, passes in a cloned pointer and lowers the count afterwards, so destroy() frees the
 * native object only after the last running call returns. Inside each call, the arguments are
 * lowered by FfiConverter objects and the native call is made. uniffiCheckCallStatus then inspects
 * the status before lift builds the Kotlin value. The four companion factories make a new wrapper
 * and do not use the counter.
 */
package uniffi.tasks_core

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Kotlin handle to a native TasksCore object: a list store, the device vault, or a recovery host.
 * The native object is freed once, when destroy() has run and no call is still in flight, or by
 * the cleaner if this wrapper is collected first. Every method may throw CoreException.
 */
open class TasksCore : Disposable, AutoCloseable, TasksCoreInterface {

    /**
     * The new wrapper takes on freeing this exact pointer: the cleaner action captures it and
     * passes it to the native free function.
     */
    constructor(pointer: Pointer) {
        this.pointer = pointer
        // Registering with the cleaner frees the native object even if destroy() or close() is
        // never called.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * Creates an object with no connected Rust object. Any attempt to actually
     * use an object constructed this way will fail.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        this.pointer = null
        // pointer is already null here, so the registered action frees nothing.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * This is set once in a constructor and never changed. Methods never pass it to native code
     * themselves; they pass only clones made from it by uniffiClonePointer().
     */
    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    /**
     * This flips to true once and guards the single decrement that balances the starting count of
     * 1. Later destroy() calls see true and leave callCounter alone.
     */
    private val wasDestroyed = AtomicBoolean(false)
    /**
     * Starts at 1 for the owner's own reference. Each call adds 1 while it runs, so the count
     * reaches 0 only after destroy() and after the last running call has finished.
     */
    private val callCounter = AtomicLong(1)

    /**
     * Example: with two calls running, the count is 3. destroy() lowers it to 2, so nothing is
     * freed yet. The first call to finish leaves 1, and the second leaves 0 and runs
     * cleanable.clean().
     */
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // If calls are still running, the count stays above 0 and the last call to finish
                // does the freeing instead.
                cleanable.clean()
            }
        }
    }

    /**
     * The monitor only keeps close() calls from running at the same time as each other. destroy()
     * relies on its atomics, so a close() racing a direct destroy() still ends in a single
     * decrement through compareAndSet.
     */
    @Synchronized
    override fun close() {
        // close() goes through destroy(), so a second close() or destroy() does nothing.
        this.destroy()
    }

    /**
     * Because this is inline, the try/finally surrounds the native call itself. An exception from
     * block, including a CoreException thrown by a status check, still reaches the finally and
     * gives back the count.
     */
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // compareAndSet(c, c + 1) fails if another thread changed the count after this read,
            // for example a destroy() lowering it to 0. The loop then reads the count again, and
            // the zero check stops the call.
            val c = this.callCounter.get()
            // A count of 0 means the native object has been freed or is being freed, so no new
            // call may start.
            if (c == 0L) {
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            // Stops the c + 1 below from wrapping around to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // Each call gets a fresh clone from uniffiClonePointer() rather than the stored
            // pointer.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // This branch runs when destroy() happened during this call. This call held the
                // last reference, so it frees the native object on its way out.
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        /**
         * This runs from cleanable.clean() once the count reaches 0, or from the cleaner after the
         * wrapper can no longer be reached.
         */
        override fun run() {
            // A null pointer comes from the NoPointer constructor, and there is nothing to free.
            pointer?.let { ptr ->
                val status = UniffiRustCallStatus()
                // Only the pointer stored at construction is freed here. The per-call clones are
                // not tracked by this class.
                UniffiLib.INSTANCE.uniffi_tasks_core_fn_free_taskscore(ptr, status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            }
        }
    }

    /**
     * Each call gets a new pointer from the native side, derived from the stored one.
     * callWithPointer passes that clone to exactly one native method call.
     */
    fun uniffiClonePointer(): Pointer {
        val status = UniffiRustCallStatus()
        // For a NoPointer instance this throws NullPointerException, which is how every method on
        // such an object fails.
        val clone = UniffiLib.INSTANCE.uniffi_tasks_core_fn_clone_taskscore(pointer!!, status)
        // If the clone fails, this throws and block never runs. The finally in callWithPointer
        // still gives back the count.
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        return clone
    }

    /**
     * These factories build a wrapper around a pointer the native constructor has just returned.
     * They need no callWithPointer because no existing handle is involved.
     */
    companion object {

        /**
         * Creates a new list under filesDir, with this device as its owner, and opens it.
         */
        @Throws(CoreException::class)
        fun `createList`(`filesDir`: kotlin.String, `name`: kotlin.String): TasksCore {
            val status = UniffiRustCallStatus()
            // filesDir and name are lowered in parameter order, the same order the native
            // constructor takes them.
            val ptr = UniffiLib.INSTANCE.uniffi_tasks_core_fn_constructor_taskscore_create_list(
                FfiConverterString.lower(`filesDir`),
                FfiConverterString.lower(`name`),
                status)
            // The status is checked before lift, so a failed constructor throws CoreException and
            // no wrapper is built around the returned pointer.
            uniffiCheckCallStatus(CoreException.ErrorHandler, status)
            // The caller owns the returned handle and should close() it; if it never does, only
            // the cleaner frees it.
            return FfiConverterTypeTasksCore.lift(ptr)
        }

        /**
         * Opens the list store in directory.
         */
        @Throws(CoreException::class)
        fun `open`(`directory`: kotlin.String): TasksCore {
            val status = UniffiRustCallStatus()
            // The path is passed exactly as given. This binding does no checks on it before the
            // native constructor receives it.
            val ptr = UniffiLib.INSTANCE.uniffi_tasks_core_fn_constructor_taskscore_open(
                FfiConverterString.lower(`directory`),
                status)
            uniffiCheckCallStatus(CoreException.ErrorHandler, status)
            return FfiConverterTypeTasksCore.lift(ptr)
        }

        /**
         * Opens the single list kept in the older layout under filesDir.
         */
        @Throws(CoreException::class)
        fun `openDefaultList`(`filesDir`: kotlin.String): TasksCore {
            val status = UniffiRustCallStatus()
            // This takes one String, like openVault, and goes through the same check-then-lift
            // steps as createList.
            val ptr = UniffiLib.INSTANCE.uniffi_tasks_core_fn_constructor_taskscore_open_default_list(
                FfiConverterString.lower(`filesDir`),
                status)
            uniffiCheckCallStatus(CoreException.ErrorHandler, status)
            return FfiConverterTypeTasksCore.lift(ptr)
        }

        /**
         * Opens, or creates, this device's vault under filesDir.
         */
        @Throws(CoreException::class)
        fun `openVault`(`filesDir`: kotlin.String): TasksCore {
            val status = UniffiRustCallStatus()
            // A vault comes back as the same TasksCore type as a list. Nothing on the Kotlin side
            // stops a caller from calling list methods on a vault handle, or the reverse.
            val ptr = UniffiLib.INSTANCE.uniffi_tasks_core_fn_constructor_taskscore_open_vault(
                FfiConverterString.lower(`filesDir`),
                status)
            uniffiCheckCallStatus(CoreException.ErrorHandler, status)
            return FfiConverterTypeTasksCore.lift(ptr)
        }
    }

    /**
     * The sequence converter lifts the result into a List<DeviceRecord>, and an empty list is a
     * normal result. A destroyed wrapper throws IllegalStateException before any native call.
     */
    @Throws(CoreException::class)
    override fun `activeDevices`(): List<DeviceRecord> =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_active_devices(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterSequenceTypeDeviceRecord.lift(it)
}
    

    /**
     * attachment is lowered by FfiConverterTypeNewAttachment when the call is made, so changes to
     * that object afterwards do not affect this call. Success is shown only by the absence of an
     * exception.
     */
    @Throws(CoreException::class)
    override fun `addAttachment`(`taskId`: kotlin.String, `attachment`: NewAttachment, `now`: kotlin.String): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_add_attachment(
        ptr,
        FfiConverterString.lower(`taskId`),FfiConverterTypeNewAttachment.lower(`attachment`),FfiConverterString.lower(`now`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * Only the String the native call returns comes back here. The full CategoryInfo records are
     * read through categories().
     */
    @Throws(CoreException::class)
    override fun `addCategory`(`name`: kotlin.String): kotlin.String =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_add_category(
        ptr,
        FfiConverterString.lower(`name`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterString.lift(it)
}
    

    /**
     * identitySeed must be non-null, because it is lowered with FfiConverterTypeRecoverySeed
     * rather than the optional converter. A null from vaultRecoverySeed() or
     * vaultListRecoverySeed() must be handled before this call.
     */
    @Throws(CoreException::class)
    override fun `addRecoveryDevice`(`identitySeed`: RecoverySeed): RecoveryRegistration =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_add_recovery_device(
        ptr,
        FfiConverterTypeRecoverySeed.lower(`identitySeed`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterTypeRecoveryRegistration.lift(it)
}
    

    /**
     * categoryId, due and parentId may each be null; they are lowered with
     * FfiConverterOptionalString and passed on as absent, with no default filled in here. title
     * and today are required.
     */
    @Throws(CoreException::class)
    override fun `addTask`(`title`: kotlin.String, `categoryId`: kotlin.String?, `due`: kotlin.String?, `parentId`: kotlin.String?, `today`: kotlin.String): kotlin.String =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    // The five lowered arguments are passed in parameter order, with status last, and the returned
    // String is lifted only after the check.
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_add_task(
        ptr,
        FfiConverterString.lower(`title`),FfiConverterOptionalString.lower(`categoryId`),FfiConverterOptionalString.lower(`due`),FfiConverterOptionalString.lower(`parentId`),FfiConverterString.lower(`today`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterString.lift(it)
}
    

    /**
     * token is optional and request is required. The String result is returned as lifted.
     */
    @Throws(CoreException::class)
    override fun `admitDevice`(`request`: kotlin.String, `token`: kotlin.String?): kotlin.String =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_admit_device(
        ptr,
        FfiConverterString.lower(`request`),FfiConverterOptionalString.lower(`token`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterString.lift(it)
}
    

    /**
     * page is lowered whole with FfiConverterByteArray, and the outcome comes back as an
     * ApplyReport rather than a Boolean.
     */
    @Throws(CoreException::class)
    override fun `applyLog`(`page`: kotlin.ByteArray): ApplyReport =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_apply_log(
        ptr,
        FfiConverterByteArray.lower(`page`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterTypeApplyReport.lift(it)
}
    

    /**
     * This takes the same ByteArray-in, ApplyReport-out path as applyLog; only the native function
     * called differs.
     */
    @Throws(CoreException::class)
    override fun `applyPage`(`page`: kotlin.ByteArray): ApplyReport =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_apply_page(
        ptr,
        FfiConverterByteArray.lower(`page`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterTypeApplyReport.lift(it)
}
    

    /**
     * covers and uploadedAt are unsigned 64-bit values, so a Kotlin Long must be converted first;
     * for example, 5L.toULong() gives 5UL. bytes is lowered as a ByteArray.
     */
    @Throws(CoreException::class)
    override fun `applySnapshot`(`covers`: kotlin.ULong, `uploadedAt`: kotlin.ULong, `bytes`: kotlin.ByteArray): ApplyReport =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_apply_snapshot(
        ptr,
        FfiConverterULong.lower(`covers`),FfiConverterULong.lower(`uploadedAt`),FfiConverterByteArray.lower(`bytes`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterTypeApplyReport.lift(it)
}
    

    /**
     * month is a UByte, so a caller's Int must be converted first, for example 12.toUByte(). year
     * stays an Int, and mine is lowered with FfiConverterBoolean.
     */
    @Throws(CoreException::class)
    override fun `calendarMonth`(`today`: kotlin.String, `year`: kotlin.Int, `month`: kotlin.UByte, `mine`: kotlin.Boolean): CalendarMonth =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_calendar_month(
        ptr,
        FfiConverterString.lower(`today`),FfiConverterInt.lower(`year`),FfiConverterUByte.lower(`month`),FfiConverterBoolean.lower(`mine`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterTypeCalendarMonth.lift(it)
}
    

    /**
     * The result is lifted into a List<CategoryInfo>; the list is empty when there are no
     * categories.
     */
    @Throws(CoreException::class)
    override fun `categories`(): List<CategoryInfo> =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_categories(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterSequenceTypeCategoryInfo.lift(it)
}
    

    /**
     * The result is a UInt. A caller that converts it with toInt() gets a negative number for any
     * count above Int.MAX_VALUE.
     */
    @Throws(CoreException::class)
    override fun `categoryTaskCount`(`id`: kotlin.String): kotlin.UInt =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_category_task_count(
        ptr,
        FfiConverterString.lower(`id`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterUInt.lift(it)
}
    

    /**
     * This takes no arguments and returns nothing. removed() is the Boolean read of the same mark.
     */
    @Throws(CoreException::class)
    override fun `clearRemovedMark`(): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_clear_removed_mark(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * today is a plain String that this binding does not validate; whatever format checks exist
     * happen on the native side.
     */
    @Throws(CoreException::class)
    override fun `completeTask`(`id`: kotlin.String, `today`: kotlin.String): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_complete_task(
        ptr,
        FfiConverterString.lower(`id`),FfiConverterString.lower(`today`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * The three required strings are lowered in the order relayUrl, groupId, token. None is
     * checked on the Kotlin side.
     */
    @Throws(CoreException::class)
    override fun `configureRelay`(`relayUrl`: kotlin.String, `groupId`: kotlin.String, `token`: kotlin.String): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_configure_relay(
        ptr,
        FfiConverterString.lower(`relayUrl`),FfiConverterString.lower(`groupId`),FfiConverterString.lower(`token`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * This call takes no arguments and carries no result. A failure surfaces only as a
     * CoreException from the status check.
     */
    @Throws(CoreException::class)
    override fun `confirmAckSent`(): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_confirm_ack_sent(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * seqs is lowered with FfiConverterSequenceULong, so an empty list is still passed to the
     * native side rather than skipped. ticket is lowered before seqs.
     */
    @Throws(CoreException::class)
    override fun `confirmPushed`(`ticket`: PushTicketRecord, `seqs`: List<kotlin.ULong>): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_confirm_pushed(
        ptr,
        FfiConverterTypePushTicketRecord.lower(`ticket`),FfiConverterSequenceULong.lower(`seqs`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * deviceId is lowered as a required String; nothing comes back except a possible
     * CoreException.
     */
    @Throws(CoreException::class)
    override fun `confirmRevoked`(`deviceId`: kotlin.String): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_confirm_revoked(
        ptr,
        FfiConverterString.lower(`deviceId`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * covers is an unsigned 64-bit count. The same ULong type is used by applySnapshot and
     * noteRelaySnapshotCovers.
     */
    @Throws(CoreException::class)
    override fun `confirmSnapshot`(`covers`: kotlin.ULong): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_confirm_snapshot(
        ptr,
        FfiConverterULong.lower(`covers`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * The Boolean code is lowered with FfiConverterBoolean, and the OpenInvite record is lifted
     * from the native result.
     */
    @Throws(CoreException::class)
    override fun `createDevicePairing`(`code`: kotlin.Boolean): OpenInvite =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_create_device_pairing(
        ptr,
        FfiConverterBoolean.lower(`code`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterTypeOpenInvite.lift(it)
}
    

    /**
     * This takes no arguments. It returns the same OpenInvite type as createDevicePairing and as
     * the entries of openInvites().
     */
    @Throws(CoreException::class)
    override fun `createInvite`(): OpenInvite =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_create_invite(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterTypeOpenInvite.lift(it)
}
    

    /**
     * today goes in as a String, and the String result is returned unchanged after lifting.
     */
    @Throws(CoreException::class)
    override fun `defaultDue`(`today`: kotlin.String): kotlin.String =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_default_due(
        ptr,
        FfiConverterString.lower(`today`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterString.lift(it)
}
    

    /**
     * id is lowered as a String. restoreCategory() takes the same single id argument.
     */
    @Throws(CoreException::class)
    override fun `deleteCategory`(`id`: kotlin.String): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_delete_category(
        ptr,
        FfiConverterString.lower(`id`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * This takes no arguments and returns Unit; restoreList() has the same shape.
     */
    @Throws(CoreException::class)
    override fun `deleteList`(): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_delete_list(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * The task is named only by its String id; restoreTask() takes the same argument.
     */
    @Throws(CoreException::class)
    override fun `deleteTask`(`id`: kotlin.String): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_delete_task(
        ptr,
        FfiConverterString.lower(`id`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * The key is returned as a new ByteArray lifted from the native buffer. Callers that change it
     * do not change any native state.
     */
    @Throws(CoreException::class)
    override fun `deviceKey`(): kotlin.ByteArray =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_device_key(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterByteArray.lift(it)
}
    

    /**
     * mailboxId is the only argument, and nothing comes back on success.
     */
    @Throws(CoreException::class)
    override fun `dropInvite`(`mailboxId`: kotlin.String): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_drop_invite(
        ptr,
        FfiConverterString.lower(`mailboxId`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * The snapshot bytes are lifted whole into one ByteArray, so the entire export is held in
     * memory at once.
     */
    @Throws(CoreException::class)
    override fun `exportSnapshot`(): kotlin.ByteArray =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_export_snapshot(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterByteArray.lift(it)
}
    

    /**
     * relayFiles is lowered as a whole sequence, and the answer is a List<String> that may be
     * empty.
     */
    @Throws(CoreException::class)
    override fun `filesToRestore`(`relayFiles`: List<RelayFile>): List<kotlin.String> =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_files_to_restore(
        ptr,
        FfiConverterSequenceTypeRelayFile.lower(`relayFiles`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterSequenceString.lift(it)
}
    

    /**
     * This takes the same relayFiles sequence as filesToRestore, plus a now String, and also
     * answers with a List<String>.
     */
    @Throws(CoreException::class)
    override fun `filesToSweep`(`relayFiles`: List<RelayFile>, `now`: kotlin.String): List<kotlin.String> =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_files_to_sweep(
        ptr,
        FfiConverterSequenceTypeRelayFile.lower(`relayFiles`),FfiConverterString.lower(`now`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterSequenceString.lift(it)
}
    

    /**
     * The ULong values are lifted into a List<ULong> in the order the native side wrote them.
     */
    @Throws(CoreException::class)
    override fun `heldEpochs`(): List<kotlin.ULong> =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_held_epochs(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterSequenceULong.lift(it)
}
    

    /**
     * epoch is unsigned 64-bit and key is a ByteArray; both are lowered before the single native
     * call.
     */
    @Throws(CoreException::class)
    override fun `installEpoch`(`epoch`: kotlin.ULong, `key`: kotlin.ByteArray): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_install_epoch(
        ptr,
        FfiConverterULong.lower(`epoch`),FfiConverterByteArray.lower(`key`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * The result is an Abandoned record lifted from the native buffer, not a Boolean.
     */
    @Throws(CoreException::class)
    override fun `inviteAbandon`(`mailboxId`: kotlin.String): Abandoned =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_invite_abandon(
        ptr,
        FfiConverterString.lower(`mailboxId`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterTypeAbandoned.lift(it)
}
    

    /**
     * mailboxId is lowered and passed on, and success returns Unit. inviteHeld and
     * inviteMailboxCreated share this shape.
     */
    @Throws(CoreException::class)
    override fun `inviteAdmit`(`mailboxId`: kotlin.String): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_invite_admit(
        ptr,
        FfiConverterString.lower(`mailboxId`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * This has the same one-String, Unit-returning form as inviteAdmit.
     */
    @Throws(CoreException::class)
    override fun `inviteHeld`(`mailboxId`: kotlin.String): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_invite_held(
        ptr,
        FfiConverterString.lower(`mailboxId`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * This also takes only mailboxId and reports failure only through CoreException.
     */
    @Throws(CoreException::class)
    override fun `inviteMailboxCreated`(`mailboxId`: kotlin.String): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_invite_mailbox_created(
        ptr,
        FfiConverterString.lower(`mailboxId`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * The two strings are lowered in the order mailboxId, signupCode, and the returned bytes are
     * lifted into a ByteArray.
     */
    @Throws(CoreException::class)
    override fun `invitePayload`(`mailboxId`: kotlin.String, `signupCode`: kotlin.String): kotlin.ByteArray =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_invite_payload(
        ptr,
        FfiConverterString.lower(`mailboxId`),FfiConverterString.lower(`signupCode`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterByteArray.lift(it)
}
    

    /**
     * The Registration record is lifted only once the status check passes.
     */
    @Throws(CoreException::class)
    override fun `inviteRegistration`(`mailboxId`: kotlin.String): Registration =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_invite_registration(
        ptr,
        FfiConverterString.lower(`mailboxId`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterTypeRegistration.lift(it)
}
    

    /**
     * mailboxId and pass are lowered in that order, and the sealed result comes back as a
     * ByteArray.
     */
    @Throws(CoreException::class)
    override fun `inviteSealSignupPass`(`mailboxId`: kotlin.String, `pass`: kotlin.String): kotlin.ByteArray =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_invite_seal_signup_pass(
        ptr,
        FfiConverterString.lower(`mailboxId`),FfiConverterString.lower(`pass`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterByteArray.lift(it)
}
    

    /**
     * slots is lowered with FfiConverterTypeMailboxSlots when the call is made, and the next
     * HostStep is lifted from the reply.
     */
    @Throws(CoreException::class)
    override fun `inviteStep`(`mailboxId`: kotlin.String, `slots`: MailboxSlots): HostStep =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_invite_step(
        ptr,
        FfiConverterString.lower(`mailboxId`),FfiConverterTypeMailboxSlots.lower(`slots`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterTypeHostStep.lift(it)
}
    

    /**
     * Unlike JoiningList.join, this returns Unit and not a new TasksCore; the call acts on this
     * handle.
     */
    @Throws(CoreException::class)
    override fun `join`(`payload`: kotlin.String): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_join(
        ptr,
        FfiConverterString.lower(`payload`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * This takes no arguments; the request comes back as a String.
     */
    @Throws(CoreException::class)
    override fun `joinRequest`(): kotlin.String =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_join_request(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterString.lift(it)
}
    

    /**
     * This takes a request String and returns a String, following the same lower, check, lift
     * sequence.
     */
    @Throws(CoreException::class)
    override fun `joinRequestDevice`(`request`: kotlin.String): kotlin.String =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_join_request_device(
        ptr,
        FfiConverterString.lower(`request`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterString.lift(it)
}
    

    /**
     * payload is a required String, and success returns nothing.
     */
    @Throws(CoreException::class)
    override fun `joinVault`(`payload`: kotlin.String): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_join_vault(
        ptr,
        FfiConverterString.lower(`payload`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * This takes no arguments and returns Unit, and the wrapper stays open afterwards. Releasing
     * the native object still needs destroy() or close().
     */
    @Throws(CoreException::class)
    override fun `leaveList`(): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_leave_list(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * The ListInfo returned carries the id, the name and the deleted flag together from one native
     * call.
     */
    @Throws(CoreException::class)
    override fun `listInfo`(): ListInfo =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_list_info(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterTypeListInfo.lift(it)
}
    

    /**
     * The ULong is lifted from a plain value, not a buffer, and is unsigned.
     */
    @Throws(CoreException::class)
    override fun `logHighWater`(): kotlin.ULong =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_log_high_water(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterULong.lift(it)
}
    

    /**
     * A Boolean lifted with FfiConverterBoolean; false is a normal answer, not an error.
     */
    @Throws(CoreException::class)
    override fun `logUnechoed`(): kotlin.Boolean =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_log_unechoed(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterBoolean.lift(it)
}
    

    /**
     * This takes no arguments; it pairs with the Boolean returned by removed().
     */
    @Throws(CoreException::class)
    override fun `markRemoved`(): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_mark_removed(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * This is the same no-argument, Unit form as markRemoved, but it calls a separate native
     * function.
     */
    @Throws(CoreException::class)
    override fun `markRemovedByVault`(): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_mark_removed_by_vault(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * The members are lifted into a List<MemberInfo>, which may be empty.
     */
    @Throws(CoreException::class)
    override fun `members`(): List<MemberInfo> =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_members(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterSequenceTypeMemberInfo.lift(it)
}
    

    /**
     * The result is a nullable String lifted with FfiConverterOptionalString, so the caller must
     * handle null.
     */
    @Throws(CoreException::class)
    override fun `myRelayMember`(): kotlin.String? =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_my_relay_member(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterOptionalString.lift(it)
}
    

    /**
     * Role is lifted through FfiConverterTypeRole; setRole lowers the same type through the same
     * converter.
     */
    @Throws(CoreException::class)
    override fun `myRole`(): Role =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_my_role(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterTypeRole.lift(it)
}
    

    /**
     * Both halves arrive together in one TokenPair record lifted from a single native call.
     */
    @Throws(CoreException::class)
    override fun `newToken`(): TokenPair =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_new_token(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterTypeTokenPair.lift(it)
}
    

    /**
     * covers is unsigned 64-bit, and nothing is returned on success.
     */
    @Throws(CoreException::class)
    override fun `noteRelaySnapshotCovers`(`covers`: kotlin.ULong): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_note_relay_snapshot_covers(
        ptr,
        FfiConverterULong.lower(`covers`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * Every open invite is lifted into a List<OpenInvite>; no open invites gives an empty list.
     */
    @Throws(CoreException::class)
    override fun `openInvites`(): List<OpenInvite> =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_open_invites(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterSequenceTypeOpenInvite.lift(it)
}
    

    /**
     * mailboxId and nameplate are lowered in that order, and the code comes back as a String.
     */
    @Throws(CoreException::class)
    override fun `pairingCode`(`mailboxId`: kotlin.String, `nameplate`: kotlin.String): kotlin.String =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_pairing_code(
        ptr,
        FfiConverterString.lower(`mailboxId`),FfiConverterString.lower(`nameplate`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterString.lift(it)
}
    

    /**
     * This takes no arguments and returns Unit; a failure shows only as CoreException.
     */
    @Throws(CoreException::class)
    override fun `pairingJoinCancel`(): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_pairing_join_cancel(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * slots is lowered with FfiConverterTypeMailboxSlots, the same converter pairingJoinStep uses.
     */
    @Throws(CoreException::class)
    override fun `pairingJoinFinish`(`slots`: MailboxSlots): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_pairing_join_finish(
        ptr,
        FfiConverterTypeMailboxSlots.lower(`slots`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * The result goes through FfiConverterOptionalTypePairJoinInfo, so a zero tag byte comes back
     * as null; callers must handle null as well as a record.
     */
    @Throws(CoreException::class)
    override fun `pairingJoinPending`(): PairJoinInfo? =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_pairing_join_pending(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterOptionalTypePairJoinInfo.lift(it)
}
    

    /**
     * Unlike pairingJoinPending, this returns a non-null PairJoinInfo lifted with
     * FfiConverterTypePairJoinInfo.
     */
    @Throws(CoreException::class)
    override fun `pairingJoinStart`(`link`: kotlin.String, `deviceName`: kotlin.String): PairJoinInfo =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_pairing_join_start(
        ptr,
        FfiConverterString.lower(`link`),FfiConverterString.lower(`deviceName`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterTypePairJoinInfo.lift(it)
}
    

    /**
     * The six arguments are lowered strictly in parameter order, with pakeHost as the only
     * ByteArray. Swapping any two String arguments would still compile but would send the wrong
     * values.
     */
    @Throws(CoreException::class)
    override fun `pairingJoinStartCode`(`relayUrl`: kotlin.String, `code`: kotlin.String, `mailboxId`: kotlin.String, `writeToken`: kotlin.String, `pakeHost`: kotlin.ByteArray, `deviceName`: kotlin.String): PairJoinInfo =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_pairing_join_start_code(
        ptr,
        FfiConverterString.lower(`relayUrl`),FfiConverterString.lower(`code`),FfiConverterString.lower(`mailboxId`),FfiConverterString.lower(`writeToken`),FfiConverterByteArray.lower(`pakeHost`),FfiConverterString.lower(`deviceName`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterTypePairJoinInfo.lift(it)
}
    

    /**
     * The JoinStep lifted here is one of Waiting, PostReveal (with bytes), ShowCode (with code) or
     * Ready, so callers branch with a when over the sealed class.
     */
    @Throws(CoreException::class)
    override fun `pairingJoinStep`(`slots`: MailboxSlots): JoinStep =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_pairing_join_step(
        ptr,
        FfiConverterTypeMailboxSlots.lower(`slots`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterTypeJoinStep.lift(it)
}
    

    /**
     * The lifted List<String> may be empty.
     */
    @Throws(CoreException::class)
    override fun `pendingRevokes`(): List<kotlin.String> =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_pending_revokes(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterSequenceString.lift(it)
}
    

    /**
     * The result is lifted through FfiConverterSequenceString into a List<String>.
     */
    @Throws(CoreException::class)
    override fun `recoveryDevices`(): List<kotlin.String> =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_recovery_devices(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterSequenceString.lift(it)
}
    

    /**
     * memberId is required, but the answer may be null, which is read with
     * FfiConverterOptionalString.
     */
    @Throws(CoreException::class)
    override fun `relayMember`(`memberId`: kotlin.String): kotlin.String? =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_relay_member(
        ptr,
        FfiConverterString.lower(`memberId`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterOptionalString.lift(it)
}
    

    /**
     * This takes no arguments and returns a nullable String; null means the native side returned
     * no value.
     */
    @Throws(CoreException::class)
    override fun `relayToken`(): kotlin.String? =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_relay_token(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterOptionalString.lift(it)
}
    

    /**
     * The three strings are lowered in the order taskId, attachmentId, now.
     */
    @Throws(CoreException::class)
    override fun `removeAttachment`(`taskId`: kotlin.String, `attachmentId`: kotlin.String, `now`: kotlin.String): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_remove_attachment(
        ptr,
        FfiConverterString.lower(`taskId`),FfiConverterString.lower(`attachmentId`),FfiConverterString.lower(`now`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * memberId is lowered as a required String, and success returns Unit.
     */
    @Throws(CoreException::class)
    override fun `removeMember`(`memberId`: kotlin.String): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_remove_member(
        ptr,
        FfiConverterString.lower(`memberId`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * The Boolean read for the mark that markRemoved, markRemovedByVault and clearRemovedMark
     * change.
     */
    @Throws(CoreException::class)
    override fun `removed`(): kotlin.Boolean =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_removed(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterBoolean.lift(it)
}
    

    /**
     * id and name are lowered in that order; both are required.
     */
    @Throws(CoreException::class)
    override fun `renameCategory`(`id`: kotlin.String, `name`: kotlin.String): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_rename_category(
        ptr,
        FfiConverterString.lower(`id`),FfiConverterString.lower(`name`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * Only the new name is passed; the list is the one this handle wraps.
     */
    @Throws(CoreException::class)
    override fun `renameList`(`name`: kotlin.String): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_rename_list(
        ptr,
        FfiConverterString.lower(`name`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * id is the only argument, and nothing comes back on success.
     */
    @Throws(CoreException::class)
    override fun `reopenTask`(`id`: kotlin.String): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_reopen_task(
        ptr,
        FfiConverterString.lower(`id`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * The four arguments are lowered in the order taskId, attachmentId, attachment, now, with
     * attachment passing through FfiConverterTypeNewAttachment as in addAttachment.
     */
    @Throws(CoreException::class)
    override fun `replaceAttachmentFile`(`taskId`: kotlin.String, `attachmentId`: kotlin.String, `attachment`: NewAttachment, `now`: kotlin.String): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_replace_attachment_file(
        ptr,
        FfiConverterString.lower(`taskId`),FfiConverterString.lower(`attachmentId`),FfiConverterTypeNewAttachment.lower(`attachment`),FfiConverterString.lower(`now`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * This has the same one-id form as deleteCategory.
     */
    @Throws(CoreException::class)
    override fun `restoreCategory`(`id`: kotlin.String): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_restore_category(
        ptr,
        FfiConverterString.lower(`id`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * This takes no arguments, like deleteList.
     */
    @Throws(CoreException::class)
    override fun `restoreList`(): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_restore_list(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * This takes the same single id as deleteTask.
     */
    @Throws(CoreException::class)
    override fun `restoreTask`(`id`: kotlin.String): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_restore_task(
        ptr,
        FfiConverterString.lower(`id`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * previous may be null; taskId and expected may not. The Boolean result is the native answer,
     * and false is a normal return rather than an exception.
     */
    @Throws(CoreException::class)
    override fun `restoreTaskAssignee`(`taskId`: kotlin.String, `expected`: kotlin.String, `previous`: kotlin.String?): kotlin.Boolean =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_restore_task_assignee(
        ptr,
        FfiConverterString.lower(`taskId`),FfiConverterString.lower(`expected`),FfiConverterOptionalString.lower(`previous`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterBoolean.lift(it)
}
    

    /**
     * keep may be null and is lowered with FfiConverterOptionalString. The returned List<String>
     * may be empty.
     */
    @Throws(CoreException::class)
    override fun `retireRecoveryDevices`(`keep`: kotlin.String?): List<kotlin.String> =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_retire_recovery_devices(
        ptr,
        FfiConverterOptionalString.lower(`keep`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterSequenceString.lift(it)
}
    

    /**
     * The ULong result is lifted unsigned; a caller converting it to Long gets a negative number
     * for values above Long.MAX_VALUE.
     */
    @Throws(CoreException::class)
    override fun `rotateKeys`(): kotlin.ULong =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_rotate_keys(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterULong.lift(it)
}
    

    /**
     * This returns a RotationDue record, unlike vaultRecoveryRotationDue, which returns a plain
     * Boolean.
     */
    @Throws(CoreException::class)
    override fun `rotationDue`(): RotationDue =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_rotation_due(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterTypeRotationDue.lift(it)
}
    

    /**
     * This returns an unsigned 64-bit value, the same type rotateKeys returns.
     */
    @Throws(CoreException::class)
    override fun `sealingEpoch`(): kotlin.ULong =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_sealing_epoch(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterULong.lift(it)
}
    

    /**
     * name is lowered as a required String, and the call returns Unit.
     */
    @Throws(CoreException::class)
    override fun `setMyName`(`name`: kotlin.String): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_set_my_name(
        ptr,
        FfiConverterString.lower(`name`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * memberId is lowered first, then role through FfiConverterTypeRole.
     */
    @Throws(CoreException::class)
    override fun `setRole`(`memberId`: kotlin.String, `role`: Role): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_set_role(
        ptr,
        FfiConverterString.lower(`memberId`),FfiConverterTypeRole.lower(`role`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * paused is lowered with FfiConverterBoolean; syncPaused() reads the same flag back.
     */
    @Throws(CoreException::class)
    override fun `setSyncPaused`(`paused`: kotlin.Boolean): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_set_sync_paused(
        ptr,
        FfiConverterBoolean.lower(`paused`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * memberId may be null, passed as absent through FfiConverterOptionalString, and nothing is
     * returned.
     */
    @Throws(CoreException::class)
    override fun `setTaskAssignee`(`taskId`: kotlin.String, `memberId`: kotlin.String?): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_set_task_assignee(
        ptr,
        FfiConverterString.lower(`taskId`),FfiConverterOptionalString.lower(`memberId`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * due may be null and is passed as absent, not replaced with a default here.
     */
    @Throws(CoreException::class)
    override fun `setTaskDue`(`id`: kotlin.String, `due`: kotlin.String?): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_set_task_due(
        ptr,
        FfiConverterString.lower(`id`),FfiConverterOptionalString.lower(`due`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * The JSON comes back as one String lifted whole from the native buffer.
     */
    @Throws(CoreException::class)
    override fun `snapshotJson`(): kotlin.String =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_snapshot_json(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterString.lift(it)
}
    

    /**
     * This takes the same arguments as setTaskAssignee but returns a nullable String lifted with
     * FfiConverterOptionalString.
     */
    @Throws(CoreException::class)
    override fun `swapTaskAssignee`(`taskId`: kotlin.String, `memberId`: kotlin.String?): kotlin.String? =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_swap_task_assignee(
        ptr,
        FfiConverterString.lower(`taskId`),FfiConverterOptionalString.lower(`memberId`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterOptionalString.lift(it)
}
    

    /**
     * The SyncInfo record is lifted from a single native call.
     */
    @Throws(CoreException::class)
    override fun `syncInfo`(): SyncInfo =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_sync_info(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterTypeSyncInfo.lift(it)
}
    

    /**
     * The Boolean counterpart of setSyncPaused.
     */
    @Throws(CoreException::class)
    override fun `syncPaused`(): kotlin.Boolean =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_sync_paused(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterBoolean.lift(it)
}
    

    /**
     * The result is a nullable ByteArray read with FfiConverterOptionalByteArray; callers must
     * check for null before using the bytes.
     */
    @Throws(CoreException::class)
    override fun `takeAck`(): kotlin.ByteArray? =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_take_ack(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterOptionalByteArray.lift(it)
}
    

    /**
     * This returns a non-null OutgoingBlobs record, unlike takeSnapshot and takeAck, whose results
     * may be null.
     */
    @Throws(CoreException::class)
    override fun `takeOutbox`(): OutgoingBlobs =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_take_outbox(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterTypeOutgoingBlobs.lift(it)
}
    

    /**
     * The result goes through FfiConverterOptionalTypeOutgoingSnapshot: a first byte of 0 gives
     * null, and any other byte is followed by the snapshot's encoding.
     */
    @Throws(CoreException::class)
    override fun `takeSnapshot`(): OutgoingSnapshot? =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_take_snapshot(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterOptionalTypeOutgoingSnapshot.lift(it)
}
    

    /**
     * This returns null rather than throwing when the lifted optional is absent.
     */
    @Throws(CoreException::class)
    override fun `task`(`id`: kotlin.String): TaskDetail? =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_task(
        ptr,
        FfiConverterString.lower(`id`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterOptionalTypeTaskDetail.lift(it)
}
    

    /**
     * This returns a Boolean, so checking for a task needs no null handling, unlike task().
     */
    @Throws(CoreException::class)
    override fun `taskExists`(`id`: kotlin.String): kotlin.Boolean =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_task_exists(
        ptr,
        FfiConverterString.lower(`id`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterBoolean.lift(it)
}
    

    /**
     * filter is lowered when the call is made, in the order range, overdueOnly, mine, day.
     * ListFilter's fields are var, but changing them later does not affect a call already made.
     */
    @Throws(CoreException::class)
    override fun `taskList`(`today`: kotlin.String, `filter`: ListFilter): TaskList =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_task_list(
        ptr,
        FfiConverterString.lower(`today`),FfiConverterTypeListFilter.lower(`filter`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterTypeTaskList.lift(it)
}
    

    /**
     * memberId is required, and success returns Unit.
     */
    @Throws(CoreException::class)
    override fun `transferOwner`(`memberId`: kotlin.String): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_transfer_owner(
        ptr,
        FfiConverterString.lower(`memberId`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * deviceId is the only argument; unpairStatus() takes the same id.
     */
    @Throws(CoreException::class)
    override fun `unpairDevice`(`deviceId`: kotlin.String): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_unpair_device(
        ptr,
        FfiConverterString.lower(`deviceId`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * The UnpairStatus record is lifted from the native reply for the given deviceId.
     */
    @Throws(CoreException::class)
    override fun `unpairStatus`(`deviceId`: kotlin.String): UnpairStatus =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_unpair_status(
        ptr,
        FfiConverterString.lower(`deviceId`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterTypeUnpairStatus.lift(it)
}
    

    /**
     * edit is lowered by FfiConverterTypeTaskEdit after id, and the call returns nothing.
     */
    @Throws(CoreException::class)
    override fun `updateTask`(`id`: kotlin.String, `edit`: TaskEdit): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_update_task(
        ptr,
        FfiConverterString.lower(`id`),FfiConverterTypeTaskEdit.lower(`edit`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * This returns the AccountRecord type that vaultSetAccount takes.
     */
    @Throws(CoreException::class)
    override fun `vaultAccount`(): AccountRecord =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_account(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterTypeAccountRecord.lift(it)
}
    

    /**
     * A Boolean; false is returned normally, not as an exception.
     */
    @Throws(CoreException::class)
    override fun `vaultAccountDeleted`(): kotlin.Boolean =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_account_deleted(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterBoolean.lift(it)
}
    

    /**
     * The key is lifted into a new ByteArray.
     */
    @Throws(CoreException::class)
    override fun `vaultAccountPublicKey`(): kotlin.ByteArray =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_account_public_key(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterByteArray.lift(it)
}
    

    /**
     * passes is lowered as a whole sequence of Strings; an empty list is still passed on.
     */
    @Throws(CoreException::class)
    override fun `vaultAddPasses`(`passes`: List<kotlin.String>): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_add_passes(
        ptr,
        FfiConverterSequenceString.lower(`passes`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * The three required strings are lowered in the order listId, vaultDeviceId, payload.
     */
    @Throws(CoreException::class)
    override fun `vaultAnswer`(`listId`: kotlin.String, `vaultDeviceId`: kotlin.String, `payload`: kotlin.String): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_answer(
        ptr,
        FfiConverterString.lower(`listId`),FfiConverterString.lower(`vaultDeviceId`),FfiConverterString.lower(`payload`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * This takes no arguments and returns Unit; vaultPassCount() reports the count afterwards.
     */
    @Throws(CoreException::class)
    override fun `vaultClearPasses`(): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_clear_passes(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * listId and vaultDeviceId are lowered in that order; note that vaultAnswer takes the same two
     * first.
     */
    @Throws(CoreException::class)
    override fun `vaultClearRequest`(`listId`: kotlin.String, `vaultDeviceId`: kotlin.String): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_clear_request(
        ptr,
        FfiConverterString.lower(`listId`),FfiConverterString.lower(`vaultDeviceId`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * generation is a UInt, so an Int must be converted with toUInt() first; vaultId follows as a
     * String.
     */
    @Throws(CoreException::class)
    override fun `vaultConfirmRecovery`(`generation`: kotlin.UInt, `vaultId`: kotlin.String): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_confirm_recovery(
        ptr,
        FfiConverterUInt.lower(`generation`),FfiConverterString.lower(`vaultId`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * This returns a RecoveryUploads record, the same type vaultRecoveryUploads() returns.
     */
    @Throws(CoreException::class)
    override fun `vaultCreateRecovery`(): RecoveryUploads =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_create_recovery(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterTypeRecoveryUploads.lift(it)
}
    

    /**
     * The result is a List<String>, which may be empty.
     */
    @Throws(CoreException::class)
    override fun `vaultDeletingAcks`(): List<kotlin.String> =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_deleting_acks(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterSequenceString.lift(it)
}
    

    /**
     * The result may be null, lifted through FfiConverterOptionalByteArray.
     */
    @Throws(CoreException::class)
    override fun `vaultDeletingSeen`(): kotlin.ByteArray? =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_deleting_seen(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterOptionalByteArray.lift(it)
}
    

    /**
     * This returns the Deletion type that vaultSetDeletion lowers.
     */
    @Throws(CoreException::class)
    override fun `vaultDeletion`(): Deletion =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_deletion(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterTypeDeletion.lift(it)
}
    

    /**
     * Every entry is lifted into a List<VaultDevice>.
     */
    @Throws(CoreException::class)
    override fun `vaultDevices`(): List<VaultDevice> =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_devices(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterSequenceTypeVaultDevice.lift(it)
}
    

    /**
     * The result may be null. verifyTombstone takes a non-null ByteArray, so a null from here must
     * be handled before passing the bytes on.
     */
    @Throws(CoreException::class)
    override fun `vaultFinalLog`(): kotlin.ByteArray? =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_final_log(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterOptionalByteArray.lift(it)
}
    

    /**
     * This takes no arguments and returns a String, like joinRequest.
     */
    @Throws(CoreException::class)
    override fun `vaultJoinRequest`(): kotlin.String =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_join_request(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterString.lift(it)
}
    

    /**
     * listId is required; the answer goes through FfiConverterOptionalTypeRecoverySeed, so a zero
     * tag byte comes back as null.
     */
    @Throws(CoreException::class)
    override fun `vaultListRecoverySeed`(`listId`: kotlin.String): RecoverySeed? =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_list_recovery_seed(
        ptr,
        FfiConverterString.lower(`listId`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterOptionalTypeRecoverySeed.lift(it)
}
    

    /**
     * The lists are lifted into a List<VaultList>, which may be empty.
     */
    @Throws(CoreException::class)
    override fun `vaultLists`(): List<VaultList> =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_lists(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterSequenceTypeVaultList.lift(it)
}
    

    /**
     * listDeviceId may be null and is passed as absent; vaultDeviceId and listId are required and
     * lowered first.
     */
    @Throws(CoreException::class)
    override fun `vaultMapDevice`(`vaultDeviceId`: kotlin.String, `listId`: kotlin.String, `listDeviceId`: kotlin.String?): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_map_device(
        ptr,
        FfiConverterString.lower(`vaultDeviceId`),FfiConverterString.lower(`listId`),FfiConverterOptionalString.lower(`listDeviceId`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * vaultDeviceId and group are lowered in that order, and the call returns Unit.
     */
    @Throws(CoreException::class)
    override fun `vaultMarkGroupDone`(`vaultDeviceId`: kotlin.String, `group`: kotlin.String): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_mark_group_done(
        ptr,
        FfiConverterString.lower(`vaultDeviceId`),FfiConverterString.lower(`group`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * This takes vaultDeviceId and listId, not a group name as vaultMarkGroupDone does.
     */
    @Throws(CoreException::class)
    override fun `vaultMarkGroupUnreachable`(`vaultDeviceId`: kotlin.String, `listId`: kotlin.String): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_mark_group_unreachable(
        ptr,
        FfiConverterString.lower(`vaultDeviceId`),FfiConverterString.lower(`listId`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * on is lowered with FfiConverterBoolean; the same function takes both true and false.
     */
    @Throws(CoreException::class)
    override fun `vaultMarkRecovering`(`on`: kotlin.Boolean): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_mark_recovering(
        ptr,
        FfiConverterBoolean.lower(`on`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * All three ids are required here, unlike vaultMapDevice, where listDeviceId may be null.
     */
    @Throws(CoreException::class)
    override fun `vaultMarkRevoked`(`vaultDeviceId`: kotlin.String, `listId`: kotlin.String, `listDeviceId`: kotlin.String): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_mark_revoked(
        ptr,
        FfiConverterString.lower(`vaultDeviceId`),FfiConverterString.lower(`listId`),FfiConverterString.lower(`listDeviceId`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * name is the only argument, and nothing is returned.
     */
    @Throws(CoreException::class)
    override fun `vaultNoteDevice`(`name`: kotlin.String): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_note_device(
        ptr,
        FfiConverterString.lower(`name`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * The result is a nullable String; vaultSetOpenOn takes the same nullable type.
     */
    @Throws(CoreException::class)
    override fun `vaultOpenOn`(): kotlin.String? =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_open_on(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterOptionalString.lift(it)
}
    

    /**
     * The returned TasksCore is a separate handle with its own counter and its own
     * destroy()/close(). Closing this vault handle does not close it.
     */
    @Throws(CoreException::class)
    override fun `vaultOpenRecoveryListHost`(`dir`: kotlin.String, `listId`: kotlin.String): TasksCore =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_open_recovery_list_host(
        ptr,
        FfiConverterString.lower(`dir`),FfiConverterString.lower(`listId`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterTypeTasksCore.lift(it)
}
    

    /**
     * The UInt count is lifted unsigned.
     */
    @Throws(CoreException::class)
    override fun `vaultPassCount`(): kotlin.UInt =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_pass_count(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterUInt.lift(it)
}
    

    /**
     * This takes no arguments and returns Unit.
     */
    @Throws(CoreException::class)
    override fun `vaultPostDeleted`(): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_post_deleted(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * The result may be null, read through FfiConverterOptionalByteArray.
     */
    @Throws(CoreException::class)
    override fun `vaultPostDeleting`(): kotlin.ByteArray? =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_post_deleting(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterOptionalByteArray.lift(it)
}
    

    /**
     * This takes no arguments; failure appears only as CoreException.
     */
    @Throws(CoreException::class)
    override fun `vaultPostDeletingAck`(): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_post_deleting_ack(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * list is lowered through FfiConverterTypeTasksCore while this handle's own count is held. The
     * caller still owns and must close the list wrapper.
     */
    @Throws(CoreException::class)
    override fun `vaultRecordList`(`list`: TasksCore): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_record_list(
        ptr,
        FfiConverterTypeTasksCore.lower(`list`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * The result is a List<String>, which may be empty.
     */
    @Throws(CoreException::class)
    override fun `vaultRecoveringDevices`(): List<kotlin.String> =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_recovering_devices(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterSequenceString.lift(it)
}
    

    /**
     * The result goes through FfiConverterOptionalTypeRecoveryView, so a zero tag byte gives null.
     */
    @Throws(CoreException::class)
    override fun `vaultRecovery`(): RecoveryView? =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_recovery(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterOptionalTypeRecoveryView.lift(it)
}
    

    /**
     * The token comes back as a non-null String.
     */
    @Throws(CoreException::class)
    override fun `vaultRecoveryJoinToken`(): kotlin.String =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_recovery_join_token(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterString.lift(it)
}
    

    /**
     * This is a plain Boolean, unlike rotationDue(), which returns a RotationDue record.
     */
    @Throws(CoreException::class)
    override fun `vaultRecoveryRotationDue`(): kotlin.Boolean =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_recovery_rotation_due(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterBoolean.lift(it)
}
    

    /**
     * The result goes through FfiConverterOptionalTypeRecoverySeed, so callers get null when the
     * tag byte is 0.
     */
    @Throws(CoreException::class)
    override fun `vaultRecoverySeed`(): RecoverySeed? =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_recovery_seed(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterOptionalTypeRecoverySeed.lift(it)
}
    

    /**
     * The RecoveryStale record is lifted from one native call.
     */
    @Throws(CoreException::class)
    override fun `vaultRecoveryStale`(): RecoveryStale =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_recovery_stale(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterTypeRecoveryStale.lift(it)
}
    

    /**
     * This reads a RecoveryUploads record without arguments, the same type vaultCreateRecovery
     * returns.
     */
    @Throws(CoreException::class)
    override fun `vaultRecoveryUploads`(): RecoveryUploads =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_recovery_uploads(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterTypeRecoveryUploads.lift(it)
}
    

    /**
     * This returns a String, while vaultSetPassword returns an Upload record.
     */
    @Throws(CoreException::class)
    override fun `vaultRemovePassword`(): kotlin.String =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_remove_password(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterString.lift(it)
}
    

    /**
     * token may be null; listId and request are required and lowered before it.
     */
    @Throws(CoreException::class)
    override fun `vaultRequest`(`listId`: kotlin.String, `request`: kotlin.String, `token`: kotlin.String?): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_request(
        ptr,
        FfiConverterString.lower(`listId`),FfiConverterString.lower(`request`),FfiConverterOptionalString.lower(`token`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * Pending entries are lifted into a List<VaultRequest>.
     */
    @Throws(CoreException::class)
    override fun `vaultRequests`(): List<VaultRequest> =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_requests(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterSequenceTypeVaultRequest.lift(it)
}
    

    /**
     * locators is lowered as a sequence of Strings; an empty list is still sent.
     */
    @Throws(CoreException::class)
    override fun `vaultRetiredDeleted`(`locators`: List<kotlin.String>): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_retired_deleted(
        ptr,
        FfiConverterSequenceString.lower(`locators`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * The locators come back as a List<String>, the same type vaultRetiredDeleted takes.
     */
    @Throws(CoreException::class)
    override fun `vaultRetiredLocators`(): List<kotlin.String> =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_retired_locators(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterSequenceString.lift(it)
}
    

    /**
     * account is lowered by FfiConverterTypeAccountRecord when the call is made.
     */
    @Throws(CoreException::class)
    override fun `vaultSetAccount`(`account`: AccountRecord): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_set_account(
        ptr,
        FfiConverterTypeAccountRecord.lower(`account`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * deletion is lowered through FfiConverterTypeDeletion, the same converter that lifts
     * vaultDeletion()'s result.
     */
    @Throws(CoreException::class)
    override fun `vaultSetDeletion`(`deletion`: Deletion): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_set_deletion(
        ptr,
        FfiConverterTypeDeletion.lower(`deletion`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * value may be null and is lowered as absent through FfiConverterOptionalString.
     */
    @Throws(CoreException::class)
    override fun `vaultSetOpenOn`(`value`: kotlin.String?): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_set_open_on(
        ptr,
        FfiConverterOptionalString.lower(`value`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * password is lowered as a String, and the returned Upload record is lifted after the status
     * check.
     */
    @Throws(CoreException::class)
    override fun `vaultSetPassword`(`password`: kotlin.String): Upload =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_set_password(
        ptr,
        FfiConverterString.lower(`password`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterTypeUpload.lift(it)
}
    

    /**
     * code may be null and is passed as absent rather than replaced.
     */
    @Throws(CoreException::class)
    override fun `vaultSetSignupCode`(`code`: kotlin.String?): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_set_signup_code(
        ptr,
        FfiConverterOptionalString.lower(`code`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * blobs is lowered as a whole sequence; vaultUploadedBlobs() returns the same element type.
     */
    @Throws(CoreException::class)
    override fun `vaultSetUploadedBlobs`(`blobs`: List<UploadedBlob>): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_set_uploaded_blobs(
        ptr,
        FfiConverterSequenceTypeUploadedBlob.lower(`blobs`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * The nonce bytes are lowered in full, and the signature is lifted into a new ByteArray.
     */
    @Throws(CoreException::class)
    override fun `vaultSignAccountNonce`(`nonce`: kotlin.ByteArray): kotlin.ByteArray =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_sign_account_nonce(
        ptr,
        FfiConverterByteArray.lower(`nonce`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterByteArray.lift(it)
}
    

    /**
     * This returns a nullable String, the same type vaultSetSignupCode takes.
     */
    @Throws(CoreException::class)
    override fun `vaultSignupCode`(): kotlin.String? =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_signup_code(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterOptionalString.lift(it)
}
    

    /**
     * This takes the same List<UploadedBlob> as vaultSetUploadedBlobs but calls a different native
     * function.
     */
    @Throws(CoreException::class)
    override fun `vaultStaleDeleted`(`blobs`: List<UploadedBlob>): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_stale_deleted(
        ptr,
        FfiConverterSequenceTypeUploadedBlob.lower(`blobs`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * epoch is unsigned 64-bit and follows vaultDeviceId and group; the GroupStart record is
     * lifted from the reply.
     */
    @Throws(CoreException::class)
    override fun `vaultStartGroup`(`vaultDeviceId`: kotlin.String, `group`: kotlin.String, `epoch`: kotlin.ULong): GroupStart =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_start_group(
        ptr,
        FfiConverterString.lower(`vaultDeviceId`),FfiConverterString.lower(`group`),FfiConverterULong.lower(`epoch`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterTypeGroupStart.lift(it)
}
    

    /**
     * vaultDeviceId is the only argument; vaultUnpairInProgress() reports a Boolean afterwards.
     */
    @Throws(CoreException::class)
    override fun `vaultStartUnpair`(`vaultDeviceId`: kotlin.String): Unit =
    callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_start_unpair(
        ptr,
        FfiConverterString.lower(`vaultDeviceId`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
}
    

    /**
     * This returns null when the lifted optional is absent, so callers must check the result
     * before using it.
     */
    @Throws(CoreException::class)
    override fun `vaultTakePass`(): kotlin.String? =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_take_pass(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterOptionalString.lift(it)
}
    

    /**
     * A Boolean lifted with FfiConverterBoolean.
     */
    @Throws(CoreException::class)
    override fun `vaultUnpairInProgress`(): kotlin.Boolean =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_unpair_in_progress(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterBoolean.lift(it)
}
    

    /**
     * The entries are lifted into a List<UploadedBlob>, which may be empty.
     */
    @Throws(CoreException::class)
    override fun `vaultUploadedBlobs`(): List<UploadedBlob> =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_vault_uploaded_blobs(
        ptr,
        status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterSequenceTypeUploadedBlob.lift(it)
}
    

    /**
     * finalLog must be non-null, so a null from vaultFinalLog() has to be handled first. false is
     * a normal return, not an exception.
     */
    @Throws(CoreException::class)
    override fun `verifyTombstone`(`finalLog`: kotlin.ByteArray): kotlin.Boolean =
        callWithPointer { ptr ->
    val status = UniffiRustCallStatus()
    val value = UniffiLib.INSTANCE.uniffi_tasks_core_fn_method_taskscore_verify_tombstone(
        ptr,
        FfiConverterByteArray.lower(`finalLog`),status)
    uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    value
}.let {
    FfiConverterBoolean.lift(it)
}
    

    
}
