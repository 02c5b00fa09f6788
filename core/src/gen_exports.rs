// Generated from UniffiLib.kt (C signatures) and the Kotlin declarations (types): one export per
// function the bindings call. Each lifts its arguments, calls the Rust side and lowers the result.
#![allow(unused_variables, clippy::all)]
#[allow(unused_imports)] use std::collections::BTreeMap;
use std::ffi::c_void;
use std::sync::Arc;
use crate::ffi::*;
use crate::gen_types::*;
#[allow(unused_imports)] use crate::enums::*;
use crate::core::TasksCore;
use crate::join::{InviteJoin, JoiningList};
use crate::api;

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_constructor_invitejoin_start(files_dir: RustBuffer, link: RustBuffer, name: RustBuffer, st: &mut RustCallStatus) -> *const c_void {
    ffi_call(st, move || {
        let a_files_dir: String = lift_str(files_dir)?;
        let a_link: String = lift_str(link)?;
        let a_name: String = lift_str(name)?;
        let r: Arc<InviteJoin> = api::invitejoin_start(a_files_dir, a_link, a_name)?;
        Ok(Arc::into_raw(r) as *const c_void)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_constructor_joininglist_start(files_dir: RustBuffer, st: &mut RustCallStatus) -> *const c_void {
    ffi_call(st, move || {
        let a_files_dir: String = lift_str(files_dir)?;
        let r: Arc<JoiningList> = api::joininglist_start(a_files_dir)?;
        Ok(Arc::into_raw(r) as *const c_void)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_constructor_taskscore_create_list(files_dir: RustBuffer, name: RustBuffer, st: &mut RustCallStatus) -> *const c_void {
    ffi_call(st, move || {
        let a_files_dir: String = lift_str(files_dir)?;
        let a_name: String = lift_str(name)?;
        let r: Arc<TasksCore> = api::taskscore_create_list(a_files_dir, a_name)?;
        Ok(Arc::into_raw(r) as *const c_void)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_constructor_taskscore_open(directory: RustBuffer, st: &mut RustCallStatus) -> *const c_void {
    ffi_call(st, move || {
        let a_directory: String = lift_str(directory)?;
        let r: Arc<TasksCore> = api::taskscore_open(a_directory)?;
        Ok(Arc::into_raw(r) as *const c_void)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_constructor_taskscore_open_default_list(files_dir: RustBuffer, st: &mut RustCallStatus) -> *const c_void {
    ffi_call(st, move || {
        let a_files_dir: String = lift_str(files_dir)?;
        let r: Arc<TasksCore> = api::taskscore_open_default_list(a_files_dir)?;
        Ok(Arc::into_raw(r) as *const c_void)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_constructor_taskscore_open_vault(files_dir: RustBuffer, st: &mut RustCallStatus) -> *const c_void {
    ffi_call(st, move || {
        let a_files_dir: String = lift_str(files_dir)?;
        let r: Arc<TasksCore> = api::taskscore_open_vault(a_files_dir)?;
        Ok(Arc::into_raw(r) as *const c_void)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_func_account_public_key_from_entropy(entropy_b64: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let a_entropy_b64: String = lift_str(entropy_b64)?;
        let r: Vec<u8> = api::account_public_key_from_entropy(a_entropy_b64)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_func_account_public_key_from_phrase(phrase: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let a_phrase: String = lift_str(phrase)?;
        let r: Vec<u8> = api::account_public_key_from_phrase(a_phrase)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_func_new_attachment_key(st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let r: Vec<u8> = api::new_attachment_key()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_func_new_file_id(st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let r: String = api::new_file_id()?;
        Ok(lower_str(r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_func_open_all_lists(files_dir: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let a_files_dir: String = lift_str(files_dir)?;
        let r: Vec<ListOpening> = api::open_all_lists(a_files_dir)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_func_open_chunk(key: RustBuffer, part: RustBuffer, index: i32, last: i8, sealed: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let a_key: Vec<u8> = lift_wire::<Vec<u8>>(key)?;
        let a_part: ChunkPart = lift_wire::<ChunkPart>(part)?;
        let a_index: u32 = index as u32;
        let a_last: bool = last != 0;
        let a_sealed: Vec<u8> = lift_wire::<Vec<u8>>(sealed)?;
        let r: Vec<u8> = api::open_chunk(a_key, a_part, a_index, a_last, a_sealed)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_func_open_password_entropy(vault_id: RustBuffer, password: RustBuffer, blob: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let a_vault_id: String = lift_str(vault_id)?;
        let a_password: String = lift_str(password)?;
        let a_blob: Vec<u8> = lift_wire::<Vec<u8>>(blob)?;
        let r: String = api::open_password_entropy(a_vault_id, a_password, a_blob)?;
        Ok(lower_str(r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_func_open_password_entropy_at(locator: RustBuffer, password: RustBuffer, blob: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let a_locator: String = lift_str(locator)?;
        let a_password: String = lift_str(password)?;
        let a_blob: Vec<u8> = lift_wire::<Vec<u8>>(blob)?;
        let r: String = api::open_password_entropy_at(a_locator, a_password, a_blob)?;
        Ok(lower_str(r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_func_open_recovery_vault_host(dir: RustBuffer, phrase: RustBuffer, blob: RustBuffer, st: &mut RustCallStatus) -> *const c_void {
    ffi_call(st, move || {
        let a_dir: String = lift_str(dir)?;
        let a_phrase: String = lift_str(phrase)?;
        let a_blob: Vec<u8> = lift_wire::<Vec<u8>>(blob)?;
        let r: Arc<TasksCore> = api::open_recovery_vault_host(a_dir, a_phrase, a_blob)?;
        Ok(Arc::into_raw(r) as *const c_void)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_func_parse_any_link(text: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let a_text: String = lift_str(text)?;
        let r: ParsedLink = api::parse_any_link(a_text)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_func_pass_blind(public_key_der: RustBuffer, purpose: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let a_public_key_der: Vec<u8> = lift_wire::<Vec<u8>>(public_key_der)?;
        let a_purpose: PassPurpose = lift_wire::<PassPurpose>(purpose)?;
        let r: BlindRequest = api::pass_blind(a_public_key_der, a_purpose)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_func_pass_finish(public_key_der: RustBuffer, secret: RustBuffer, blind_sig: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let a_public_key_der: Vec<u8> = lift_wire::<Vec<u8>>(public_key_der)?;
        let a_secret: Vec<u8> = lift_wire::<Vec<u8>>(secret)?;
        let a_blind_sig: Vec<u8> = lift_wire::<Vec<u8>>(blind_sig)?;
        let r: String = api::pass_finish(a_public_key_der, a_secret, a_blind_sig)?;
        Ok(lower_str(r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_func_password_locator(vault_id: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let a_vault_id: String = lift_str(vault_id)?;
        let r: String = api::password_locator(a_vault_id)?;
        Ok(lower_str(r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_func_phrase_locator(phrase: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let a_phrase: String = lift_str(phrase)?;
        let r: String = api::phrase_locator(a_phrase)?;
        Ok(lower_str(r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_func_read_key_file(files_dir: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let a_files_dir: String = lift_str(files_dir)?;
        let r: Option<Vec<u8>> = api::read_key_file(a_files_dir)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_func_resume_invite_joins(files_dir: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let a_files_dir: String = lift_str(files_dir)?;
        let r: Vec<Arc<InviteJoin>> = api::resume_invite_joins(a_files_dir)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_func_resume_joining(files_dir: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let a_files_dir: String = lift_str(files_dir)?;
        let r: Option<Arc<JoiningList>> = api::resume_joining(a_files_dir)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_func_seal_chunk(key: RustBuffer, part: RustBuffer, index: i32, last: i8, plain: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let a_key: Vec<u8> = lift_wire::<Vec<u8>>(key)?;
        let a_part: ChunkPart = lift_wire::<ChunkPart>(part)?;
        let a_index: u32 = index as u32;
        let a_last: bool = last != 0;
        let a_plain: Vec<u8> = lift_wire::<Vec<u8>>(plain)?;
        let r: Vec<u8> = api::seal_chunk(a_key, a_part, a_index, a_last, a_plain)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_func_sign_account_nonce_with_entropy(entropy_b64: RustBuffer, nonce: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let a_entropy_b64: String = lift_str(entropy_b64)?;
        let a_nonce: Vec<u8> = lift_wire::<Vec<u8>>(nonce)?;
        let r: Vec<u8> = api::sign_account_nonce_with_entropy(a_entropy_b64, a_nonce)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_func_sign_account_nonce_with_phrase(phrase: RustBuffer, nonce: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let a_phrase: String = lift_str(phrase)?;
        let a_nonce: Vec<u8> = lift_wire::<Vec<u8>>(nonce)?;
        let r: Vec<u8> = api::sign_account_nonce_with_phrase(a_phrase, a_nonce)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_func_sign_account_proof_with_phrase(phrase: RustBuffer, nonce: RustBuffer, body: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let a_phrase: String = lift_str(phrase)?;
        let a_nonce: Vec<u8> = lift_wire::<Vec<u8>>(nonce)?;
        let a_body: Vec<u8> = lift_wire::<Vec<u8>>(body)?;
        let r: Vec<u8> = api::sign_account_proof_with_phrase(a_phrase, a_nonce, a_body)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_func_token_hash(token: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let a_token: String = lift_str(token)?;
        let r: Vec<u8> = api::token_hash(a_token)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_func_unlock_storage(key: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let a_key: Vec<u8> = lift_wire::<Vec<u8>>(key)?;
        let r: () = api::unlock_storage(a_key)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_func_write_key_file(files_dir: RustBuffer, bytes: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let a_files_dir: String = lift_str(files_dir)?;
        let a_bytes: Vec<u8> = lift_wire::<Vec<u8>>(bytes)?;
        let r: () = api::write_key_file(a_files_dir, a_bytes)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_invitejoin_already_joined(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<InviteJoin>(ptr);
        let r: Option<Arc<TasksCore>> = obj.already_joined()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_invitejoin_cancel(ptr: *const c_void, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<InviteJoin>(ptr);
        let r: () = obj.cancel()?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_invitejoin_cleaned_up(ptr: *const c_void, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<InviteJoin>(ptr);
        let r: () = obj.cleaned_up()?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_invitejoin_commit_slot(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<InviteJoin>(ptr);
        let r: Vec<u8> = obj.commit_slot()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_invitejoin_finish(ptr: *const c_void, slots: RustBuffer, st: &mut RustCallStatus) -> *const c_void {
    ffi_call(st, move || {
        let obj = take_handle::<InviteJoin>(ptr);
        let a_slots: MailboxSlots = lift_wire::<MailboxSlots>(slots)?;
        let r: Arc<TasksCore> = obj.finish(a_slots)?;
        Ok(Arc::into_raw(r) as *const c_void)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_invitejoin_invite_open_signup_pass(ptr: *const c_void, sealed: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<InviteJoin>(ptr);
        let a_sealed: Vec<u8> = lift_wire::<Vec<u8>>(sealed)?;
        let r: String = obj.invite_open_signup_pass(a_sealed)?;
        Ok(lower_str(r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_invitejoin_mailbox_id(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<InviteJoin>(ptr);
        let r: String = obj.mailbox_id()?;
        Ok(lower_str(r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_invitejoin_needs_cleanup(ptr: *const c_void, st: &mut RustCallStatus) -> i8 {
    ffi_call(st, move || {
        let obj = take_handle::<InviteJoin>(ptr);
        let r: bool = obj.needs_cleanup()?;
        Ok(r as i8)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_invitejoin_relay_token(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<InviteJoin>(ptr);
        let r: String = obj.relay_token()?;
        Ok(lower_str(r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_invitejoin_relay_url(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<InviteJoin>(ptr);
        let r: String = obj.relay_url()?;
        Ok(lower_str(r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_invitejoin_signup_code(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<InviteJoin>(ptr);
        let r: Option<String> = obj.signup_code()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_invitejoin_step(ptr: *const c_void, slots: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<InviteJoin>(ptr);
        let a_slots: MailboxSlots = lift_wire::<MailboxSlots>(slots)?;
        let r: JoinStep = obj.step(a_slots)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_invitejoin_write_token(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<InviteJoin>(ptr);
        let r: String = obj.write_token()?;
        Ok(lower_str(r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_joininglist_cancel(ptr: *const c_void, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<JoiningList>(ptr);
        let r: () = obj.cancel()?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_joininglist_join(ptr: *const c_void, payload: RustBuffer, st: &mut RustCallStatus) -> *const c_void {
    ffi_call(st, move || {
        let obj = take_handle::<JoiningList>(ptr);
        let a_payload: String = lift_str(payload)?;
        let r: Arc<TasksCore> = obj.join(a_payload)?;
        Ok(Arc::into_raw(r) as *const c_void)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_joininglist_join_over_cut_off(ptr: *const c_void, payload: RustBuffer, cut_off_device: RustBuffer, st: &mut RustCallStatus) -> *const c_void {
    ffi_call(st, move || {
        let obj = take_handle::<JoiningList>(ptr);
        let a_payload: String = lift_str(payload)?;
        let a_cut_off_device: String = lift_str(cut_off_device)?;
        let r: Arc<TasksCore> = obj.join_over_cut_off(a_payload, a_cut_off_device)?;
        Ok(Arc::into_raw(r) as *const c_void)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_joininglist_join_request(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<JoiningList>(ptr);
        let r: String = obj.join_request()?;
        Ok(lower_str(r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_active_devices(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: Vec<DeviceRecord> = obj.active_devices()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_add_attachment(ptr: *const c_void, task_id: RustBuffer, a: RustBuffer, now: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_task_id: String = lift_str(task_id)?;
        let a_a: NewAttachment = lift_wire::<NewAttachment>(a)?;
        let a_now: String = lift_str(now)?;
        let r: () = obj.add_attachment(a_task_id, a_a, a_now)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_add_category(ptr: *const c_void, name: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_name: String = lift_str(name)?;
        let r: String = obj.add_category(a_name)?;
        Ok(lower_str(r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_add_recovery_device(ptr: *const c_void, identity_seed: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_identity_seed: RecoverySeed = lift_wire::<RecoverySeed>(identity_seed)?;
        let r: RecoveryRegistration = obj.add_recovery_device(a_identity_seed)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_add_task(ptr: *const c_void, title: RustBuffer, category_id: RustBuffer, due: RustBuffer, parent_id: RustBuffer, today: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_title: String = lift_str(title)?;
        let a_category_id: Option<String> = lift_lenient(category_id)?;
        let a_due: Option<String> = lift_lenient(due)?;
        let a_parent_id: Option<String> = lift_lenient(parent_id)?;
        let a_today: String = lift_str(today)?;
        let r: String = obj.add_task(a_title, a_category_id, a_due, a_parent_id, a_today)?;
        Ok(lower_str(r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_admit_device(ptr: *const c_void, request: RustBuffer, token: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_request: String = lift_str(request)?;
        let a_token: Option<String> = lift_lenient(token)?;
        let r: String = obj.admit_device(a_request, a_token)?;
        Ok(lower_str(r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_apply_log(ptr: *const c_void, page: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_page: Vec<u8> = lift_wire::<Vec<u8>>(page)?;
        let r: ApplyReport = obj.apply_log(a_page)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_apply_page(ptr: *const c_void, page: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_page: Vec<u8> = lift_wire::<Vec<u8>>(page)?;
        let r: ApplyReport = obj.apply_page(a_page)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_apply_snapshot(ptr: *const c_void, covers: i64, uploaded_at: i64, bytes: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_covers: u64 = covers as u64;
        let a_uploaded_at: u64 = uploaded_at as u64;
        let a_bytes: Vec<u8> = lift_wire::<Vec<u8>>(bytes)?;
        let r: ApplyReport = obj.apply_snapshot(a_covers, a_uploaded_at, a_bytes)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_calendar_month(ptr: *const c_void, today: RustBuffer, year: i32, month: i8, mine: i8, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_today: String = lift_str(today)?;
        let a_year: i32 = year as i32;
        let a_month: u8 = month as u8;
        let a_mine: bool = mine != 0;
        let r: CalendarMonth = obj.calendar_month(a_today, a_year, a_month, a_mine)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_categories(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: Vec<CategoryInfo> = obj.categories()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_category_task_count(ptr: *const c_void, id: RustBuffer, st: &mut RustCallStatus) -> i32 {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_id: String = lift_str(id)?;
        let r: u32 = obj.category_task_count(a_id)?;
        Ok(r as i32)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_clear_removed_mark(ptr: *const c_void, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: () = obj.clear_removed_mark()?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_complete_task(ptr: *const c_void, id: RustBuffer, today: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_id: String = lift_str(id)?;
        let a_today: String = lift_str(today)?;
        let r: () = obj.complete_task(a_id, a_today)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_configure_relay(ptr: *const c_void, relay_url: RustBuffer, group_id: RustBuffer, token: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_relay_url: String = lift_str(relay_url)?;
        let a_group_id: String = lift_str(group_id)?;
        let a_token: String = lift_str(token)?;
        let r: () = obj.configure_relay(a_relay_url, a_group_id, a_token)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_confirm_ack_sent(ptr: *const c_void, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: () = obj.confirm_ack_sent()?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_confirm_pushed(ptr: *const c_void, ticket: RustBuffer, seqs: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_ticket: PushTicketRecord = lift_wire::<PushTicketRecord>(ticket)?;
        let a_seqs: Vec<u64> = lift_wire::<Vec<u64>>(seqs)?;
        let r: () = obj.confirm_pushed(a_ticket, a_seqs)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_confirm_revoked(ptr: *const c_void, device_id: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_device_id: String = lift_str(device_id)?;
        let r: () = obj.confirm_revoked(a_device_id)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_confirm_snapshot(ptr: *const c_void, covers: i64, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_covers: u64 = covers as u64;
        let r: () = obj.confirm_snapshot(a_covers)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_create_device_pairing(ptr: *const c_void, code: i8, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_code: bool = code != 0;
        let r: OpenInvite = obj.create_device_pairing(a_code)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_create_invite(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: OpenInvite = obj.create_invite()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_default_due(ptr: *const c_void, today: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_today: String = lift_str(today)?;
        let r: String = obj.default_due(a_today)?;
        Ok(lower_str(r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_delete_category(ptr: *const c_void, id: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_id: String = lift_str(id)?;
        let r: () = obj.delete_category(a_id)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_delete_list(ptr: *const c_void, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: () = obj.delete_list()?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_delete_task(ptr: *const c_void, id: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_id: String = lift_str(id)?;
        let r: () = obj.delete_task(a_id)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_device_key(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: Vec<u8> = obj.device_key()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_drop_invite(ptr: *const c_void, mailbox_id: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_mailbox_id: String = lift_str(mailbox_id)?;
        let r: () = obj.drop_invite(a_mailbox_id)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_export_snapshot(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: Vec<u8> = obj.export_snapshot()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_files_to_restore(ptr: *const c_void, relay_files: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_relay_files: Vec<RelayFile> = lift_wire::<Vec<RelayFile>>(relay_files)?;
        let r: Vec<String> = obj.files_to_restore(a_relay_files)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_files_to_sweep(ptr: *const c_void, relay_files: RustBuffer, now: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_relay_files: Vec<RelayFile> = lift_wire::<Vec<RelayFile>>(relay_files)?;
        let a_now: String = lift_str(now)?;
        let r: Vec<String> = obj.files_to_sweep(a_relay_files, a_now)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_held_epochs(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: Vec<u64> = obj.held_epochs()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_install_epoch(ptr: *const c_void, epoch: i64, key: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_epoch: u64 = epoch as u64;
        let a_key: Vec<u8> = lift_wire::<Vec<u8>>(key)?;
        let r: () = obj.install_epoch(a_epoch, a_key)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_invite_abandon(ptr: *const c_void, mailbox_id: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_mailbox_id: String = lift_str(mailbox_id)?;
        let r: Abandoned = obj.invite_abandon(a_mailbox_id)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_invite_admit(ptr: *const c_void, mailbox_id: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_mailbox_id: String = lift_str(mailbox_id)?;
        let r: () = obj.invite_admit(a_mailbox_id)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_invite_held(ptr: *const c_void, mailbox_id: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_mailbox_id: String = lift_str(mailbox_id)?;
        let r: () = obj.invite_held(a_mailbox_id)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_invite_mailbox_created(ptr: *const c_void, mailbox_id: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_mailbox_id: String = lift_str(mailbox_id)?;
        let r: () = obj.invite_mailbox_created(a_mailbox_id)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_invite_payload(ptr: *const c_void, mailbox_id: RustBuffer, signup_code: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_mailbox_id: String = lift_str(mailbox_id)?;
        let a_signup_code: Option<String> = lift_lenient(signup_code)?;
        let r: Vec<u8> = obj.invite_payload(a_mailbox_id, a_signup_code)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_invite_registration(ptr: *const c_void, mailbox_id: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_mailbox_id: String = lift_str(mailbox_id)?;
        let r: Registration = obj.invite_registration(a_mailbox_id)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_invite_seal_signup_pass(ptr: *const c_void, mailbox_id: RustBuffer, pass: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_mailbox_id: String = lift_str(mailbox_id)?;
        let a_pass: String = lift_str(pass)?;
        let r: Vec<u8> = obj.invite_seal_signup_pass(a_mailbox_id, a_pass)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_invite_step(ptr: *const c_void, mailbox_id: RustBuffer, slots: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_mailbox_id: String = lift_str(mailbox_id)?;
        let a_slots: MailboxSlots = lift_wire::<MailboxSlots>(slots)?;
        let r: HostStep = obj.invite_step(a_mailbox_id, a_slots)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_join(ptr: *const c_void, payload: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_payload: String = lift_str(payload)?;
        let r: () = obj.join(a_payload)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_join_request(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: String = obj.join_request()?;
        Ok(lower_str(r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_join_request_device(ptr: *const c_void, request: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_request: String = lift_str(request)?;
        let r: String = obj.join_request_device(a_request)?;
        Ok(lower_str(r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_join_vault(ptr: *const c_void, payload: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_payload: String = lift_str(payload)?;
        let r: () = obj.join_vault(a_payload)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_leave_list(ptr: *const c_void, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: () = obj.leave_list()?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_list_info(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: ListInfo = obj.list_info()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_log_high_water(ptr: *const c_void, st: &mut RustCallStatus) -> i64 {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: u64 = obj.log_high_water()?;
        Ok(r as i64)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_log_unechoed(ptr: *const c_void, st: &mut RustCallStatus) -> i8 {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: bool = obj.log_unechoed()?;
        Ok(r as i8)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_mark_removed(ptr: *const c_void, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: () = obj.mark_removed()?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_mark_removed_by_vault(ptr: *const c_void, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: () = obj.mark_removed_by_vault()?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_members(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: Vec<MemberInfo> = obj.members()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_my_relay_member(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: Option<String> = obj.my_relay_member()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_my_role(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: Role = obj.my_role()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_new_token(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: TokenPair = obj.new_token()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_note_relay_snapshot_covers(ptr: *const c_void, covers: i64, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_covers: u64 = covers as u64;
        let r: () = obj.note_relay_snapshot_covers(a_covers)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_open_invites(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: Vec<OpenInvite> = obj.open_invites()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_pairing_code(ptr: *const c_void, mailbox_id: RustBuffer, nameplate: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_mailbox_id: String = lift_str(mailbox_id)?;
        let a_nameplate: String = lift_str(nameplate)?;
        let r: String = obj.pairing_code(a_mailbox_id, a_nameplate)?;
        Ok(lower_str(r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_pairing_join_cancel(ptr: *const c_void, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: () = obj.pairing_join_cancel()?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_pairing_join_finish(ptr: *const c_void, slots: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_slots: MailboxSlots = lift_wire::<MailboxSlots>(slots)?;
        let r: () = obj.pairing_join_finish(a_slots)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_pairing_join_pending(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: Option<PairJoinInfo> = obj.pairing_join_pending()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_pairing_join_start(ptr: *const c_void, link: RustBuffer, device_name: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_link: String = lift_str(link)?;
        let a_device_name: String = lift_str(device_name)?;
        let r: PairJoinInfo = obj.pairing_join_start(a_link, a_device_name)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_pairing_join_start_code(ptr: *const c_void, relay_url: RustBuffer, code: RustBuffer, mailbox_id: RustBuffer, write_token: RustBuffer, pake_host: RustBuffer, device_name: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_relay_url: String = lift_str(relay_url)?;
        let a_code: String = lift_str(code)?;
        let a_mailbox_id: String = lift_str(mailbox_id)?;
        let a_write_token: String = lift_str(write_token)?;
        let a_pake_host: Vec<u8> = lift_wire::<Vec<u8>>(pake_host)?;
        let a_device_name: String = lift_str(device_name)?;
        let r: PairJoinInfo = obj.pairing_join_start_code(a_relay_url, a_code, a_mailbox_id, a_write_token, a_pake_host, a_device_name)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_pairing_join_step(ptr: *const c_void, slots: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_slots: MailboxSlots = lift_wire::<MailboxSlots>(slots)?;
        let r: JoinStep = obj.pairing_join_step(a_slots)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_pending_revokes(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: Vec<String> = obj.pending_revokes()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_recovery_devices(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: Vec<String> = obj.recovery_devices()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_relay_member(ptr: *const c_void, member_id: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_member_id: String = lift_str(member_id)?;
        let r: Option<String> = obj.relay_member(a_member_id)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_relay_token(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: Option<String> = obj.relay_token()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_remove_attachment(ptr: *const c_void, task_id: RustBuffer, attachment_id: RustBuffer, now: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_task_id: String = lift_str(task_id)?;
        let a_attachment_id: String = lift_str(attachment_id)?;
        let a_now: String = lift_str(now)?;
        let r: () = obj.remove_attachment(a_task_id, a_attachment_id, a_now)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_remove_member(ptr: *const c_void, member_id: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_member_id: String = lift_str(member_id)?;
        let r: () = obj.remove_member(a_member_id)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_removed(ptr: *const c_void, st: &mut RustCallStatus) -> i8 {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: bool = obj.removed()?;
        Ok(r as i8)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_rename_category(ptr: *const c_void, id: RustBuffer, name: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_id: String = lift_str(id)?;
        let a_name: String = lift_str(name)?;
        let r: () = obj.rename_category(a_id, a_name)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_rename_list(ptr: *const c_void, name: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_name: String = lift_str(name)?;
        let r: () = obj.rename_list(a_name)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_reopen_task(ptr: *const c_void, id: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_id: String = lift_str(id)?;
        let r: () = obj.reopen_task(a_id)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_replace_attachment_file(ptr: *const c_void, task_id: RustBuffer, attachment_id: RustBuffer, a: RustBuffer, now: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_task_id: String = lift_str(task_id)?;
        let a_attachment_id: String = lift_str(attachment_id)?;
        let a_a: NewAttachment = lift_wire::<NewAttachment>(a)?;
        let a_now: String = lift_str(now)?;
        let r: () = obj.replace_attachment_file(a_task_id, a_attachment_id, a_a, a_now)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_restore_category(ptr: *const c_void, id: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_id: String = lift_str(id)?;
        let r: () = obj.restore_category(a_id)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_restore_list(ptr: *const c_void, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: () = obj.restore_list()?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_restore_task(ptr: *const c_void, id: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_id: String = lift_str(id)?;
        let r: () = obj.restore_task(a_id)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_restore_task_assignee(ptr: *const c_void, task_id: RustBuffer, expected: RustBuffer, previous: RustBuffer, st: &mut RustCallStatus) -> i8 {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_task_id: String = lift_str(task_id)?;
        let a_expected: String = lift_str(expected)?;
        let a_previous: Option<String> = lift_lenient(previous)?;
        let r: bool = obj.restore_task_assignee(a_task_id, a_expected, a_previous)?;
        Ok(r as i8)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_retire_recovery_devices(ptr: *const c_void, keep: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_keep: Option<String> = lift_lenient(keep)?;
        let r: Vec<String> = obj.retire_recovery_devices(a_keep)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_rotate_keys(ptr: *const c_void, st: &mut RustCallStatus) -> i64 {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: u64 = obj.rotate_keys()?;
        Ok(r as i64)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_rotation_due(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: RotationDue = obj.rotation_due()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_sealing_epoch(ptr: *const c_void, st: &mut RustCallStatus) -> i64 {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: u64 = obj.sealing_epoch()?;
        Ok(r as i64)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_set_my_name(ptr: *const c_void, name: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_name: String = lift_str(name)?;
        let r: () = obj.set_my_name(a_name)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_set_role(ptr: *const c_void, member_id: RustBuffer, role: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_member_id: String = lift_str(member_id)?;
        let a_role: Role = lift_wire::<Role>(role)?;
        let r: () = obj.set_role(a_member_id, a_role)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_set_sync_paused(ptr: *const c_void, paused: i8, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_paused: bool = paused != 0;
        let r: () = obj.set_sync_paused(a_paused)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_set_task_assignee(ptr: *const c_void, task_id: RustBuffer, member_id: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_task_id: String = lift_str(task_id)?;
        let a_member_id: Option<String> = lift_lenient(member_id)?;
        let r: () = obj.set_task_assignee(a_task_id, a_member_id)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_set_task_due(ptr: *const c_void, id: RustBuffer, due: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_id: String = lift_str(id)?;
        let a_due: Option<String> = lift_lenient(due)?;
        let r: () = obj.set_task_due(a_id, a_due)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_snapshot_json(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: String = obj.snapshot_json()?;
        Ok(lower_str(r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_swap_task_assignee(ptr: *const c_void, task_id: RustBuffer, member_id: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_task_id: String = lift_str(task_id)?;
        let a_member_id: Option<String> = lift_lenient(member_id)?;
        let r: Option<String> = obj.swap_task_assignee(a_task_id, a_member_id)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_sync_info(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: SyncInfo = obj.sync_info()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_sync_paused(ptr: *const c_void, st: &mut RustCallStatus) -> i8 {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: bool = obj.sync_paused()?;
        Ok(r as i8)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_take_ack(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: Option<Vec<u8>> = obj.take_ack()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_take_outbox(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: OutgoingBlobs = obj.take_outbox()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_take_snapshot(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: Option<OutgoingSnapshot> = obj.take_snapshot()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_task(ptr: *const c_void, id: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_id: String = lift_str(id)?;
        let r: Option<TaskDetail> = obj.task(a_id)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_task_exists(ptr: *const c_void, id: RustBuffer, st: &mut RustCallStatus) -> i8 {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_id: String = lift_str(id)?;
        let r: bool = obj.task_exists(a_id)?;
        Ok(r as i8)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_task_list(ptr: *const c_void, today: RustBuffer, filter: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_today: String = lift_str(today)?;
        let a_filter: ListFilter = lift_wire::<ListFilter>(filter)?;
        let r: TaskList = obj.task_list(a_today, a_filter)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_transfer_owner(ptr: *const c_void, member_id: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_member_id: String = lift_str(member_id)?;
        let r: () = obj.transfer_owner(a_member_id)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_unpair_device(ptr: *const c_void, device_id: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_device_id: String = lift_str(device_id)?;
        let r: () = obj.unpair_device(a_device_id)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_unpair_status(ptr: *const c_void, device_id: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_device_id: String = lift_str(device_id)?;
        let r: UnpairStatus = obj.unpair_status(a_device_id)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_update_task(ptr: *const c_void, id: RustBuffer, edit: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_id: String = lift_str(id)?;
        let a_edit: TaskEdit = lift_wire::<TaskEdit>(edit)?;
        let r: () = obj.update_task(a_id, a_edit)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_account(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: AccountRecord = obj.vault_account()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_account_deleted(ptr: *const c_void, st: &mut RustCallStatus) -> i8 {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: bool = obj.vault_account_deleted()?;
        Ok(r as i8)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_account_public_key(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: Vec<u8> = obj.vault_account_public_key()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_add_passes(ptr: *const c_void, passes: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_passes: Vec<String> = lift_wire::<Vec<String>>(passes)?;
        let r: () = obj.vault_add_passes(a_passes)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_answer(ptr: *const c_void, list_id: RustBuffer, vault_device_id: RustBuffer, payload: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_list_id: String = lift_str(list_id)?;
        let a_vault_device_id: String = lift_str(vault_device_id)?;
        let a_payload: String = lift_str(payload)?;
        let r: () = obj.vault_answer(a_list_id, a_vault_device_id, a_payload)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_clear_passes(ptr: *const c_void, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: () = obj.vault_clear_passes()?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_clear_request(ptr: *const c_void, list_id: RustBuffer, vault_device_id: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_list_id: String = lift_str(list_id)?;
        let a_vault_device_id: String = lift_str(vault_device_id)?;
        let r: () = obj.vault_clear_request(a_list_id, a_vault_device_id)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_confirm_recovery(ptr: *const c_void, generation: i32, vault_id: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_generation: u32 = generation as u32;
        let a_vault_id: String = lift_str(vault_id)?;
        let r: () = obj.vault_confirm_recovery(a_generation, a_vault_id)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_create_recovery(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: RecoveryUploads = obj.vault_create_recovery()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_deleting_acks(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: Vec<String> = obj.vault_deleting_acks()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_deleting_seen(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: Option<Vec<u8>> = obj.vault_deleting_seen()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_deletion(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: Deletion = obj.vault_deletion()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_devices(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: Vec<VaultDevice> = obj.vault_devices()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_final_log(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: Option<Vec<u8>> = obj.vault_final_log()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_join_request(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: String = obj.vault_join_request()?;
        Ok(lower_str(r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_list_recovery_seed(ptr: *const c_void, list_id: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_list_id: String = lift_str(list_id)?;
        let r: Option<RecoverySeed> = obj.vault_list_recovery_seed(a_list_id)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_lists(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: Vec<VaultList> = obj.vault_lists()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_map_device(ptr: *const c_void, vault_device_id: RustBuffer, list_id: RustBuffer, list_device_id: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_vault_device_id: String = lift_str(vault_device_id)?;
        let a_list_id: String = lift_str(list_id)?;
        let a_list_device_id: Option<String> = lift_lenient(list_device_id)?;
        let r: () = obj.vault_map_device(a_vault_device_id, a_list_id, a_list_device_id)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_mark_group_done(ptr: *const c_void, vault_device_id: RustBuffer, group: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_vault_device_id: String = lift_str(vault_device_id)?;
        let a_group: String = lift_str(group)?;
        let r: () = obj.vault_mark_group_done(a_vault_device_id, a_group)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_mark_group_unreachable(ptr: *const c_void, vault_device_id: RustBuffer, list_id: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_vault_device_id: String = lift_str(vault_device_id)?;
        let a_list_id: String = lift_str(list_id)?;
        let r: () = obj.vault_mark_group_unreachable(a_vault_device_id, a_list_id)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_mark_recovering(ptr: *const c_void, on: i8, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_on: bool = on != 0;
        let r: () = obj.vault_mark_recovering(a_on)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_mark_revoked(ptr: *const c_void, vault_device_id: RustBuffer, list_id: RustBuffer, list_device_id: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_vault_device_id: String = lift_str(vault_device_id)?;
        let a_list_id: String = lift_str(list_id)?;
        let a_list_device_id: String = lift_str(list_device_id)?;
        let r: () = obj.vault_mark_revoked(a_vault_device_id, a_list_id, a_list_device_id)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_note_device(ptr: *const c_void, name: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_name: String = lift_str(name)?;
        let r: () = obj.vault_note_device(a_name)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_open_on(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: Option<String> = obj.vault_open_on()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_open_recovery_list_host(ptr: *const c_void, dir: RustBuffer, list_id: RustBuffer, st: &mut RustCallStatus) -> *const c_void {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_dir: String = lift_str(dir)?;
        let a_list_id: String = lift_str(list_id)?;
        let r: Arc<TasksCore> = obj.vault_open_recovery_list_host(a_dir, a_list_id)?;
        Ok(Arc::into_raw(r) as *const c_void)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_pass_count(ptr: *const c_void, st: &mut RustCallStatus) -> i32 {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: u32 = obj.vault_pass_count()?;
        Ok(r as i32)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_post_deleted(ptr: *const c_void, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: () = obj.vault_post_deleted()?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_post_deleting(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: Option<Vec<u8>> = obj.vault_post_deleting()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_post_deleting_ack(ptr: *const c_void, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: () = obj.vault_post_deleting_ack()?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_record_list(ptr: *const c_void, list: *const c_void, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_list: Arc<TasksCore> = take_handle::<TasksCore>(list);
        let r: () = obj.vault_record_list(a_list)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_recovering_devices(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: Vec<String> = obj.vault_recovering_devices()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_recovery(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: Option<RecoveryView> = obj.vault_recovery()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_recovery_join_token(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: String = obj.vault_recovery_join_token()?;
        Ok(lower_str(r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_recovery_rotation_due(ptr: *const c_void, st: &mut RustCallStatus) -> i8 {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: bool = obj.vault_recovery_rotation_due()?;
        Ok(r as i8)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_recovery_seed(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: Option<RecoverySeed> = obj.vault_recovery_seed()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_recovery_stale(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: RecoveryStale = obj.vault_recovery_stale()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_recovery_uploads(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: RecoveryUploads = obj.vault_recovery_uploads()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_remove_password(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: String = obj.vault_remove_password()?;
        Ok(lower_str(r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_request(ptr: *const c_void, list_id: RustBuffer, request: RustBuffer, token: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_list_id: String = lift_str(list_id)?;
        let a_request: String = lift_str(request)?;
        let a_token: Option<String> = lift_lenient(token)?;
        let r: () = obj.vault_request(a_list_id, a_request, a_token)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_requests(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: Vec<VaultRequest> = obj.vault_requests()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_retired_deleted(ptr: *const c_void, locators: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_locators: Vec<String> = lift_wire::<Vec<String>>(locators)?;
        let r: () = obj.vault_retired_deleted(a_locators)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_retired_locators(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: Vec<String> = obj.vault_retired_locators()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_set_account(ptr: *const c_void, account: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_account: AccountRecord = lift_wire::<AccountRecord>(account)?;
        let r: () = obj.vault_set_account(a_account)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_set_deletion(ptr: *const c_void, deletion: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_deletion: Deletion = lift_wire::<Deletion>(deletion)?;
        let r: () = obj.vault_set_deletion(a_deletion)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_set_open_on(ptr: *const c_void, value: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_value: Option<String> = lift_lenient(value)?;
        let r: () = obj.vault_set_open_on(a_value)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_set_password(ptr: *const c_void, password: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_password: String = lift_str(password)?;
        let r: Upload = obj.vault_set_password(a_password)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_set_signup_code(ptr: *const c_void, code: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_code: Option<String> = lift_lenient(code)?;
        let r: () = obj.vault_set_signup_code(a_code)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_set_uploaded_blobs(ptr: *const c_void, blobs: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_blobs: Vec<UploadedBlob> = lift_wire::<Vec<UploadedBlob>>(blobs)?;
        let r: () = obj.vault_set_uploaded_blobs(a_blobs)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_sign_account_nonce(ptr: *const c_void, nonce: RustBuffer, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_nonce: Vec<u8> = lift_wire::<Vec<u8>>(nonce)?;
        let r: Vec<u8> = obj.vault_sign_account_nonce(a_nonce)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_signup_code(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: Option<String> = obj.vault_signup_code()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_stale_deleted(ptr: *const c_void, blobs: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_blobs: Vec<UploadedBlob> = lift_wire::<Vec<UploadedBlob>>(blobs)?;
        let r: () = obj.vault_stale_deleted(a_blobs)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_start_group(ptr: *const c_void, vault_device_id: RustBuffer, group: RustBuffer, epoch: i64, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_vault_device_id: String = lift_str(vault_device_id)?;
        let a_group: String = lift_str(group)?;
        let a_epoch: u64 = epoch as u64;
        let r: GroupStart = obj.vault_start_group(a_vault_device_id, a_group, a_epoch)?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_start_unpair(ptr: *const c_void, vault_device_id: RustBuffer, st: &mut RustCallStatus) -> () {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_vault_device_id: String = lift_str(vault_device_id)?;
        let r: () = obj.vault_start_unpair(a_vault_device_id)?;
        Ok(r)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_take_pass(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: Option<String> = obj.vault_take_pass()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_unpair_in_progress(ptr: *const c_void, st: &mut RustCallStatus) -> i8 {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: bool = obj.vault_unpair_in_progress()?;
        Ok(r as i8)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_vault_uploaded_blobs(ptr: *const c_void, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let r: Vec<UploadedBlob> = obj.vault_uploaded_blobs()?;
        Ok(lower_wire(&r))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_tasks_core_fn_method_taskscore_verify_tombstone(ptr: *const c_void, final_log: RustBuffer, st: &mut RustCallStatus) -> i8 {
    ffi_call(st, move || {
        let obj = take_handle::<TasksCore>(ptr);
        let a_final_log: Vec<u8> = lift_wire::<Vec<u8>>(final_log)?;
        let r: bool = obj.verify_tombstone(a_final_log)?;
        Ok(r as i8)
    })
}

