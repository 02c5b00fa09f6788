// Recovery of the account's vault and lists (core-spec 3.8/3.9): the 12-word phrase made by
// vault_create_recovery (its entropy also gives the account key), the phrase bundle on the relay that
// lets a new phone act as the vault's recovery device, per-group recovery devices derived from the
// phrase, and the password bundle that holds the phrase.
use serde::{Deserialize, Serialize};
use std::collections::BTreeMap;
use std::path::Path;
use std::sync::Arc;

use crate::account;
use crate::core::TasksCore;
use crate::crypto;
use crate::error::{CoreError, Res};
use crate::gen_types::*;
use crate::model::{Device, Member, Op, State};

#[derive(Clone, Debug, Default, Serialize, Deserialize)]
struct Recovery {
    generation: u32,
    entropy: String,
    vault_id: String,
    created_by: String,
    confirmed: Vec<String>,
}

#[derive(Clone, Debug, Default, Serialize, Deserialize)]
struct Password {
    locator: String,
    bytes: String,
    tag: String,
    /// The bundle key (hex): the locator stays with the vault id, so a new phrase is sealed under it again.
    #[serde(default)]
    key: String,
}

/// What the phrase bundle holds: enough to sync the vault group as its recovery device.
#[derive(Clone, Debug, Serialize, Deserialize)]
struct Bundle {
    vault_id: String,
    member_id: String,
    relay_url: Option<String>,
    group_id: Option<String>,
    epochs: BTreeMap<u64, String>,
    #[serde(default)]
    spare_keys: BTreeMap<u64, Vec<String>>,
    /// The group's ledger when the bundle was made, so the recovery device can check the frames.
    #[serde(default)]
    members: Vec<Member>,
    #[serde(default)]
    devices: Vec<Device>,
}

fn rec<T: serde::de::DeserializeOwned>(s: &State, k: &str) -> Option<T> {
    s.records.get(k).and_then(|v| serde_json::from_value(v.clone()).ok())
}

fn put<T: Serialize>(s: &mut State, k: &str, v: &T) {
    let op = Op::Record { key: k.to_string(), value: serde_json::to_value(v).expect("record json") };
    s.apply(&op);
    s.outbox.push(op);
}

fn recovery(s: &State) -> Option<Recovery> {
    rec(s, "recovery")
}

fn entropy(s: &State) -> Res<Vec<u8>> {
    recovery(s).and_then(|r| crypto::unhex(&r.entropy)).ok_or(CoreError::NotFound)
}

/// A recovery identity of one group, derived from the phrase's entropy.
fn seed_for(entropy: &[u8], group: &str) -> RecoverySeed {
    let k = |l: &str, n| crypto::hkdf(b"tasks_core recovery", entropy, format!("{l}:{group}").as_bytes(), n);
    RecoverySeed {
        device_id: crypto::hex(&k("device id", 16)),
        signing_seed: k("signing", 32),
        wrapping_secret: k("wrapping", 32),
        token: crypto::b64url(&k("token", 32)),
    }
}

fn bundle_key(entropy: &[u8]) -> Vec<u8> {
    crypto::hkdf(b"tasks_core recovery", entropy, b"phrase bundle", 32)
}

fn tag_of(bytes: &[u8]) -> String {
    crypto::hex(&crypto::sha256(bytes)[..8])
}

fn phrase_upload(s: &State) -> Res<Upload> {
    let r = recovery(s).ok_or(CoreError::NotFound)?;
    let e = crypto::unhex(&r.entropy).ok_or(CoreError::NotFound)?;
    let phrase = account::entropy_to_phrase(&e);
    let b = Bundle {
        vault_id: r.vault_id.clone(),
        member_id: s.member_id.clone(),
        relay_url: s.relay_url.clone(),
        group_id: s.group_id.clone(),
        epochs: s.epochs.clone(),
        spare_keys: s.spare_keys.clone(),
        members: s.members.clone(),
        devices: s.devices.clone(),
    };
    let plain = serde_json::to_vec(&b).expect("bundle json");
    let mut bytes = b"TPB1".to_vec();
    // Deterministic per content (nonce from the content), so the tag tells when to upload again.
    let key = bundle_key(&e);
    let nonce = crypto::hmac(&key, &plain)[..12].to_vec();
    let mut tag = [0u8; 16];
    let ct = openssl::symm::encrypt_aead(openssl::symm::Cipher::aes_256_gcm(), &key, Some(&nonce), b"TPB1", &plain, &mut tag)?;
    bytes.extend(nonce);
    bytes.extend(ct);
    bytes.extend(tag);
    Ok(Upload { locator: account::phrase_locator(phrase)?, tag: tag_of(&bytes), bytes })
}

fn open_bundle(entropy: &[u8], blob: &[u8]) -> Res<Bundle> {
    if blob.len() < 4 + 28 || &blob[..4] != b"TPB1" {
        return Err(CoreError::RecoveryUnlock);
    }
    let plain = crypto::open(&bundle_key(entropy), b"TPB1", &blob[4..]).ok_or(CoreError::RecoveryUnlock)?;
    serde_json::from_slice(&plain).map_err(|_| CoreError::RecoveryUnlock)
}

fn uploads(s: &State) -> Res<RecoveryUploads> {
    let phrase = phrase_upload(s)?;
    let password = rec::<Password>(s, "password").map(|p| Upload { locator: p.locator, bytes: crypto::unhex(&p.bytes).unwrap_or_default(), tag: p.tag });
    Ok(RecoveryUploads { phrase, password, bundle_epoch: s.epochs.keys().max().copied().unwrap_or(0) })
}

/// The store of a group's recovery device, made from its seed and the group's settings.
#[allow(clippy::too_many_arguments)]
fn recovery_state(vault: bool, list_id: &str, member_id: &str, seed: &RecoverySeed, relay_url: Option<String>, group_id: Option<String>, epochs: BTreeMap<u64, String>, spare_keys: BTreeMap<u64, Vec<String>>, ledger: (&[Member], &[Device])) -> Res<State> {
    let mut s = State { vault, list_id: list_id.to_string(), ..Default::default() };
    s.members = ledger.0.to_vec();
    // Its devices start active, as the log first saw them: replaying it from the start takes off each one that
    // left, so what a device sent before it left still reads.
    s.devices = ledger.1.iter().filter(|d| d.id != seed.device_id).map(|d| Device { active: true, ..d.clone() }).collect();
    s.device_id = seed.device_id.clone();
    s.device_seed = crypto::hex(&seed.signing_seed);
    s.wrap_seed = crypto::hex(&seed.wrapping_secret);
    s.member_id = member_id.to_string();
    if !s.members.iter().any(|m| m.id == member_id) {
        s.members.push(Member { id: member_id.to_string(), name: None, role: Role::Owner, active: true });
    }
    s.devices.push(Device {
        id: seed.device_id.clone(),
        member_id: member_id.to_string(),
        key: crypto::hex(&crypto::ed25519_public(&seed.signing_seed)?),
        active: true,
        recovery: true,
        wrap: crypto::hex(&crypto::x25519_public(&seed.wrapping_secret)?),
    });
    s.relay_url = relay_url;
    s.group_id = group_id;
    s.token = Some(seed.token.clone());
    s.epochs = epochs;
    s.spare_keys = spare_keys;
    Ok(s)
}

/// open_recovery_vault_host: the phrase opens the bundle; the store in `dir` is the vault's recovery device.
pub fn open_recovery_vault_host(dir: String, phrase: String, blob: Vec<u8>) -> Res<Arc<TasksCore>> {
    let e = account::phrase_to_entropy(&phrase)?;
    let b = open_bundle(&e, &blob)?;
    let seed = seed_for(&e, &b.vault_id);
    let state = recovery_state(true, &b.vault_id, &b.member_id, &seed, b.relay_url, b.group_id, b.epochs, b.spare_keys, (&b.members, &b.devices))?;
    let core = TasksCore::open_dir(Path::new(&dir), Some(state))?;
    if core.read(|s| Ok(s.device_id != seed.device_id))? {
        return Err(CoreError::Corrupt("another recovery host is in this directory".into()));
    }
    Ok(core)
}

impl TasksCore {
    /// A new phrase (and so a new account key) for the account; the old phrase bundle is retired.
    pub fn vault_create_recovery(&self) -> Res<RecoveryUploads> {
        self.vault_only()?;
        if self.vault_unpair_in_progress()? {
            return Err(CoreError::VaultUnpairUnfinished);
        }
        self.write(|s| {
            let old = recovery(s);
            if let Some(o) = &old {
                if let Ok(u) = phrase_upload(s) {
                    let mut retired: Vec<String> = rec(s, "retired_locators").unwrap_or_default();
                    retired.push(u.locator);
                    s.records.insert("retired_locators".into(), serde_json::to_value(retired).unwrap());
                }
                let _ = o;
            }
            let r = Recovery {
                generation: old.map(|o| o.generation + 1).unwrap_or(1),
                entropy: crypto::hex(&crypto::random(16)),
                vault_id: s.list_id.clone(),
                created_by: s.device_id.clone(),
                confirmed: vec![],
            };
            put(s, "recovery", &r);
            // The password still works with the new phrase; a record without its key goes.
            if let Some(p) = rec::<Password>(s, "password") {
                let phrase = account::entropy_to_phrase(&crypto::unhex(&r.entropy).unwrap_or_default());
                match crypto::unhex(&p.key).filter(|k| k.len() == 32) {
                    Some(key) => {
                        let bytes = account::seal_password_bundle_with_key(&p.locator, &key, &phrase)?;
                        put(s, "password", &Password { tag: tag_of(&bytes), bytes: crypto::hex(&bytes), ..p });
                    }
                    None => put(s, "password", &serde_json::Value::Null),
                }
            }
            uploads(s)
        })
    }

    pub fn vault_recovery(&self) -> Res<Option<RecoveryView>> {
        self.vault_only()?;
        self.read(|s| {
            Ok(recovery(s).map(|r| RecoveryView {
                generation: r.generation,
                words: account::entropy_to_phrase(&crypto::unhex(&r.entropy).unwrap_or_default()).split(' ').map(String::from).collect(),
                vault_id: r.vault_id.clone(),
                has_password: s.records.contains_key("password"),
                created_by_me: r.created_by == s.device_id,
                confirmed_here: r.confirmed.contains(&s.device_id),
            }))
        })
    }

    /// Marks the phrase of `generation` as written down on this device.
    pub fn vault_confirm_recovery(&self, generation: u32, vault_id: String) -> Res<()> {
        self.vault_only()?;
        self.write(|s| {
            let mut r = recovery(s).ok_or(CoreError::NotFound)?;
            if r.generation != generation && r.vault_id != vault_id {
                return Err(CoreError::NotAllowed);
            }
            if !r.confirmed.contains(&s.device_id) {
                r.confirmed.push(s.device_id.clone());
                put(s, "recovery", &r);
            }
            Ok(())
        })
    }

    pub fn vault_recovery_uploads(&self) -> Res<RecoveryUploads> {
        self.vault_only()?;
        self.read(uploads)
    }

    /// Due on the device that started an unpair, once that unpair is done by whichever device, until the phrase
    /// changes; the other devices take the phrase it makes.
    pub fn vault_recovery_rotation_due(&self) -> Res<bool> {
        self.vault_only()?;
        self.read(|s| {
            Ok(s.records.iter().filter_map(|(k, g)| Some((k.strip_prefix("unpair_here:")?, g.as_u64()?))).any(|(id, g)| {
                rec::<UnpairProgress>(s, &format!("unpair:{id}")).map_or(false, |u| u.unpaired) && g == generation(s) as u64
            }))
        })
    }

    pub fn vault_recovery_seed(&self) -> Res<Option<RecoverySeed>> {
        self.vault_only()?;
        self.read(|s| Ok(entropy(s).ok().map(|e| seed_for(&e, &s.list_id))))
    }

    pub fn vault_list_recovery_seed(&self, list_id: String) -> Res<Option<RecoverySeed>> {
        self.vault_only()?;
        self.read(|s| Ok(entropy(s).ok().map(|e| seed_for(&e, &list_id))))
    }

    /// What to upload again (tag changed) and which uploaded blobs are no longer current.
    pub fn vault_recovery_stale(&self) -> Res<RecoveryStale> {
        self.vault_only()?;
        self.read(|s| {
            let uploaded: Vec<UploadedBlob> = rec(s, "uploaded_blobs").unwrap_or_default();
            let Ok(u) = uploads(s) else { return Ok(RecoveryStale { reupload: vec![], delete: vec![] }) };
            let current: Vec<Upload> = std::iter::once(u.phrase).chain(u.password).collect();
            Ok(RecoveryStale {
                reupload: current.iter().filter(|c| !uploaded.iter().any(|b| b.locator == c.locator && b.tag == c.tag)).cloned().collect(),
                delete: uploaded.into_iter().filter(|b| !current.iter().any(|c| c.locator == b.locator)).collect(),
            })
        })
    }

    pub fn vault_stale_deleted(&self, blobs: Vec<UploadedBlob>) -> Res<()> {
        self.vault_only()?;
        self.write(|s| {
            let mut uploaded: Vec<UploadedBlob> = rec(s, "uploaded_blobs").unwrap_or_default();
            uploaded.retain(|b| !blobs.iter().any(|x| x.locator == b.locator && x.tag == b.tag));
            put(s, "uploaded_blobs", &uploaded);
            Ok(())
        })
    }

    pub fn vault_retired_locators(&self) -> Res<Vec<String>> {
        self.vault_only()?;
        self.read(|s| Ok(rec(s, "retired_locators").unwrap_or_default()))
    }

    pub fn vault_retired_deleted(&self, locators: Vec<String>) -> Res<()> {
        self.vault_only()?;
        self.write(|s| {
            let mut retired: Vec<String> = rec(s, "retired_locators").unwrap_or_default();
            retired.retain(|l| !locators.contains(l));
            s.records.insert("retired_locators".into(), serde_json::to_value(retired).unwrap());
            Ok(())
        })
    }

    pub fn vault_set_password(&self, password: String) -> Res<Upload> {
        self.vault_only()?;
        if password.is_empty() {
            return Err(CoreError::InvalidInput);
        }
        self.write(|s| {
            let r = recovery(s).ok_or(CoreError::NotReady)?;
            let locator = account::password_locator(r.vault_id.clone())?;
            let phrase = account::entropy_to_phrase(&crypto::unhex(&r.entropy).unwrap_or_default());
            let key = account::password_key(&locator, &password)?;
            let bytes = account::seal_password_bundle_with_key(&locator, &key, &phrase)?;
            let p = Password { locator: locator.clone(), tag: tag_of(&bytes), bytes: crypto::hex(&bytes), key: crypto::hex(&key) };
            put(s, "password", &p);
            Ok(Upload { locator, tag: p.tag, bytes })
        })
    }

    pub fn vault_remove_password(&self) -> Res<String> {
        self.vault_only()?;
        self.write(|s| {
            let p: Password = rec(s, "password").ok_or(CoreError::NotFound)?;
            put(s, "password", &serde_json::Value::Null);
            Ok(p.locator)
        })
    }

    pub fn vault_account_public_key(&self) -> Res<Vec<u8>> {
        self.vault_only()?;
        self.read(|s| crate::api::account_public_key_from_entropy(crypto::b64url(&entropy(s)?)))
    }

    pub fn vault_sign_account_nonce(&self, nonce: Vec<u8>) -> Res<Vec<u8>> {
        self.vault_only()?;
        self.read(|s| crate::api::sign_account_nonce_with_entropy(crypto::b64url(&entropy(s)?), nonce))
    }

    /// A relay token for this device's join of the vault during recovery (kept until used).
    pub fn vault_recovery_join_token(&self) -> Res<String> {
        self.vault_only()?;
        self.write(|s| {
            if let Some(t) = rec::<String>(s, "recovery_join_token") {
                return Ok(t);
            }
            let t = crypto::b64url(&crypto::random(32));
            s.records.insert("recovery_join_token".into(), serde_json::Value::String(t.clone()));
            Ok(t)
        })
    }

    /// Adds the recovery device of `identity_seed` to this group, under this device's member.
    pub fn add_recovery_device(&self, identity_seed: RecoverySeed) -> Res<RecoveryRegistration> {
        let seed = identity_seed;
        self.write(|s| {
            let retired: Vec<String> = rec(s, "retired_recovery").unwrap_or_default();
            if retired.contains(&seed.device_id) {
                return Err(CoreError::RecoveryRetired);
            }
            let key = crypto::hex(&crypto::ed25519_public(&seed.signing_seed)?);
            let wrap = crypto::hex(&crypto::x25519_public(&seed.wrapping_secret)?);
            match s.devices.iter_mut().find(|d| d.id == seed.device_id) {
                Some(d) => {
                    d.active = true;
                    d.recovery = true;
                }
                None => s.devices.push(Device { id: seed.device_id.clone(), member_id: s.member_id.clone(), key: key.clone(), active: true, recovery: true, wrap }),
            }
            s.emit_device(&seed.device_id);
            Ok(RecoveryRegistration {
                device_id: seed.device_id.clone(),
                device_key: crypto::unhex(&key).unwrap_or_default(),
                token_hash: crypto::sha256(seed.token.as_bytes()),
                relay_member: s.member_id.clone(),
            })
        })
    }

    /// Retires every recovery device of this member but `keep` (other members' are theirs to keep);
    /// returns them for revoking on the relay.
    pub fn retire_recovery_devices(&self, keep: Option<String>) -> Res<Vec<String>> {
        self.write(|s| {
            let ids: Vec<String> = s.devices.iter().filter(|d| d.recovery && d.active && d.member_id == s.member_id && Some(&d.id) != keep.as_ref()).map(|d| d.id.clone()).collect();
            let mut retired: Vec<String> = rec(s, "retired_recovery").unwrap_or_default();
            for id in &ids {
                s.devices.iter_mut().find(|d| d.id == *id).unwrap().active = false;
                s.emit_device(id);
                if !retired.contains(id) {
                    retired.push(id.clone());
                }
            }
            s.records.insert("retired_recovery".into(), serde_json::to_value(retired).unwrap());
            Ok(ids)
        })
    }

    /// Opens (or makes) the list's recovery device in `dir`, from the seed the phrase gives and the
    /// list's settings recorded in the vault.
    pub fn vault_open_recovery_list_host(&self, dir: String, list_id: String) -> Res<Arc<TasksCore>> {
        self.vault_only()?;
        let state = self.read(|s| {
            let e = entropy(s)?;
            let l: crate::vault::RecordedList = rec(s, &format!("list:{list_id}")).ok_or(CoreError::NotFound)?;
            let epochs = l.epochs.iter().filter_map(|(k, v)| Some((k.parse().ok()?, v.clone()))).collect();
            let spares = l.spare_keys.iter().filter_map(|(k, v)| Some((k.parse().ok()?, v.clone()))).collect();
            recovery_state(false, &list_id, &l.member_id, &seed_for(&e, &list_id), l.relay_url.clone(), l.group_id.clone(), epochs, spares, (&l.members, &l.devices))
        })?;
        TasksCore::open_dir(Path::new(&dir), Some(state))
    }
}

/// The generation of the account's phrase, 0 before one.
pub fn generation(s: &State) -> u32 {
    recovery(s).map_or(0, |r| r.generation)
}

/// The account's Ed25519 seed, from the shared recovery record.
pub fn account_seed_of(s: &State) -> Option<Vec<u8>> {
    crate::api::account_seed(&crypto::b64url(&entropy(s).ok()?)).ok()
}

pub fn account_key(s: &State) -> Option<Vec<u8>> {
    crypto::ed25519_public(&account_seed_of(s)?).ok()
}
