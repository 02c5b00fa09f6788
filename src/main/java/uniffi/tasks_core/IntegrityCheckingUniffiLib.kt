/*
 * Declares a JNA binding interface of native functions that take no arguments and return plain
 * numbers: one Int-returning version query, then a long run of Short-returning functions whose
 * names mark them as checksums. The checksums are grouped by a constructor, func or method marker
 * in their names. JNA binds each Kotlin method to the exported native symbol with exactly the same
 * name, so these names are the contract and must match the library character for character. The
 * interface holds no state and demands no call order. Each call is a single native call that
 * returns one value.
 */
package uniffi.tasks_core

import com.sun.jna.Library

/**
 * Extending Library is what lets JNA build a proxy for this interface. JNA looks up a symbol only
 * when its method is first called, so a name the native library does not export fails with
 * UnsatisfiedLinkError at that call, not when the library is loaded. After the first call JNA
 * caches the resolved function, so later calls to the same method skip the lookup.
 */
interface IntegrityCheckingUniffiLib : Library {
    /**
     * The Kotlin Int maps to a 32-bit C int. JNA converts the result by the declared Kotlin type
     * and does not check it against the native signature, so this return type has to stay in step
     * with the exported function.
     */
    fun ffi_tasks_core_uniffi_contract_version(): Int
    
    /**
     * Six functions with the constructor marker follow, covering the invitejoin, joininglist and
     * taskscore names. Each is declared returning Short, which JNA maps to a signed 16-bit
     * integer. A native value above 32767 therefore arrives here as a negative number: 40000 reads
     * as 40000 - 65536 = -25536. Any comparison against these results must use the same signed
     * 16-bit view.
     */
    fun uniffi_tasks_core_checksum_constructor_invitejoin_start(): Short
    
    fun uniffi_tasks_core_checksum_constructor_joininglist_start(): Short
    
    fun uniffi_tasks_core_checksum_constructor_taskscore_create_list(): Short
    
    fun uniffi_tasks_core_checksum_constructor_taskscore_open(): Short
    
    fun uniffi_tasks_core_checksum_constructor_taskscore_open_default_list(): Short
    
    fun uniffi_tasks_core_checksum_constructor_taskscore_open_vault(): Short
    
    /**
     * Twenty-four functions with the func marker follow, one per free-function name. Like every
     * declaration here they take no parameters, so JNA passes no arguments and only the Short
     * return value crosses the native boundary.
     */
    fun uniffi_tasks_core_checksum_func_account_public_key_from_entropy(): Short
    
    fun uniffi_tasks_core_checksum_func_account_public_key_from_phrase(): Short
    
    fun uniffi_tasks_core_checksum_func_new_attachment_key(): Short
    
    fun uniffi_tasks_core_checksum_func_new_file_id(): Short
    
    fun uniffi_tasks_core_checksum_func_open_all_lists(): Short
    
    fun uniffi_tasks_core_checksum_func_open_chunk(): Short
    
    fun uniffi_tasks_core_checksum_func_open_password_entropy(): Short
    
    fun uniffi_tasks_core_checksum_func_open_password_entropy_at(): Short
    
    fun uniffi_tasks_core_checksum_func_open_recovery_vault_host(): Short
    
    fun uniffi_tasks_core_checksum_func_parse_any_link(): Short
    
    fun uniffi_tasks_core_checksum_func_pass_blind(): Short
    
    fun uniffi_tasks_core_checksum_func_pass_finish(): Short
    
    fun uniffi_tasks_core_checksum_func_password_locator(): Short
    
    fun uniffi_tasks_core_checksum_func_phrase_locator(): Short
    
    fun uniffi_tasks_core_checksum_func_read_key_file(): Short
    
    fun uniffi_tasks_core_checksum_func_resume_invite_joins(): Short
    
    fun uniffi_tasks_core_checksum_func_resume_joining(): Short
    
    fun uniffi_tasks_core_checksum_func_seal_chunk(): Short
    
    fun uniffi_tasks_core_checksum_func_sign_account_nonce_with_entropy(): Short
    
    fun uniffi_tasks_core_checksum_func_sign_account_nonce_with_phrase(): Short
    
    fun uniffi_tasks_core_checksum_func_sign_account_proof_with_phrase(): Short
    
    fun uniffi_tasks_core_checksum_func_token_hash(): Short
    
    fun uniffi_tasks_core_checksum_func_unlock_storage(): Short
    
    /**
     * Symbols are found by name, not by position, so reordering declarations in this interface
     * never changes which native function a method calls. Renaming a method, by contrast, points
     * it at a different symbol.
     */
    fun uniffi_tasks_core_checksum_func_write_key_file(): Short
    
    /**
     * Thirteen functions for the invitejoin method names follow. Like the other groups they are
     * sorted alphabetically, so a missing or extra entry shows up when the list is compared with
     * the library's exports.
     */
    fun uniffi_tasks_core_checksum_method_invitejoin_already_joined(): Short
    
    fun uniffi_tasks_core_checksum_method_invitejoin_cancel(): Short
    
    fun uniffi_tasks_core_checksum_method_invitejoin_cleaned_up(): Short
    
    fun uniffi_tasks_core_checksum_method_invitejoin_commit_slot(): Short
    
    fun uniffi_tasks_core_checksum_method_invitejoin_finish(): Short
    
    fun uniffi_tasks_core_checksum_method_invitejoin_invite_open_signup_pass(): Short
    
    fun uniffi_tasks_core_checksum_method_invitejoin_mailbox_id(): Short
    
    fun uniffi_tasks_core_checksum_method_invitejoin_needs_cleanup(): Short
    
    fun uniffi_tasks_core_checksum_method_invitejoin_relay_token(): Short
    
    fun uniffi_tasks_core_checksum_method_invitejoin_relay_url(): Short
    
    fun uniffi_tasks_core_checksum_method_invitejoin_signup_code(): Short
    
    fun uniffi_tasks_core_checksum_method_invitejoin_step(): Short
    
    fun uniffi_tasks_core_checksum_method_invitejoin_write_token(): Short
    
    /**
     * Four functions for the joininglist method names follow. Each needs its own exported symbol
     * in the native library; a symbol the library lacks is only detected when that particular
     * method is called.
     */
    fun uniffi_tasks_core_checksum_method_joininglist_cancel(): Short
    
    fun uniffi_tasks_core_checksum_method_joininglist_join(): Short
    
    fun uniffi_tasks_core_checksum_method_joininglist_join_over_cut_off(): Short
    
    fun uniffi_tasks_core_checksum_method_joininglist_join_request(): Short
    
    /**
     * One hundred fifty-eight functions for the taskscore method names run from here to the end of
     * the interface, still in alphabetical order. Each returns a signed 16-bit Short like the
     * other checksum groups.
     */
    fun uniffi_tasks_core_checksum_method_taskscore_active_devices(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_add_attachment(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_add_category(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_add_recovery_device(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_add_task(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_admit_device(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_apply_log(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_apply_page(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_apply_snapshot(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_calendar_month(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_categories(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_category_task_count(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_clear_removed_mark(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_complete_task(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_configure_relay(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_confirm_ack_sent(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_confirm_pushed(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_confirm_revoked(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_confirm_snapshot(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_create_device_pairing(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_create_invite(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_default_due(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_delete_category(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_delete_list(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_delete_task(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_device_key(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_drop_invite(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_export_snapshot(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_files_to_restore(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_files_to_sweep(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_held_epochs(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_install_epoch(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_invite_abandon(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_invite_admit(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_invite_held(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_invite_mailbox_created(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_invite_payload(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_invite_registration(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_invite_seal_signup_pass(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_invite_step(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_join(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_join_request(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_join_request_device(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_join_vault(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_leave_list(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_list_info(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_log_high_water(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_log_unechoed(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_mark_removed(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_mark_removed_by_vault(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_members(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_my_relay_member(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_my_role(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_new_token(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_note_relay_snapshot_covers(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_open_invites(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_pairing_code(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_pairing_join_cancel(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_pairing_join_finish(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_pairing_join_pending(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_pairing_join_start(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_pairing_join_start_code(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_pairing_join_step(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_pending_revokes(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_recovery_devices(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_relay_member(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_relay_token(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_remove_attachment(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_remove_member(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_removed(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_rename_category(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_rename_list(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_reopen_task(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_replace_attachment_file(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_restore_category(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_restore_list(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_restore_task(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_restore_task_assignee(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_retire_recovery_devices(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_rotate_keys(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_rotation_due(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_sealing_epoch(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_set_my_name(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_set_role(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_set_sync_paused(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_set_task_assignee(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_set_task_due(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_snapshot_json(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_swap_task_assignee(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_sync_info(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_sync_paused(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_take_ack(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_take_outbox(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_take_snapshot(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_task(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_task_exists(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_task_list(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_transfer_owner(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_unpair_device(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_unpair_status(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_update_task(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_account(): Short
    
    /**
     * The taskscore names continue here with a vault prefix. These functions are part of the same
     * method group and follow the same no-argument, Short-returning mapping as the entries above.
     */
    fun uniffi_tasks_core_checksum_method_taskscore_vault_account_deleted(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_account_public_key(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_add_passes(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_answer(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_clear_passes(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_clear_request(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_confirm_recovery(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_create_recovery(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_deleting_acks(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_deleting_seen(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_deletion(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_devices(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_final_log(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_join_request(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_list_recovery_seed(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_lists(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_map_device(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_mark_group_done(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_mark_group_unreachable(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_mark_recovering(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_mark_revoked(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_note_device(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_open_on(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_open_recovery_list_host(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_pass_count(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_post_deleted(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_post_deleting(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_post_deleting_ack(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_record_list(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_recovering_devices(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_recovery(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_recovery_join_token(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_recovery_rotation_due(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_recovery_seed(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_recovery_stale(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_recovery_uploads(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_remove_password(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_request(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_requests(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_retired_deleted(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_retired_locators(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_set_account(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_set_deletion(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_set_open_on(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_set_password(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_set_signup_code(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_set_uploaded_blobs(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_sign_account_nonce(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_signup_code(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_stale_deleted(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_start_group(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_start_unpair(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_take_pass(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_unpair_in_progress(): Short
    
    fun uniffi_tasks_core_checksum_method_taskscore_vault_uploaded_blobs(): Short
    
    /**
     * This is the last declaration. A newly exported native function is reachable from Kotlin only
     * once a method with its exact name and matching return type is added to this interface.
     */
    fun uniffi_tasks_core_checksum_method_taskscore_verify_tombstone(): Short
    
}
