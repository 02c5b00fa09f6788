/*
 * Declares the JNA binding to the native tasks_core library: each method maps by exact name to an
 * exported native function, and the lazy INSTANCE is the one shared proxy through which Kotlin
 * code reaches them. Loading runs in two stages, first through IntegrityCheckingUniffiLib so the
 * contract version and checksums are checked, then through this interface for the full call table.
 * Object types travel as opaque Pointer handles made by constructor entries, duplicated by clone
 * and released by free, while structured values travel as RustBuffer and scalars as JVM
 * primitives. Every entry that reports failure takes a UniffiRustCallStatus as its last argument,
 * which the native side fills in and the caller must inspect before trusting the returned value.
 */
package uniffi.tasks_core

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * Extending JNA's Library lets Native.load build a proxy whose methods call native symbols of the
 * same name. JNA looks a symbol up when its method is first invoked, not at load time, so a
 * misspelt or missing name loads without complaint and only fails with UnsatisfiedLinkError on
 * that method's first call. Arguments bind by position and JVM type; the backquoted parameter
 * names play no part in the native call, so reordering parameters or changing a type silently
 * breaks the call instead of failing to compile.
 */
internal interface UniffiLib : Library {
    /**
     * Holds the two process-wide lazies that the rest of the bindings share; internal visibility
     * keeps them inside this module.
     */
    companion object {
        /**
         * Kotlin's default lazy is synchronized, so when several threads touch INSTANCE at once
         * only one runs the load and checks and the others wait for its result. If anything in the
         * initializer throws, no value is stored and the next access runs the whole sequence
         * again, checks included, so a failed check is reported on every access rather than once.
         */
        internal val INSTANCE: UniffiLib by lazy {
            // The contract version and checksums are verified through a separate
            // interface before the full bindings are loaded.
            Native.load(findLibraryName("tasks_core"), IntegrityCheckingUniffiLib::class.java)
            .also { lib: IntegrityCheckingUniffiLib ->
                uniffiCheckContractApiVersion(lib)
                // The checksum check runs only after the version check returns, so a library built
                // against another contract version meets the version check first. The handle typed
                // as IntegrityCheckingUniffiLib is used for nothing but these two calls; also
                // hands it back, and the result is discarded.
                uniffiCheckApiChecksums(lib)
            }
            // Both loads pass the same name through findLibraryName, so the checked library and
            // the one bound here are looked up the same way. This second proxy is the value the
            // lazy stores and returns.
            Native.load(findLibraryName("tasks_core"), UniffiLib::class.java)
        }
        
        /**
         * Kept in its own lazy, so loading INSTANCE does not create the cleaner and creating the
         * cleaner does not load the library; UniffiCleaner.create() runs once, on the first access
         * to CLEANER.
         */
        internal val CLEANER: UniffiCleaner by lazy {
            UniffiCleaner.create()
        }
    }

    /**
     * There is one clone and one free per object type, and there are three types: invitejoin,
     * joininglist and taskscore. Each clone takes an existing handle and gives back a Pointer that
     * is itself a handle for the same type, so any new name added to an object type needs its
     * clone, free and methods to agree on that type.
     */
    fun uniffi_tasks_core_fn_clone_invitejoin(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): Pointer
    fun uniffi_tasks_core_fn_clone_joininglist(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): Pointer
    fun uniffi_tasks_core_fn_clone_taskscore(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): Pointer
    /**
     * Constructors for the three object types start here: invitejoin_start, joininglist_start and
     * four taskscore ones (create_list, open, open_default_list, open_vault). Each returns a raw
     * Pointer handle; string inputs such as filesDir, link and name go in as serialized RustBuffer
     * values, not as JVM strings.
     */
    fun uniffi_tasks_core_fn_constructor_invitejoin_start(`filesDir`: RustBuffer.ByValue,`link`: RustBuffer.ByValue,`name`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Pointer
    fun uniffi_tasks_core_fn_constructor_joininglist_start(`filesDir`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Pointer
    fun uniffi_tasks_core_fn_constructor_taskscore_create_list(`filesDir`: RustBuffer.ByValue,`name`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Pointer
    fun uniffi_tasks_core_fn_constructor_taskscore_open(`directory`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Pointer
    fun uniffi_tasks_core_fn_constructor_taskscore_open_default_list(`filesDir`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Pointer
    fun uniffi_tasks_core_fn_constructor_taskscore_open_vault(`filesDir`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Pointer
    /**
     * The free entries return Unit, so the status argument is their only way to report a problem.
     * Once a Pointer has been handed to the free for its type, it is not to be passed to any other
     * entry, including clone.
     */
    fun uniffi_tasks_core_fn_free_invitejoin(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_free_joininglist(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_free_taskscore(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): Unit
    /**
     * From here to write_key_file the entries are module-level functions: they take no object
     * handle and act only on the arguments given. Most return a RustBuffer whose contents the
     * caller decodes; the exceptions are open_recovery_vault_host, which returns a Pointer, and
     * unlock_storage and write_key_file, which return Unit.
     */
    fun uniffi_tasks_core_fn_func_account_public_key_from_entropy(`entropyB64`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_func_account_public_key_from_phrase(`phrase`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_func_new_attachment_key(uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_func_new_file_id(uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_func_open_all_lists(`filesDir`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    /**
     * open_chunk and seal_chunk line up argument for argument (key, part, a 32-bit index, a last
     * flag) and differ only in whether the final buffer is named sealed or plain. The last flag is
     * a boolean carried as one byte, with 0 for false and 1 for true, as in every Byte-typed flag
     * in this interface.
     */
    fun uniffi_tasks_core_fn_func_open_chunk(`key`: RustBuffer.ByValue,`part`: RustBuffer.ByValue,`index`: Int,`last`: Byte,`sealed`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_func_open_password_entropy(`vaultId`: RustBuffer.ByValue,`password`: RustBuffer.ByValue,`blob`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_func_open_password_entropy_at(`locator`: RustBuffer.ByValue,`password`: RustBuffer.ByValue,`blob`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    /**
     * Unlike its neighbours, this function returns a Pointer rather than a RustBuffer, so its
     * result is an object handle and not serialized data; it has to be treated with the same
     * handle rules as the constructor results.
     */
    fun uniffi_tasks_core_fn_func_open_recovery_vault_host(`dir`: RustBuffer.ByValue,`phrase`: RustBuffer.ByValue,`blob`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Pointer
    fun uniffi_tasks_core_fn_func_parse_any_link(`text`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_func_pass_blind(`publicKeyDer`: RustBuffer.ByValue,`purpose`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_func_pass_finish(`publicKeyDer`: RustBuffer.ByValue,`secret`: RustBuffer.ByValue,`blindSig`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_func_password_locator(`vaultId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_func_phrase_locator(`phrase`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_func_read_key_file(`filesDir`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_func_resume_invite_joins(`filesDir`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_func_resume_joining(`filesDir`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    /**
     * Index is a JVM Int, so chunk numbers travel as signed 32-bit values; an index above
     * Int.MAX_VALUE cannot be expressed through this signature.
     */
    fun uniffi_tasks_core_fn_func_seal_chunk(`key`: RustBuffer.ByValue,`part`: RustBuffer.ByValue,`index`: Int,`last`: Byte,`plain`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_func_sign_account_nonce_with_entropy(`entropyB64`: RustBuffer.ByValue,`nonce`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_func_sign_account_nonce_with_phrase(`phrase`: RustBuffer.ByValue,`nonce`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_func_sign_account_proof_with_phrase(`phrase`: RustBuffer.ByValue,`nonce`: RustBuffer.ByValue,`body`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_func_token_hash(`token`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    /**
     * Returns Unit, so success or failure of unlocking is visible only through uniffi_out_err; a
     * caller that ignores the status cannot tell the two apart.
     */
    fun uniffi_tasks_core_fn_func_unlock_storage(`key`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_func_write_key_file(`filesDir`: RustBuffer.ByValue,`bytes`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    /**
     * From here on, each method entry takes its object's handle as the first argument, named ptr,
     * followed by the method's own arguments and then the status. The invitejoin group runs to
     * write_token, then joininglist, then taskscore.
     */
    fun uniffi_tasks_core_fn_method_invitejoin_already_joined(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_invitejoin_cancel(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_invitejoin_cleaned_up(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_invitejoin_commit_slot(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    /**
     * finish takes slots and returns a new Pointer, so finishing an invitejoin yields a further
     * object handle alongside the invitejoin handle still held by the caller; both follow the
     * handle rules.
     */
    fun uniffi_tasks_core_fn_method_invitejoin_finish(`ptr`: Pointer,`slots`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Pointer
    fun uniffi_tasks_core_fn_method_invitejoin_invite_open_signup_pass(`ptr`: Pointer,`sealed`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_invitejoin_mailbox_id(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    /**
     * Booleans come back as a single Byte; the Kotlin side has to compare it with zero, since JNA
     * does not turn a native byte into a Boolean for this declaration.
     */
    fun uniffi_tasks_core_fn_method_invitejoin_needs_cleanup(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): Byte
    fun uniffi_tasks_core_fn_method_invitejoin_relay_token(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_invitejoin_relay_url(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_invitejoin_signup_code(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_invitejoin_step(`ptr`: Pointer,`slots`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_invitejoin_write_token(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_joininglist_cancel(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): Unit
    /**
     * join and join_over_cut_off both take the joining handle plus a serialized payload and return
     * a Pointer, so a successful join yields a new object handle rather than changing the one
     * passed in. join_over_cut_off adds a serialized cutOffDevice argument.
     */
    fun uniffi_tasks_core_fn_method_joininglist_join(`ptr`: Pointer,`payload`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Pointer
    fun uniffi_tasks_core_fn_method_joininglist_join_over_cut_off(`ptr`: Pointer,`payload`: RustBuffer.ByValue,`cutOffDevice`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Pointer
    fun uniffi_tasks_core_fn_method_joininglist_join_request(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    /**
     * The taskscore methods begin here and continue to verify_tombstone; every one takes a
     * taskscore handle as ptr.
     */
    fun uniffi_tasks_core_fn_method_taskscore_active_devices(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_add_attachment(`ptr`: Pointer,`taskId`: RustBuffer.ByValue,`a`: RustBuffer.ByValue,`now`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_add_category(`ptr`: Pointer,`name`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_add_recovery_device(`ptr`: Pointer,`identitySeed`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_add_task(`ptr`: Pointer,`title`: RustBuffer.ByValue,`categoryId`: RustBuffer.ByValue,`due`: RustBuffer.ByValue,`parentId`: RustBuffer.ByValue,`today`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_admit_device(`ptr`: Pointer,`request`: RustBuffer.ByValue,`token`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    /**
     * apply_log and apply_page have the same signature, a handle and one serialized page, and both
     * return a serialized result; nothing in the types tells the two apart, so a call routed to
     * the wrong one still compiles.
     */
    fun uniffi_tasks_core_fn_method_taskscore_apply_log(`ptr`: Pointer,`page`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_apply_page(`ptr`: Pointer,`page`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    /**
     * covers and uploadedAt are 64-bit primitives passed directly, while the snapshot bytes go in
     * a RustBuffer. The same Long covers value appears in confirm_snapshot and
     * note_relay_snapshot_covers.
     */
    fun uniffi_tasks_core_fn_method_taskscore_apply_snapshot(`ptr`: Pointer,`covers`: Long,`uploadedAt`: Long,`bytes`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    /**
     * year is a 32-bit Int but month is a single Byte, which holds any month number, and mine is a
     * byte flag; today is serialized in a RustBuffer rather than passed as a primitive.
     */
    fun uniffi_tasks_core_fn_method_taskscore_calendar_month(`ptr`: Pointer,`today`: RustBuffer.ByValue,`year`: Int,`month`: Byte,`mine`: Byte,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_categories(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    /**
     * The count comes back as a signed 32-bit Int directly, not in a RustBuffer, so no buffer
     * needs decoding or releasing for this call.
     */
    fun uniffi_tasks_core_fn_method_taskscore_category_task_count(`ptr`: Pointer,`id`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Int
    fun uniffi_tasks_core_fn_method_taskscore_clear_removed_mark(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_complete_task(`ptr`: Pointer,`id`: RustBuffer.ByValue,`today`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_configure_relay(`ptr`: Pointer,`relayUrl`: RustBuffer.ByValue,`groupId`: RustBuffer.ByValue,`token`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_confirm_ack_sent(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_confirm_pushed(`ptr`: Pointer,`ticket`: RustBuffer.ByValue,`seqs`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_confirm_revoked(`ptr`: Pointer,`deviceId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_confirm_snapshot(`ptr`: Pointer,`covers`: Long,uniffi_out_err: UniffiRustCallStatus, ): Unit
    /**
     * code is passed as one signed byte, so only values from -128 to 127 can be written directly;
     * a larger unsigned value has to be narrowed with toByte(), which keeps the low eight bits.
     */
    fun uniffi_tasks_core_fn_method_taskscore_create_device_pairing(`ptr`: Pointer,`code`: Byte,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_create_invite(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_default_due(`ptr`: Pointer,`today`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_delete_category(`ptr`: Pointer,`id`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_delete_list(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_delete_task(`ptr`: Pointer,`id`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_device_key(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_drop_invite(`ptr`: Pointer,`mailboxId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_export_snapshot(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_files_to_restore(`ptr`: Pointer,`relayFiles`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_files_to_sweep(`ptr`: Pointer,`relayFiles`: RustBuffer.ByValue,`now`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_held_epochs(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    /**
     * Epoch values cross as Long here and in rotate_keys, sealing_epoch and vault_start_group, so
     * all four agree on a 64-bit epoch type on the JVM side.
     */
    fun uniffi_tasks_core_fn_method_taskscore_install_epoch(`ptr`: Pointer,`epoch`: Long,`key`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_invite_abandon(`ptr`: Pointer,`mailboxId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_invite_admit(`ptr`: Pointer,`mailboxId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_invite_held(`ptr`: Pointer,`mailboxId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_invite_mailbox_created(`ptr`: Pointer,`mailboxId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_invite_payload(`ptr`: Pointer,`mailboxId`: RustBuffer.ByValue,`signupCode`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_invite_registration(`ptr`: Pointer,`mailboxId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_invite_seal_signup_pass(`ptr`: Pointer,`mailboxId`: RustBuffer.ByValue,`pass`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_invite_step(`ptr`: Pointer,`mailboxId`: RustBuffer.ByValue,`slots`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_join(`ptr`: Pointer,`payload`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_join_request(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_join_request_device(`ptr`: Pointer,`request`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_join_vault(`ptr`: Pointer,`payload`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_leave_list(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_list_info(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    /**
     * log_high_water returns a plain Long and log_unechoed a byte flag, both read straight from
     * the return register with no RustBuffer to decode.
     */
    fun uniffi_tasks_core_fn_method_taskscore_log_high_water(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): Long
    fun uniffi_tasks_core_fn_method_taskscore_log_unechoed(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): Byte
    fun uniffi_tasks_core_fn_method_taskscore_mark_removed(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_mark_removed_by_vault(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_members(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_my_relay_member(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_my_role(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_new_token(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_note_relay_snapshot_covers(`ptr`: Pointer,`covers`: Long,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_open_invites(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_pairing_code(`ptr`: Pointer,`mailboxId`: RustBuffer.ByValue,`nameplate`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_pairing_join_cancel(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_pairing_join_finish(`ptr`: Pointer,`slots`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_pairing_join_pending(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_pairing_join_start(`ptr`: Pointer,`link`: RustBuffer.ByValue,`deviceName`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    /**
     * pairing_join_start_code takes six serialized strings after the handle; all are
     * RustBuffer.ByValue, so passing them in the wrong order is not caught by the compiler.
     */
    fun uniffi_tasks_core_fn_method_taskscore_pairing_join_start_code(`ptr`: Pointer,`relayUrl`: RustBuffer.ByValue,`code`: RustBuffer.ByValue,`mailboxId`: RustBuffer.ByValue,`writeToken`: RustBuffer.ByValue,`pakeHost`: RustBuffer.ByValue,`deviceName`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_pairing_join_step(`ptr`: Pointer,`slots`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_pending_revokes(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_recovery_devices(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_relay_member(`ptr`: Pointer,`memberId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_relay_token(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_remove_attachment(`ptr`: Pointer,`taskId`: RustBuffer.ByValue,`attachmentId`: RustBuffer.ByValue,`now`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_remove_member(`ptr`: Pointer,`memberId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    /**
     * removed, restore_task_assignee, sync_paused, task_exists, vault_account_deleted,
     * vault_recovery_rotation_due, vault_unpair_in_progress and verify_tombstone all return a byte
     * flag; each result needs a zero test before use as a Kotlin Boolean.
     */
    fun uniffi_tasks_core_fn_method_taskscore_removed(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): Byte
    fun uniffi_tasks_core_fn_method_taskscore_rename_category(`ptr`: Pointer,`id`: RustBuffer.ByValue,`name`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_rename_list(`ptr`: Pointer,`name`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_reopen_task(`ptr`: Pointer,`id`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_replace_attachment_file(`ptr`: Pointer,`taskId`: RustBuffer.ByValue,`attachmentId`: RustBuffer.ByValue,`a`: RustBuffer.ByValue,`now`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_restore_category(`ptr`: Pointer,`id`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_restore_list(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_restore_task(`ptr`: Pointer,`id`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    /**
     * restore_task_assignee takes both expected and previous as serialized values and reports a
     * byte flag, so the caller learns from the result, not from the status, whether the restore
     * took place.
     */
    fun uniffi_tasks_core_fn_method_taskscore_restore_task_assignee(`ptr`: Pointer,`taskId`: RustBuffer.ByValue,`expected`: RustBuffer.ByValue,`previous`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Byte
    fun uniffi_tasks_core_fn_method_taskscore_retire_recovery_devices(`ptr`: Pointer,`keep`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    /**
     * rotate_keys is the only rotation entry that returns a Long; rotation_due returns a
     * serialized value instead.
     */
    fun uniffi_tasks_core_fn_method_taskscore_rotate_keys(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): Long
    fun uniffi_tasks_core_fn_method_taskscore_rotation_due(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_sealing_epoch(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): Long
    fun uniffi_tasks_core_fn_method_taskscore_set_my_name(`ptr`: Pointer,`name`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_set_role(`ptr`: Pointer,`memberId`: RustBuffer.ByValue,`role`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    /**
     * The flag goes in as a byte here and comes back as a byte from sync_paused, so both
     * directions share the same 0 for false and 1 for true encoding.
     */
    fun uniffi_tasks_core_fn_method_taskscore_set_sync_paused(`ptr`: Pointer,`paused`: Byte,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_set_task_assignee(`ptr`: Pointer,`taskId`: RustBuffer.ByValue,`memberId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_set_task_due(`ptr`: Pointer,`id`: RustBuffer.ByValue,`due`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_snapshot_json(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_swap_task_assignee(`ptr`: Pointer,`taskId`: RustBuffer.ByValue,`memberId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_sync_info(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_sync_paused(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): Byte
    fun uniffi_tasks_core_fn_method_taskscore_take_ack(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_take_outbox(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_take_snapshot(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_task(`ptr`: Pointer,`id`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_task_exists(`ptr`: Pointer,`id`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Byte
    fun uniffi_tasks_core_fn_method_taskscore_task_list(`ptr`: Pointer,`today`: RustBuffer.ByValue,`filter`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_transfer_owner(`ptr`: Pointer,`memberId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_unpair_device(`ptr`: Pointer,`deviceId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_unpair_status(`ptr`: Pointer,`deviceId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_update_task(`ptr`: Pointer,`id`: RustBuffer.ByValue,`edit`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_vault_account(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_vault_account_deleted(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): Byte
    fun uniffi_tasks_core_fn_method_taskscore_vault_account_public_key(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    /**
     * The vault group of taskscore methods runs from here to vault_uploaded_blobs; each still
     * takes a taskscore handle as ptr, so vault state is reached through a taskscore object.
     */
    fun uniffi_tasks_core_fn_method_taskscore_vault_add_passes(`ptr`: Pointer,`passes`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_vault_answer(`ptr`: Pointer,`listId`: RustBuffer.ByValue,`vaultDeviceId`: RustBuffer.ByValue,`payload`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_vault_clear_passes(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_vault_clear_request(`ptr`: Pointer,`listId`: RustBuffer.ByValue,`vaultDeviceId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_vault_confirm_recovery(`ptr`: Pointer,`generation`: Int,`vaultId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_vault_create_recovery(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_vault_deleting_acks(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_vault_deleting_seen(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_vault_deletion(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_vault_devices(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_vault_final_log(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_vault_join_request(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_vault_list_recovery_seed(`ptr`: Pointer,`listId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_vault_lists(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_vault_map_device(`ptr`: Pointer,`vaultDeviceId`: RustBuffer.ByValue,`listId`: RustBuffer.ByValue,`listDeviceId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_vault_mark_group_done(`ptr`: Pointer,`vaultDeviceId`: RustBuffer.ByValue,`group`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_vault_mark_group_unreachable(`ptr`: Pointer,`vaultDeviceId`: RustBuffer.ByValue,`listId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_vault_mark_recovering(`ptr`: Pointer,`on`: Byte,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_vault_mark_revoked(`ptr`: Pointer,`vaultDeviceId`: RustBuffer.ByValue,`listId`: RustBuffer.ByValue,`listDeviceId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_vault_note_device(`ptr`: Pointer,`name`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_vault_open_on(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    /**
     * Returns a Pointer, so opening a recovery list host from a taskscore gives back a separate
     * object handle that follows the same handle rules as constructor results.
     */
    fun uniffi_tasks_core_fn_method_taskscore_vault_open_recovery_list_host(`ptr`: Pointer,`dir`: RustBuffer.ByValue,`listId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Pointer
    fun uniffi_tasks_core_fn_method_taskscore_vault_pass_count(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): Int
    fun uniffi_tasks_core_fn_method_taskscore_vault_post_deleted(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_vault_post_deleting(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_vault_post_deleting_ack(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): Unit
    /**
     * The only entry here that takes a second object handle as an argument: list is a Pointer to
     * another object passed alongside ptr, so the caller must supply a live handle for it.
     */
    fun uniffi_tasks_core_fn_method_taskscore_vault_record_list(`ptr`: Pointer,`list`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_vault_recovering_devices(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_vault_recovery(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_vault_recovery_join_token(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_vault_recovery_rotation_due(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): Byte
    fun uniffi_tasks_core_fn_method_taskscore_vault_recovery_seed(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_vault_recovery_stale(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_vault_recovery_uploads(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_vault_remove_password(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_vault_request(`ptr`: Pointer,`listId`: RustBuffer.ByValue,`request`: RustBuffer.ByValue,`token`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_vault_requests(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_vault_retired_deleted(`ptr`: Pointer,`locators`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_vault_retired_locators(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_vault_set_account(`ptr`: Pointer,`account`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_vault_set_deletion(`ptr`: Pointer,`deletion`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_vault_set_open_on(`ptr`: Pointer,`value`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_vault_set_password(`ptr`: Pointer,`password`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_vault_set_signup_code(`ptr`: Pointer,`code`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_vault_set_uploaded_blobs(`ptr`: Pointer,`blobs`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_vault_sign_account_nonce(`ptr`: Pointer,`nonce`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_vault_signup_code(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_vault_stale_deleted(`ptr`: Pointer,`blobs`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_vault_start_group(`ptr`: Pointer,`vaultDeviceId`: RustBuffer.ByValue,`group`: RustBuffer.ByValue,`epoch`: Long,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_vault_start_unpair(`ptr`: Pointer,`vaultDeviceId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    fun uniffi_tasks_core_fn_method_taskscore_vault_take_pass(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_vault_unpair_in_progress(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): Byte
    fun uniffi_tasks_core_fn_method_taskscore_vault_uploaded_blobs(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_tasks_core_fn_method_taskscore_verify_tombstone(`ptr`: Pointer,`finalLog`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Byte
    /**
     * The next four entries manage RustBuffer memory on the native side. alloc asks for a buffer
     * of at least size bytes, with size passed as a Long, and like the others reports failure
     * through the status.
     */
    fun ffi_tasks_core_rustbuffer_alloc(`size`: Long,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    /**
     * Takes a ForeignBytes struct by value and returns a RustBuffer, which is how bytes held by
     * the JVM are turned into a buffer the native functions accept.
     */
    fun ffi_tasks_core_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    /**
     * Releases a RustBuffer. Buffers returned by the entries above are held by the native side,
     * and this is the entry that gives them back.
     */
    fun ffi_tasks_core_rustbuffer_free(`buf`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    /**
     * Returns a RustBuffer rather than changing the one passed in, so after a reserve the caller
     * should keep using the returned value, not the old one.
     */
    fun ffi_tasks_core_rustbuffer_reserve(`buf`: RustBuffer.ByValue,`additional`: Long,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    /**
     * Each result type has four future entries: poll, cancel, free and complete. poll takes a
     * future handle, a continuation callback and a Long of callback data that the caller chooses;
     * cancel, free and poll carry no status argument, so complete is the only one of the four that
     * can report a failure.
     */
    fun ffi_tasks_core_rust_future_poll_u8(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,): Unit
    fun ffi_tasks_core_rust_future_cancel_u8(`handle`: Long,): Unit
    fun ffi_tasks_core_rust_future_free_u8(`handle`: Long,): Unit
    /**
     * JNA has no unsigned types, so u8 and i8 both arrive as Byte, u16 and i16 as Short, u32 and
     * i32 as Int, and u64 and i64 as Long. For example, a u8 result of 200 arrives as Byte -56,
     * and toUByte() or masking with 0xFF recovers 200.
     */
    fun ffi_tasks_core_rust_future_complete_u8(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, ): Byte
    fun ffi_tasks_core_rust_future_poll_i8(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,): Unit
    fun ffi_tasks_core_rust_future_cancel_i8(`handle`: Long,): Unit
    fun ffi_tasks_core_rust_future_free_i8(`handle`: Long,): Unit
    /**
     * Same JVM type as the u8 variant, so the i8 result needs no conversion, since a JVM Byte is
     * already signed.
     */
    fun ffi_tasks_core_rust_future_complete_i8(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, ): Byte
    fun ffi_tasks_core_rust_future_poll_u16(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,): Unit
    fun ffi_tasks_core_rust_future_cancel_u16(`handle`: Long,): Unit
    fun ffi_tasks_core_rust_future_free_u16(`handle`: Long,): Unit
    fun ffi_tasks_core_rust_future_complete_u16(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, ): Short
    fun ffi_tasks_core_rust_future_poll_i16(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,): Unit
    fun ffi_tasks_core_rust_future_cancel_i16(`handle`: Long,): Unit
    fun ffi_tasks_core_rust_future_free_i16(`handle`: Long,): Unit
    fun ffi_tasks_core_rust_future_complete_i16(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, ): Short
    fun ffi_tasks_core_rust_future_poll_u32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,): Unit
    fun ffi_tasks_core_rust_future_cancel_u32(`handle`: Long,): Unit
    fun ffi_tasks_core_rust_future_free_u32(`handle`: Long,): Unit
    fun ffi_tasks_core_rust_future_complete_u32(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, ): Int
    fun ffi_tasks_core_rust_future_poll_i32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,): Unit
    fun ffi_tasks_core_rust_future_cancel_i32(`handle`: Long,): Unit
    fun ffi_tasks_core_rust_future_free_i32(`handle`: Long,): Unit
    /**
     * Both 32-bit variants return Int; for the u32 form a value above 2147483647 shows up
     * negative, for example 3000000000 arrives as -1294967296, and toUInt() gives back the
     * unsigned value.
     */
    fun ffi_tasks_core_rust_future_complete_i32(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, ): Int
    fun ffi_tasks_core_rust_future_poll_u64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,): Unit
    fun ffi_tasks_core_rust_future_cancel_u64(`handle`: Long,): Unit
    fun ffi_tasks_core_rust_future_free_u64(`handle`: Long,): Unit
    fun ffi_tasks_core_rust_future_complete_u64(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, ): Long
    fun ffi_tasks_core_rust_future_poll_i64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,): Unit
    fun ffi_tasks_core_rust_future_cancel_i64(`handle`: Long,): Unit
    fun ffi_tasks_core_rust_future_free_i64(`handle`: Long,): Unit
    /**
     * Both 64-bit variants return Long; a u64 result above Long.MAX_VALUE shows up negative and
     * needs toULong() to read as unsigned.
     */
    fun ffi_tasks_core_rust_future_complete_i64(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, ): Long
    fun ffi_tasks_core_rust_future_poll_f32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,): Unit
    fun ffi_tasks_core_rust_future_cancel_f32(`handle`: Long,): Unit
    fun ffi_tasks_core_rust_future_free_f32(`handle`: Long,): Unit
    /**
     * f32 and f64 map straight onto Float and Double, so these results need no reinterpretation.
     */
    fun ffi_tasks_core_rust_future_complete_f32(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, ): Float
    fun ffi_tasks_core_rust_future_poll_f64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,): Unit
    fun ffi_tasks_core_rust_future_cancel_f64(`handle`: Long,): Unit
    fun ffi_tasks_core_rust_future_free_f64(`handle`: Long,): Unit
    fun ffi_tasks_core_rust_future_complete_f64(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, ): Double
    fun ffi_tasks_core_rust_future_poll_pointer(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,): Unit
    fun ffi_tasks_core_rust_future_cancel_pointer(`handle`: Long,): Unit
    fun ffi_tasks_core_rust_future_free_pointer(`handle`: Long,): Unit
    /**
     * The only complete entry with a nullable return type, so a null native pointer from a pointer
     * future shows up as Kotlin null and must be checked before it is used as a handle.
     */
    fun ffi_tasks_core_rust_future_complete_pointer(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, ): Pointer?
    fun ffi_tasks_core_rust_future_poll_rust_buffer(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,): Unit
    fun ffi_tasks_core_rust_future_cancel_rust_buffer(`handle`: Long,): Unit
    fun ffi_tasks_core_rust_future_free_rust_buffer(`handle`: Long,): Unit
    /**
     * The RustBuffer future returns its buffer by value; like any other returned RustBuffer it is
     * native memory that rustbuffer_free releases once it has been read.
     */
    fun ffi_tasks_core_rust_future_complete_rust_buffer(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun ffi_tasks_core_rust_future_poll_void(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,): Unit
    fun ffi_tasks_core_rust_future_cancel_void(`handle`: Long,): Unit
    fun ffi_tasks_core_rust_future_free_void(`handle`: Long,): Unit
    /**
     * The void future's complete returns Unit, so for futures with no result the status argument
     * is the only outcome the caller receives.
     */
    fun ffi_tasks_core_rust_future_complete_void(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, ): Unit
}
