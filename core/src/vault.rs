// The vault's records (core-spec 3.8/3.9): start-view preference, sign-up code, account record, the
// lists held with their epoch keys and each own device's id in them, device names, join requests
// between own devices, deletion picks, uploaded recovery blobs. Records shared by the user's devices
// travel as Op::Record; passes and the recovering flag stay on this device.
use serde::de::DeserializeOwned;
use serde::{Deserialize, Serialize};
use std::collections::BTreeMap;
use std::sync::Arc;

use crate::core::TasksCore;
use crate::crypto;
use crate::error::{CoreError, Res};
use crate::enums::GroupStart;
use crate::gen_types::*;
use crate::model::{Op, State};

fn rec<T: DeserializeOwned + Default>(s: &State, k: &str) -> T {
    s.records.get(k).and_then(|v| serde_json::from_value(v.clone()).ok()).unwrap_or_default()
}

fn put_local<T: Serialize>(s: &mut State, k: &str, v: &T) {
    s.records.insert(k.to_string(), serde_json::to_value(v).expect("record json"));
}

/// Sets a shared record and queues it for the other devices (a null value removes it).
fn put<T: Serialize>(s: &mut State, k: &str, v: &T) {
    let value = serde_json::to_value(v).expect("record json");
    let op = Op::Record { key: k.to_string(), value };
    s.apply(&op);
    s.outbox.push(op);
}

fn with_prefix<T: DeserializeOwned>(s: &State, prefix: &str) -> Vec<(String, T)> {
    s.records
        .range(prefix.to_string()..)
        .take_while(|(k, _)| k.starts_with(prefix))
        .filter_map(|(k, v)| Some((k[prefix.len()..].to_string(), serde_json::from_value(v.clone()).ok()?)))
        .collect()
}

#[derive(Clone, Debug, Default, Serialize, Deserialize)]
#[serde(default)]
pub struct RecordedList {
    pub list_id: String,
    pub name: String,
    /// epoch -> key (hex)
    pub epochs: BTreeMap<String, String>,
    /// epoch -> the other keys made for it at the same time (hex)
    pub spare_keys: BTreeMap<String, Vec<String>>,
    pub removed: bool,
    /// The list's group, for its recovery device.
    pub relay_url: Option<String>,
    pub group_id: Option<String>,
    /// The account's member in the list.
    pub member_id: String,
    /// The list's ledger when last recorded, for its recovery device.
    pub members: Vec<crate::model::Member>,
    pub devices: Vec<crate::model::Device>,
}

fn list_devices(s: &State, vault_device_id: &str) -> BTreeMap<String, String> {
    with_prefix::<String>(s, "listdev:")
        .into_iter()
        .filter_map(|(k, v)| {
            let (list, dev) = k.split_once(':')?;
            (dev == vault_device_id).then(|| (list.to_string(), v))
        })
        .collect()
}

impl TasksCore {
    fn vault_read<T>(&self, f: impl FnOnce(&State) -> Res<T>) -> Res<T> {
        self.vault_only()?;
        self.read(f)
    }

    fn vault_write<T>(&self, f: impl FnOnce(&mut State) -> Res<T>) -> Res<T> {
        self.vault_only()?;
        self.write(f)
    }

    pub fn vault_open_on(&self) -> Res<Option<String>> {
        self.vault_read(|s| Ok(rec(s, "open_on")))
    }

    pub fn vault_set_open_on(&self, value: Option<String>) -> Res<()> {
        self.vault_write(|s| Ok(put(s, "open_on", &value)))
    }

    pub fn vault_signup_code(&self) -> Res<Option<String>> {
        self.vault_read(|s| Ok(rec(s, "signup_code")))
    }

    pub fn vault_set_signup_code(&self, code: Option<String>) -> Res<()> {
        self.vault_write(|s| Ok(put(s, "signup_code", &code.filter(|c| !c.is_empty()))))
    }

    /// The account record; NotFound before one is set.
    pub fn vault_account(&self) -> Res<AccountRecord> {
        self.vault_read(|s| rec::<Option<AccountRecord>>(s, "account").ok_or(CoreError::NotFound))
    }

    pub fn vault_set_account(&self, account: AccountRecord) -> Res<()> {
        self.vault_write(|s| Ok(put(s, "account", &Some(account))))
    }

    pub fn vault_take_pass(&self) -> Res<Option<String>> {
        self.vault_write(|s| {
            let mut p: Vec<String> = rec(s, "passes");
            let first = if p.is_empty() { None } else { Some(p.remove(0)) };
            put_local(s, "passes", &p);
            Ok(first)
        })
    }

    pub fn vault_add_passes(&self, passes: Vec<String>) -> Res<()> {
        self.vault_write(|s| {
            let mut p: Vec<String> = rec(s, "passes");
            p.extend(passes);
            put_local(s, "passes", &p);
            Ok(())
        })
    }

    pub fn vault_pass_count(&self) -> Res<u32> {
        self.vault_read(|s| Ok(rec::<Vec<String>>(s, "passes").len() as u32))
    }

    pub fn vault_clear_passes(&self) -> Res<()> {
        self.vault_write(|s| Ok(put_local(s, "passes", &Vec::<String>::new())))
    }

    pub fn vault_note_device(&self, name: String) -> Res<()> {
        let n: String = name.trim().chars().take(80).collect();
        let n = if n.is_empty() { "Android device".to_string() } else { n };
        self.vault_write(|s| {
            let key = format!("device_name:{}", s.device_id);
            if rec::<Option<String>>(s, &key).as_deref() != Some(n.as_str()) {
                put(s, &key, &n);
            }
            Ok(())
        })
    }

    /// Records a list with its name, every epoch key and this device's id in it.
    pub fn vault_record_list(&self, list: Arc<TasksCore>) -> Res<()> {
        list.list_only()?;
        let (id, name, (epochs, spares), removed, device, relay, group, member, ledger) = list.read(|l| {
            let removed = !l.me().map(|m| m.active).unwrap_or(false) || l.removed_mark;
            let ledger = (l.members.clone(), l.devices.clone());
            Ok((l.list_id.clone(), l.name.clone(), (l.epochs.clone(), l.spare_keys.clone()), removed, l.device_id.clone(), l.relay_url.clone(), l.group_id.clone(), l.member_id.clone(), ledger))
        })?;
        self.vault_write(|s| {
            let key = format!("list:{id}");
            let old: Option<RecordedList> = rec(s, &key);
            let mut next = old.clone().unwrap_or_default();
            next.list_id = id.clone();
            next.name = name;
            next.removed = removed;
            next.relay_url = relay;
            next.group_id = group;
            next.member_id = member;
            next.members = ledger.0;
            next.devices = ledger.1;
            for (e, k) in epochs {
                next.epochs.insert(e.to_string(), k);
            }
            for (e, k) in spares {
                next.spare_keys.insert(e.to_string(), k);
            }
            if old.map(|o| serde_json::to_value(o).ok()) != Some(serde_json::to_value(&next).ok()) {
                put(s, &key, &next);
            }
            let dk = format!("listdev:{id}:{}", s.device_id);
            if rec::<Option<String>>(s, &dk).as_deref() != Some(device.as_str()) {
                put(s, &dk, &device);
            }
            Ok(())
        })
    }

    pub fn vault_lists(&self) -> Res<Vec<VaultList>> {
        self.vault_read(|s| {
            Ok(with_prefix::<RecordedList>(s, "list:")
                .into_iter()
                .map(|(_, l)| VaultList {
                    list_id: l.list_id,
                    name: l.name,
                    epochs: l.epochs.iter().filter_map(|(e, k)| Some((e.parse().ok()?, crypto::unhex(k)?))).collect(),
                    removed: l.removed,
                })
                .collect())
        })
    }

    pub fn vault_devices(&self) -> Res<Vec<VaultDevice>> {
        self.vault_read(|s| {
            Ok(s.devices
                .iter()
                .filter(|d| !d.recovery && (d.active || s.records.contains_key(&format!("unpair:{}", d.id))))
                .map(|d| {
                    let map = list_devices(s, &d.id);
                    VaultDevice {
                        vault_device_id: d.id.clone(),
                        name: rec::<Option<String>>(s, &format!("device_name:{}", d.id)).unwrap_or_else(|| "Android device".into()),
                        holds: map.keys().cloned().collect(),
                        lists: map,
                        this_device: d.id == s.device_id,
                        unpair: rec(s, &format!("unpair:{}", d.id)),
                    }
                })
                .collect())
        })
    }

    pub fn vault_map_device(&self, vault_device_id: String, list_id: String, list_device_id: Option<String>) -> Res<()> {
        self.vault_write(|s| {
            let key = format!("listdev:{list_id}:{vault_device_id}");
            match list_device_id.filter(|x| !x.is_empty()) {
                Some(d) => put(s, &key, &d),
                None => put(s, &key, &serde_json::Value::Null),
            }
            Ok(())
        })
    }

    pub fn vault_request(&self, list_id: String, request: String, token: Option<String>) -> Res<()> {
        self.vault_write(|s| {
            let me = s.device_id.clone();
            let r = VaultRequest { list_id: list_id.clone(), vault_device_id: me.clone(), request, token: token.unwrap_or_default(), payload: None };
            put(s, &format!("request:{list_id}:{me}"), &r);
            Ok(())
        })
    }

    pub fn vault_requests(&self) -> Res<Vec<VaultRequest>> {
        self.vault_read(|s| Ok(with_prefix::<VaultRequest>(s, "request:").into_iter().map(|(_, r)| r).collect()))
    }

    pub fn vault_answer(&self, list_id: String, vault_device_id: String, payload: String) -> Res<()> {
        self.vault_write(|s| {
            let key = format!("request:{list_id}:{vault_device_id}");
            let mut r: VaultRequest = rec::<Option<VaultRequest>>(s, &key).ok_or(CoreError::NotFound)?;
            r.payload = Some(payload);
            put(s, &key, &r);
            Ok(())
        })
    }

    pub fn vault_clear_request(&self, list_id: String, vault_device_id: String) -> Res<()> {
        self.vault_write(|s| {
            let key = format!("request:{list_id}:{vault_device_id}");
            if s.records.contains_key(&key) {
                put(s, &key, &serde_json::Value::Null);
            }
            Ok(())
        })
    }

    pub fn vault_unpair_in_progress(&self) -> Res<bool> {
        self.vault_read(|s| Ok(with_prefix::<UnpairProgress>(s, "unpair:").iter().any(|(_, u)| !u.unpaired)))
    }

    /// Starts unpairing another device of this account; its progress shows in vault_devices.
    pub fn vault_start_unpair(&self, vault_device_id: String) -> Res<()> {
        self.vault_write(|s| {
            if vault_device_id == s.device_id {
                return Err(CoreError::NotAllowed);
            }
            if !s.devices.iter().any(|d| d.id == vault_device_id) {
                return Err(CoreError::NotFound);
            }
            let key = format!("unpair:{vault_device_id}");
            if !s.records.contains_key(&key) {
                let u = UnpairProgress { done: vec![], started: BTreeMap::new(), unpaired: false, revoked: BTreeMap::new(), unreachable: vec![] };
                put(s, &key, &u);
                put_local(s, &format!("unpair_here:{vault_device_id}"), &crate::recovery::generation(s));
            }
            Ok(())
        })
    }

    pub fn vault_start_group(&self, vault_device_id: String, group: String, epoch: u64) -> Res<GroupStart> {
        self.unpair_edit(&vault_device_id, |u| {
            if u.done.contains(&group) {
                return GroupStart::Done;
            }
            GroupStart::Started { epoch: *u.started.entry(group).or_insert(epoch) }
        })
    }

    pub fn vault_mark_group_done(&self, vault_device_id: String, group: String) -> Res<()> {
        self.unpair_edit(&vault_device_id, |u| {
            if !u.done.contains(&group) {
                u.done.push(group);
            }
        })
    }

    pub fn vault_mark_group_unreachable(&self, vault_device_id: String, list_id: String) -> Res<()> {
        self.unpair_edit(&vault_device_id, |u| {
            if !u.unreachable.contains(&list_id) {
                u.unreachable.push(list_id);
            }
        })
    }

    pub fn vault_mark_revoked(&self, vault_device_id: String, list_id: String, list_device_id: String) -> Res<()> {
        self.unpair_edit(&vault_device_id, |u| {
            let r = u.revoked.entry(list_id).or_default();
            if !r.contains(&list_device_id) {
                r.push(list_device_id);
            }
        })
    }

    /// Changes one unpair's progress; it is unpaired once the vault and every list it held are done
    /// (or unreachable), and the recovery phrase is then due for a change on the device that started it.
    fn unpair_edit<T>(&self, vault_device_id: &str, f: impl FnOnce(&mut UnpairProgress) -> T) -> Res<T> {
        self.vault_write(|s| {
            let key = format!("unpair:{vault_device_id}");
            let mut u: UnpairProgress = rec::<Option<UnpairProgress>>(s, &key).ok_or(CoreError::NotFound)?;
            let r = f(&mut u);
            let held = list_devices(s, vault_device_id);
            let finished = u.done.iter().any(|g| g == "vault") && held.keys().all(|l| u.done.contains(l) || u.unreachable.contains(l));
            if finished && !u.unpaired {
                u.unpaired = true;
            }
            put(s, &key, &u);
            Ok(r)
        })
    }

    // ---- account deletion: the notices every device of the account sees in the vault ----

    pub fn vault_post_deleting(&self) -> Res<Option<Vec<u8>>> {
        self.vault_write(|s| {
            let me = s.device_id.clone();
            put(s, "deleting", &me);
            Ok(Some(format!("deleting:{me}").into_bytes()))
        })
    }

    pub fn vault_post_deleting_ack(&self) -> Res<()> {
        self.vault_write(|s| {
            let key = format!("deleting_ack:{}", s.device_id);
            put(s, &key, &true);
            Ok(())
        })
    }

    pub fn vault_post_deleted(&self) -> Res<()> {
        self.vault_write(|s| Ok(put(s, "deleted", &true)))
    }

    /// The signed last word of the vault the relay keeps as its tombstone: "TFL1" || JSON || Ed25519
    /// signature of the account key (of this device before a phrase exists).
    pub fn vault_final_log(&self) -> Res<Option<Vec<u8>>> {
        self.vault_read(|s| {
            if !s.records.contains_key("deleted") {
                return Ok(None);
            }
            let (seed, signer) = signing_key(s)?;
            let body = serde_json::to_vec(&serde_json::json!({"vault_id": s.list_id, "deleted": true, "signer": signer})).expect("json");
            let mut out = b"TFL1".to_vec();
            out.extend((body.len() as u32).to_be_bytes());
            out.extend(&body);
            out.extend(crypto::ed25519_sign(&seed, &out)?);
            Ok(Some(out))
        })
    }

    /// Whether `final_log` is this vault's final log, signed by the account or one of its devices.
    pub fn verify_tombstone(&self, final_log: Vec<u8>) -> Res<bool> {
        self.vault_read(|s| {
            let b = &final_log;
            if b.len() < 8 + 64 || &b[..4] != b"TFL1" {
                return Ok(false);
            }
            let n = u32::from_be_bytes(b[4..8].try_into().unwrap()) as usize;
            if b.len() != 8 + n + 64 {
                return Ok(false);
            }
            let Ok(v) = serde_json::from_slice::<serde_json::Value>(&b[8..8 + n]) else { return Ok(false) };
            if v["vault_id"].as_str() != Some(s.list_id.as_str()) {
                return Ok(false);
            }
            let signer = v["signer"].as_str().unwrap_or("");
            let key = if signer == "account" {
                crate::recovery::account_key(s)
            } else {
                s.devices.iter().find(|d| d.id == signer).and_then(|d| crypto::unhex(&d.key))
            };
            Ok(key.map(|k| crypto::ed25519_verify(&k, &b[..8 + n], &b[8 + n..])).unwrap_or(false))
        })
    }

    pub fn vault_deletion(&self) -> Res<Deletion> {
        self.vault_read(|s| Ok(rec::<Option<Deletion>>(s, "deletion").unwrap_or(Deletion { picks: vec![], done: vec![] })))
    }

    pub fn vault_set_deletion(&self, deletion: Deletion) -> Res<()> {
        self.vault_write(|s| Ok(put(s, "deletion", &Some(deletion))))
    }

    /// Whether this device is joining back through a recovery host (shared, so the host sees it).
    pub fn vault_mark_recovering(&self, on: bool) -> Res<()> {
        self.vault_write(|s| {
            let key = format!("recovering:{}", s.device_id);
            if on {
                put(s, &key, &true);
            } else if s.records.contains_key(&key) {
                put(s, &key, &serde_json::Value::Null);
            }
            Ok(())
        })
    }

    pub fn vault_recovering_devices(&self) -> Res<Vec<String>> {
        self.vault_read(|s| Ok(with_prefix::<bool>(s, "recovering:").into_iter().filter(|(_, on)| *on).map(|(d, _)| d).collect()))
    }

    pub fn vault_uploaded_blobs(&self) -> Res<Vec<UploadedBlob>> {
        self.vault_read(|s| Ok(rec(s, "uploaded_blobs")))
    }

    pub fn vault_set_uploaded_blobs(&self, blobs: Vec<UploadedBlob>) -> Res<()> {
        self.vault_write(|s| Ok(put(s, "uploaded_blobs", &blobs)))
    }

    pub fn vault_deleting_acks(&self) -> Res<Vec<String>> {
        self.vault_read(|s| Ok(with_prefix::<bool>(s, "deleting_ack:").into_iter().filter(|(_, v)| *v).map(|(d, _)| d).collect()))
    }

    pub fn vault_deleting_seen(&self) -> Res<Option<Vec<u8>>> {
        self.vault_read(|s| Ok(rec::<Option<String>>(s, "deleting").map(|by| format!("deleting:{by}").into_bytes())))
    }

    pub fn vault_account_deleted(&self) -> Res<bool> {
        self.vault_read(|s| Ok(s.records.contains_key("deleted")))
    }
}

/// The key that signs the vault's final log: the account key once a phrase exists, else this device's.
fn signing_key(s: &State) -> Res<(Vec<u8>, String)> {
    if let Some(seed) = crate::recovery::account_seed_of(s) {
        return Ok((seed, "account".into()));
    }
    Ok((crypto::unhex(&s.device_seed).ok_or_else(|| CoreError::Corrupt("device key".into()))?, s.device_id.clone()))
}
