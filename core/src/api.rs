// The top-level functions and constructors of the bindings (Tasks_coreKt.kt and the companion objects).
use std::path::Path;
use std::sync::Arc;

use crate::core::TasksCore;
use crate::crypto;
use crate::enums::ParsedLink;
use crate::error::{CoreError, Res};
use crate::gen_types::*;
use crate::invite;
use crate::join::{InviteJoin, JoiningList};
use crate::model::State;
use crate::store;

pub fn list_name(name: &str) -> Res<String> {
    let n = name.trim();
    if n.is_empty() || n.chars().count() > 80 {
        return Err(CoreError::InvalidName);
    }
    Ok(n.to_string())
}

// ---- stores ----

pub fn taskscore_open(directory: String) -> Res<Arc<TasksCore>> {
    TasksCore::open_dir(Path::new(&directory), None)
}

pub fn taskscore_open_default_list(files_dir: String) -> Res<Arc<TasksCore>> {
    store::note_files_dir(Path::new(&files_dir));
    TasksCore::open_dir(&Path::new(&files_dir).join("household"), Some(State::new(false, "Household")))
}

pub fn taskscore_open_vault(files_dir: String) -> Res<Arc<TasksCore>> {
    store::note_files_dir(Path::new(&files_dir));
    TasksCore::open_dir(&Path::new(&files_dir).join("vault"), Some(State::new(true, "")))
}

pub fn taskscore_create_list(files_dir: String, name: String) -> Res<Arc<TasksCore>> {
    let name = list_name(&name)?;
    store::note_files_dir(Path::new(&files_dir));
    store::key()?;
    let state = State::new(false, &name);
    let dir = Path::new(&files_dir).join("lists").join(&state.list_id);
    TasksCore::open_dir(&dir, Some(state))
}

pub fn open_all_lists(files_dir: String) -> Res<Vec<ListOpening>> {
    let files = Path::new(&files_dir);
    store::note_files_dir(files);
    let mut dirs = Vec::new();
    if let Ok(rd) = std::fs::read_dir(files.join("lists")) {
        for e in rd.flatten() {
            let p = e.path();
            let hidden = e.file_name().to_string_lossy().starts_with('.');
            if !hidden && p.join(store::SNAPSHOT).is_file() {
                dirs.push((e.file_name().to_string_lossy().to_string(), p));
            }
        }
    }
    if files.join("household").join(store::SNAPSHOT).is_file() {
        dirs.push(("household".to_string(), files.join("household")));
    }
    Ok(dirs
        .into_iter()
        .map(|(name, dir)| match TasksCore::open_dir(&dir, None) {
            Ok(core) => {
                let id = core.read(|s| Ok(s.list_id.clone())).unwrap_or(name);
                ListOpening { list_id: id, core: Some(core), error: None }
            }
            Err(e) => ListOpening {
                list_id: name,
                core: None,
                error: Some(match e {
                    CoreError::Locked => "locked".to_string(),
                    CoreError::Corrupt(d) if d.starts_with("saved state is unreadable") => d,
                    CoreError::Corrupt(d) => format!("saved state is unreadable: {d}"),
                    other => format!("{other:?}"),
                }),
            },
        })
        .collect())
}

pub fn read_key_file(files_dir: String) -> Res<Option<Vec<u8>>> {
    store::read_key_file(&files_dir)
}

pub fn write_key_file(files_dir: String, bytes: Vec<u8>) -> Res<()> {
    store::write_key_file(&files_dir, &bytes)
}

pub fn unlock_storage(key: Vec<u8>) -> Res<()> {
    store::unlock_storage(key)
}

// ---- attachments ----

pub fn new_attachment_key() -> Res<Vec<u8>> {
    Ok(crypto::random(32))
}

pub fn new_file_id() -> Res<String> {
    Ok(crypto::new_id())
}

/// Chunk AEAD: AES-256-GCM under the file key, nonce = part (1) || last (1) || 0 0 || 0 0 0 0 || index
/// (u32 BE), AAD = "tasks_core chunk" || the same 12 bytes. Output: ciphertext || tag.
fn chunk_nonce(part: ChunkPart, index: u32, last: bool) -> Vec<u8> {
    let mut n = vec![part as u8 + 1, last as u8, 0, 0, 0, 0, 0, 0];
    n.extend_from_slice(&index.to_be_bytes());
    n
}

pub fn seal_chunk(key: Vec<u8>, part: ChunkPart, index: u32, last: bool, plain: Vec<u8>) -> Res<Vec<u8>> {
    crypto::check_key(&key)?;
    let nonce = chunk_nonce(part, index, last);
    let mut aad = b"tasks_core chunk".to_vec();
    aad.extend_from_slice(&nonce);
    let mut tag = [0u8; 16];
    let mut ct = openssl::symm::encrypt_aead(openssl::symm::Cipher::aes_256_gcm(), &key, Some(&nonce), &aad, &plain, &mut tag)?;
    ct.extend_from_slice(&tag);
    Ok(ct)
}

pub fn open_chunk(key: Vec<u8>, part: ChunkPart, index: u32, last: bool, sealed: Vec<u8>) -> Res<Vec<u8>> {
    crypto::check_key(&key)?;
    if sealed.len() < 16 {
        return Err(CoreError::Corrupt("chunk too short".into()));
    }
    let nonce = chunk_nonce(part, index, last);
    let mut aad = b"tasks_core chunk".to_vec();
    aad.extend_from_slice(&nonce);
    let (ct, tag) = sealed.split_at(sealed.len() - 16);
    openssl::symm::decrypt_aead(openssl::symm::Cipher::aes_256_gcm(), &key, Some(&nonce), &aad, ct, tag)
        .map_err(|_| CoreError::Corrupt("chunk does not open".into()))
}

// ---- tokens and account keys ----

pub fn token_hash(token: String) -> Res<Vec<u8>> {
    if token.is_empty() || token.chars().any(|c| c.is_whitespace() || c.is_control()) {
        return Err(CoreError::BadPairing);
    }
    Ok(crypto::sha256(token.as_bytes()))
}

/// The account's Ed25519 seed from its 16 bytes of entropy (base64).
pub fn account_seed(entropy_b64: &str) -> Res<Vec<u8>> {
    let e = crypto::unb64(entropy_b64).ok_or(CoreError::InvalidInput)?;
    if e.len() < 16 {
        return Err(CoreError::InvalidInput);
    }
    Ok(crypto::hkdf(b"tasks_core account", &e, b"account signing key", 32))
}

pub fn account_public_key_from_entropy(entropy_b64: String) -> Res<Vec<u8>> {
    crypto::ed25519_public(&account_seed(&entropy_b64)?)
}

pub fn sign_account_nonce_with_entropy(entropy_b64: String, nonce: Vec<u8>) -> Res<Vec<u8>> {
    crypto::ed25519_sign(&account_seed(&entropy_b64)?, &nonce)
}

// ---- not written yet: recovery phrases, passwords, passes, links, joins (core-spec 3.6, 3.9, 3.10) ----

pub fn account_public_key_from_phrase(phrase: String) -> Res<Vec<u8>> {
    crate::account::account_public_key_from_phrase(phrase)
}
pub fn sign_account_nonce_with_phrase(phrase: String, nonce: Vec<u8>) -> Res<Vec<u8>> {
    crate::account::sign_account_nonce_with_phrase(phrase, nonce)
}
pub fn sign_account_proof_with_phrase(phrase: String, nonce: Vec<u8>, body: Vec<u8>) -> Res<Vec<u8>> {
    crate::account::sign_account_proof_with_phrase(phrase, nonce, body)
}
pub fn phrase_locator(phrase: String) -> Res<String> {
    crate::account::phrase_locator(phrase)
}
pub fn password_locator(vault_id: String) -> Res<String> {
    crate::account::password_locator(vault_id)
}
pub fn open_password_entropy(vault_id: String, password: String, blob: Vec<u8>) -> Res<String> {
    crate::account::open_password_entropy(vault_id, password, blob)
}
pub fn open_password_entropy_at(locator: String, password: String, blob: Vec<u8>) -> Res<String> {
    crate::account::open_password_entropy_at(locator, password, blob)
}
pub fn open_recovery_vault_host(dir: String, phrase: String, blob: Vec<u8>) -> Res<Arc<TasksCore>> {
    crate::recovery::open_recovery_vault_host(dir, phrase, blob)
}
pub fn pass_blind(public_key_der: Vec<u8>, purpose: PassPurpose) -> Res<BlindRequest> {
    crate::account::pass_blind(public_key_der, purpose)
}
pub fn pass_finish(public_key_der: Vec<u8>, secret: Vec<u8>, blind_sig: Vec<u8>) -> Res<String> {
    crate::account::pass_finish(public_key_der, secret, blind_sig)
}
pub fn parse_any_link(text: String) -> Res<ParsedLink> {
    let l = invite::parse_link(&text)?;
    Ok(if l.k == "vault" { ParsedLink::Pair { mailbox_id: l.m } } else { ParsedLink::Invite { mailbox_id: l.m, list_id: l.l } })
}

pub fn resume_invite_joins(files_dir: String) -> Res<Vec<Arc<InviteJoin>>> {
    let files = Path::new(&files_dir);
    store::note_files_dir(files);
    let mut out = Vec::new();
    if let Ok(rd) = std::fs::read_dir(invite::joins_dir(files)) {
        for e in rd.flatten() {
            if let Ok(Some(j)) = invite::load_join(files, &e.path()) {
                out.push(Arc::new(InviteJoin(j)));
            }
        }
    }
    Ok(out)
}

pub fn resume_joining(files_dir: String) -> Res<Option<Arc<JoiningList>>> {
    store::note_files_dir(Path::new(&files_dir));
    Ok(crate::joining::resume(Path::new(&files_dir))?.map(|j| Arc::new(JoiningList(j))))
}

/// Starts (or resumes, for the same link) joining a list by its invite link.
pub fn invitejoin_start(files_dir: String, link: String, name: String) -> Res<Arc<InviteJoin>> {
    let l = invite::parse_link(&link)?;
    if l.k != "list" {
        return Err(CoreError::BadInvite);
    }
    let name = name.trim().to_string();
    if name.is_empty() || name.chars().count() > 80 {
        return Err(CoreError::BadName);
    }
    let files = Path::new(&files_dir);
    store::note_files_dir(files);
    store::key()?;
    let dir = invite::joins_dir(files).join(&l.m);
    if let Some(j) = invite::load_join(files, &dir)? {
        return Ok(Arc::new(InviteJoin(j)));
    }
    let st = invite::JoinState::new(l, name);
    let j = invite::InviteJoinImpl { files_dir: files.to_path_buf(), dir, state: std::sync::Mutex::new(Some(st.clone())) };
    j.save(&st)?;
    Ok(Arc::new(InviteJoin(j)))
}

pub fn joininglist_start(files_dir: String) -> Res<Arc<JoiningList>> {
    store::note_files_dir(Path::new(&files_dir));
    Ok(Arc::new(JoiningList(crate::joining::start(Path::new(&files_dir))?)))
}
