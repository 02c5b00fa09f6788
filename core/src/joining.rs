// Joining a group as another device of the same member (core-spec 3.6, "JoiningList" and the admitting
// side): the request "tj1."/"tvj1." + b64url(32-char hex device id || Ed25519 public key), answered by
// admit_device with "tjp1." + b64url(JSON admission). Admissions travel only inside the vault group
// (sealed there) and the stores (sealed at rest); each names the device it admits.
use serde::{Deserialize, Serialize};
use std::path::{Path, PathBuf};
use std::sync::{Arc, Mutex};

use crate::core::TasksCore;
use crate::crypto;
use crate::error::{CoreError, Res};
use crate::invite::Payload;
use crate::model::{Device, State};
use crate::store;
use crate::sync::all_ops;

#[derive(Clone, Debug, Serialize, Deserialize)]
pub struct Identity {
    pub device_id: String,
    pub device_seed: String,
    pub wrap_seed: String,
}

impl Identity {
    pub fn new() -> Identity {
        Identity { device_id: crypto::new_id(), device_seed: crypto::hex(&crypto::random(32)), wrap_seed: crypto::hex(&crypto::x25519_new()) }
    }

    pub fn request(&self, prefix: &str) -> Res<String> {
        let mut body = self.device_id.as_bytes().to_vec();
        body.extend(crypto::ed25519_public(&crypto::unhex(&self.device_seed).unwrap_or_default())?);
        Ok(format!("{prefix}{}", crypto::b64url(&body)))
    }
}

/// (device id, Ed25519 public key) of a join request.
pub fn parse_request(request: &str) -> Res<(String, Vec<u8>)> {
    let body = request.strip_prefix("tj1.").or_else(|| request.strip_prefix("tvj1.")).ok_or(CoreError::BadPairing)?;
    let b = crypto::unb64(body).ok_or(CoreError::BadPairing)?;
    if b.len() != 64 {
        return Err(CoreError::BadPairing);
    }
    let id = String::from_utf8(b[..32].to_vec()).map_err(|_| CoreError::BadPairing)?;
    if !id.bytes().all(|c| c.is_ascii_digit() || (b'a'..=b'f').contains(&c)) {
        return Err(CoreError::BadPairing);
    }
    Ok((id, b[32..].to_vec()))
}

#[derive(Clone, Debug, Serialize, Deserialize)]
struct Admission {
    device_id: String,
    token: Option<String>,
    payload: Payload,
}

fn parse_admission(payload: &str) -> Res<Admission> {
    let body = payload.trim().strip_prefix("tjp1.").ok_or(CoreError::BadInvite)?;
    serde_json::from_slice(&crypto::unb64(body).ok_or(CoreError::BadInvite)?).map_err(|_| CoreError::BadInvite)
}

/// The store an admitted device starts from: the group's state with this device's own identity; its
/// device record (with its wrapping key) goes out with the first push.
fn joined_state(id: &Identity, a: &Admission) -> Res<State> {
    if a.device_id != id.device_id {
        return Err(CoreError::WrongList);
    }
    let p = &a.payload;
    let mut s = State { vault: p.vault, list_id: p.list_id.clone(), ..Default::default() };
    for op in &p.ops {
        s.apply(op);
    }
    let d = s.devices.iter_mut().find(|d| d.id == id.device_id).ok_or(CoreError::NotReady)?;
    d.wrap = crypto::hex(&crypto::x25519_public(&crypto::unhex(&id.wrap_seed).unwrap_or_default())?);
    s.member_id = d.member_id.clone();
    s.device_id = id.device_id.clone();
    s.device_seed = id.device_seed.clone();
    s.wrap_seed = id.wrap_seed.clone();
    s.relay_url = p.relay_url.clone();
    s.group_id = p.group_id.clone();
    s.token = a.token.clone();
    s.cursor = p.cursor;
    s.log_high_water = p.cursor;
    s.epochs = p.epochs.clone();
    s.records = p.records.clone();
    let me = s.device_id.clone();
    s.emit_device(&me);
    Ok(s)
}

fn identity_of(s: &State) -> Identity {
    Identity { device_id: s.device_id.clone(), device_seed: s.device_seed.clone(), wrap_seed: s.wrap_seed.clone() }
}

impl TasksCore {
    pub fn join_request(&self) -> Res<String> {
        self.read(|s| identity_of(s).request(if s.vault { "tvj1." } else { "tj1." }))
    }

    pub fn vault_join_request(&self) -> Res<String> {
        self.vault_only()?;
        self.read(|s| identity_of(s).request("tvj1."))
    }

    pub fn join_request_device(&self, request: String) -> Res<String> {
        Ok(parse_request(&request)?.0)
    }

    /// Adds the requesting device to the group under this device's member and returns its admission.
    pub fn admit_device(&self, request: String, token: Option<String>) -> Res<String> {
        let (id, key) = parse_request(&request)?;
        self.write(|s| {
            if s.relay_url.is_none() {
                return Err(CoreError::NotConfigured);
            }
            match s.me() {
                Some(m) if m.active && !s.removed_mark => {}
                _ => return Err(CoreError::NotAllowed),
            }
            if let Some(d) = s.devices.iter().find(|d| d.id == id) {
                if d.key != crypto::hex(&key) || d.member_id != s.member_id {
                    return Err(CoreError::BadPairing);
                }
            } else {
                s.devices.push(Device { id: id.clone(), member_id: s.member_id.clone(), key: crypto::hex(&key), active: true, recovery: false, wrap: String::new() });
            }
            s.devices.iter_mut().find(|d| d.id == id).unwrap().active = true;
            s.emit_device(&id);
            let a = Admission {
                device_id: id,
                token: token.filter(|t| !t.is_empty()),
                payload: Payload {
                    vault: s.vault,
                    list_id: s.list_id.clone(),
                    relay_url: s.relay_url.clone(),
                    group_id: s.group_id.clone(),
                    cursor: s.cursor,
                    epochs: s.epochs.clone(),
                    ops: all_ops(s),
                    records: if s.vault {
                        crate::sync::shared_records(s)
                    } else {
                        Default::default()
                    },
                    signup_code: None,
                },
            };
            Ok(format!("tjp1.{}", crypto::b64url(&serde_json::to_vec(&a).expect("admission json"))))
        })
    }

    /// Becomes the admitted device: this store is replaced by the group's state under its own identity.
    pub fn join(&self, payload: String) -> Res<()> {
        let a = parse_admission(&payload)?;
        self.write(|s| {
            if a.payload.vault != s.vault {
                return Err(CoreError::WrongKind);
            }
            *s = joined_state(&identity_of(s), &a)?;
            Ok(())
        })
    }

    pub fn join_vault(&self, payload: String) -> Res<()> {
        self.vault_only()?;
        self.join(payload)
    }
}

/// A pending join of a list through the vault, persisted under filesDir/lists/.joining/current (two
/// levels down, so it never looks like a list's snapshot).
pub struct JoiningImpl {
    files_dir: PathBuf,
    state: Mutex<Option<Identity>>,
}

fn joining_dir(files_dir: &Path) -> PathBuf {
    files_dir.join("lists").join(".joining").join("current")
}

pub fn resume(files_dir: &Path) -> Res<Option<JoiningImpl>> {
    let Some(b) = store::load(&joining_dir(files_dir))? else { return Ok(None) };
    let id: Identity = serde_json::from_slice(&b).map_err(|e| CoreError::Corrupt(format!("saved state is unreadable: {e}")))?;
    Ok(Some(JoiningImpl { files_dir: files_dir.to_path_buf(), state: Mutex::new(Some(id)) }))
}

pub fn start(files_dir: &Path) -> Res<JoiningImpl> {
    store::key()?;
    if let Some(j) = resume(files_dir)? {
        return Ok(j);
    }
    let id = Identity::new();
    store::save(&joining_dir(files_dir), &serde_json::to_vec(&id).expect("identity json"))?;
    Ok(JoiningImpl { files_dir: files_dir.to_path_buf(), state: Mutex::new(Some(id)) })
}

impl JoiningImpl {
    fn identity(&self) -> Res<Identity> {
        self.state.lock().unwrap().clone().ok_or(CoreError::NotFound)
    }

    pub fn cancel(&self) -> Res<()> {
        *self.state.lock().unwrap() = None;
        match std::fs::remove_dir_all(joining_dir(&self.files_dir)) {
            Err(e) if e.kind() != std::io::ErrorKind::NotFound => Err(e.into()),
            _ => Ok(()),
        }
    }

    pub fn join_request(&self) -> Res<String> {
        self.identity()?.request("tj1.")
    }

    pub fn join(&self, payload: String, cut_off: Option<String>) -> Res<Arc<TasksCore>> {
        let a = parse_admission(&payload)?;
        if a.payload.vault {
            return Err(CoreError::WrongKind);
        }
        let state = joined_state(&self.identity()?, &a)?;
        let dir = self.files_dir.join("lists").join(&a.payload.list_id);
        // Only a local copy that was cut off (its device no longer in the group) is replaced.
        let core = TasksCore::open_replacing(&dir, state, |s| cut_off.as_deref() == Some(s.device_id.as_str()))?;
        self.cancel()?;
        Ok(core)
    }
}
