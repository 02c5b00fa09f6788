// The state of one store (a list or the vault), kept whole in memory and sealed to disk after every
// change. Entities are replaced whole by the changes that travel between devices (last writer wins).
use serde::{Deserialize, Serialize};
use std::collections::BTreeMap;

use crate::crypto;
use crate::gen_types::{AttachmentInfo, Repeat, Role};

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct Member {
    pub id: String,
    pub name: Option<String>,
    pub role: Role,
    pub active: bool,
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct Device {
    pub id: String,
    pub member_id: String,
    /// Ed25519 public key, hex.
    pub key: String,
    pub active: bool,
    pub recovery: bool,
    /// X25519 public key (hex) that new epoch keys are wrapped to; empty = cannot receive them.
    #[serde(default)]
    pub wrap: String,
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct Category {
    pub id: String,
    pub name: String,
    pub color: String,
    pub deleted: bool,
    pub order: u64,
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct Task {
    pub id: String,
    pub title: String,
    pub category_id: String,
    pub due: Option<String>,
    pub completed: bool,
    pub completed_on: Option<String>,
    pub parent_id: Option<String>,
    pub assignee_id: Option<String>,
    pub note: Option<String>,
    pub repeat: Repeat,
    pub deleted: bool,
    /// What deleted it along with others: "task:<parent id>" or "category:<id>"; None = itself.
    pub deleted_with: Option<String>,
    /// Due date before the last repeat roll, so a reopen can undo the completion.
    pub rolled_from: Option<String>,
    /// The due date a repeat counts its occurrences from (the due date before its first roll), so that a
    /// month's end stays the month's end after a shorter month.
    #[serde(default)]
    pub anchor: Option<String>,
    pub order: u64,
    pub attachments: Vec<AttachmentInfo>,
}

/// A file id no longer referenced by an attachment, kept for the relay sweep.
#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct DroppedFile {
    pub file_id: String,
    pub dropped_on: String,
}

/// One change as it travels to the other devices of the group.
#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
#[serde(tag = "op")]
pub enum Op {
    List { name: String, deleted: bool, week_starts_on: String },
    Category { category: Category },
    Task { task: Task },
    Member { member: Member },
    Device { device: Device },
    Dropped { file: DroppedFile },
    /// A new epoch key wrapped to one device: AES-256-GCM under HKDF(X25519(eph, device wrap key)).
    EpochKey { epoch: u64, device_id: String, eph: String, sealed: String },
    /// A vault record, replaced whole (null removes it); "list:" records merge their epoch keys.
    Record { key: String, value: serde_json::Value },
    /// Outbox marker: changes before it are sealed under the epochs before `epoch`. Never sent.
    Rotated { epoch: u64 },
}

#[derive(Clone, Debug, Serialize, Deserialize, Default)]
#[serde(default)]
pub struct State {
    pub vault: bool,
    pub list_id: String,
    pub name: String,
    pub deleted: bool,
    pub week_starts_on: String,
    pub device_id: String,
    /// This device's Ed25519 seed, hex.
    pub device_seed: String,
    /// This device's X25519 private key (hex) for receiving epoch keys.
    pub wrap_seed: String,
    pub member_id: String,
    pub members: Vec<Member>,
    pub devices: Vec<Device>,
    pub categories: Vec<Category>,
    pub tasks: Vec<Task>,
    pub dropped_files: Vec<DroppedFile>,
    pub next_order: u64,
    pub removed_mark: bool,
    pub sync_paused: bool,
    pub relay_url: Option<String>,
    pub group_id: Option<String>,
    pub token: Option<String>,
    pub cursor: u64,
    pub log_high_water: u64,
    /// epoch -> key (hex)
    pub epochs: BTreeMap<u64, String>,
    /// Other keys of an epoch, made by devices that changed the key at the same time: frames under them still open.
    pub spare_keys: BTreeMap<u64, Vec<String>>,
    /// The newest epoch when a device last left the group: a key change is due until a newer epoch exists.
    pub rotation_epoch: Option<u64>,
    /// Whether this device took the device off (and so is the one to change the key).
    pub rotation_by_me: bool,
    pub pending_revokes: Vec<String>,
    /// The seq of the log entry that took each device off, as read here: a snapshot it made before then still reads.
    pub left: BTreeMap<String, u64>,
    /// Changes not yet pushed to the relay.
    pub outbox: Vec<Op>,
    /// How many changes were pushed and confirmed before the first one in `outbox`.
    pub outbox_base: u64,
    /// Times the first pending batch was taken without being confirmed.
    pub push_attempts: u32,
    /// Relay seqs of this device's log entries not yet seen back in a page.
    pub unechoed: Vec<u64>,
    pub snapshot_covers: u64,
    pub relay_snapshot_covers: u64,
    /// Free-form vault records (account, passes, preferences), by name.
    pub records: BTreeMap<String, serde_json::Value>,
}

pub const DEFAULT_CATEGORIES: [(&str, &str); 7] = [
    ("Household", "#8B5E3C"),
    ("Shopping", "#D6006C"),
    ("Grocery", "#8A6A00"),
    ("Medical", "#1F7A3F"),
    ("Travel", "#4B46C9"),
    ("People & events", "#C25A00"),
    ("Misc", "#605D5D"),
];

impl State {
    /// A new store with this device as the owner and only device.
    pub fn new(vault: bool, name: &str) -> State {
        let seed = crypto::random(32);
        let public = crypto::ed25519_public(&seed).expect("ed25519");
        let wrap = crypto::x25519_new();
        let mut s = State {
            wrap_seed: crypto::hex(&wrap),
            vault,
            list_id: crypto::new_id(),
            name: name.to_string(),
            week_starts_on: "locale".into(),
            device_id: crypto::new_id(),
            device_seed: crypto::hex(&seed),
            member_id: crypto::new_id(),
            ..Default::default()
        };
        s.members.push(Member { id: s.member_id.clone(), name: None, role: Role::Owner, active: true });
        s.devices.push(Device { id: s.device_id.clone(), member_id: s.member_id.clone(), key: crypto::hex(&public), active: true, recovery: false, wrap: crypto::hex(&crypto::x25519_public(&wrap).expect("x25519")) });
        s.epochs.insert(1, crypto::hex(&crypto::random(32)));
        if !vault {
            for (n, c) in DEFAULT_CATEGORIES {
                let order = s.order();
                s.categories.push(Category { id: crypto::new_id(), name: n.into(), color: c.into(), deleted: false, order });
            }
        }
        s
    }

    pub fn newest_epoch(&self) -> u64 {
        self.epochs.keys().max().copied().unwrap_or(0)
    }

    /// A device left and no newer epoch key exists yet.
    pub fn rotation_due(&self) -> bool {
        self.rotation_epoch.map(|e| self.newest_epoch() <= e).unwrap_or(false)
    }

    /// A key change made here that has not reached the relay yet.
    pub fn rotation_pending(&self) -> bool {
        self.outbox.iter().any(|o| matches!(o, Op::Rotated { .. } | Op::EpochKey { .. }))
    }

    /// Marks a device taken off by this device: a key change is due, and this device makes it.
    pub fn device_left_here(&mut self) {
        self.rotation_epoch = Some(self.newest_epoch());
        self.rotation_by_me = true;
    }

    /// Takes a key for `epoch`. Where two devices changed the key at once, each to its own key under one number,
    /// every device seals under the lower of them from then on, so they end on one key, and keeps the other to open.
    pub fn add_epoch_key(&mut self, epoch: u64, key: String) {
        let held = self.epochs.entry(epoch).or_insert_with(|| key.clone());
        if *held != key {
            let spare = if key < *held { std::mem::replace(held, key) } else { key };
            let spares = self.spare_keys.entry(epoch).or_default();
            if !spares.contains(&spare) {
                spares.push(spare);
            }
        }
    }

    pub fn order(&mut self) -> u64 {
        self.next_order += 1;
        self.next_order
    }

    pub fn me(&self) -> Option<&Member> {
        self.members.iter().find(|m| m.id == self.member_id)
    }

    pub fn my_role(&self) -> Role {
        self.me().map(|m| m.role).unwrap_or(Role::Member)
    }

    pub fn member(&self, id: &str) -> Option<&Member> {
        self.members.iter().find(|m| m.id == id)
    }

    pub fn task(&self, id: &str) -> Option<&Task> {
        self.tasks.iter().find(|t| t.id == id)
    }

    pub fn task_mut(&mut self, id: &str) -> Option<&mut Task> {
        self.tasks.iter_mut().find(|t| t.id == id)
    }

    pub fn category(&self, id: &str) -> Option<&Category> {
        self.categories.iter().find(|c| c.id == id)
    }

    /// Records the current version of a task for the other devices.
    pub fn emit_task(&mut self, id: &str) {
        if let Some(t) = self.task(id).cloned() {
            self.outbox.push(Op::Task { task: t });
        }
    }

    pub fn emit_category(&mut self, id: &str) {
        if let Some(c) = self.category(id).cloned() {
            self.outbox.push(Op::Category { category: c });
        }
    }

    pub fn emit_member(&mut self, id: &str) {
        if let Some(m) = self.member(id).cloned() {
            self.outbox.push(Op::Member { member: m });
        }
    }

    pub fn emit_device(&mut self, id: &str) {
        if let Some(d) = self.devices.iter().find(|d| d.id == id).cloned() {
            self.outbox.push(Op::Device { device: d });
        }
    }

    pub fn emit_list(&mut self) {
        self.outbox.push(Op::List { name: self.name.clone(), deleted: self.deleted, week_starts_on: self.week_starts_on.clone() });
    }

    /// Applies a change from another device (or a replayed one): the entity is replaced whole.
    pub fn apply(&mut self, op: &Op) {
        match op {
            Op::List { name, deleted, week_starts_on } => {
                self.name = name.clone();
                self.deleted = *deleted;
                self.week_starts_on = week_starts_on.clone();
            }
            Op::Category { category } => upsert(&mut self.categories, category.clone(), |c| &c.id),
            Op::Task { task } => upsert(&mut self.tasks, task.clone(), |t| &t.id),
            Op::Member { member } => upsert(&mut self.members, member.clone(), |m| &m.id),
            Op::Device { device } => {
                if device.id == self.device_id && self.member_id.is_empty() {
                    self.member_id = device.member_id.clone();
                }
                let was_active = self.devices.iter().any(|d| d.id == device.id && d.active);
                if was_active && !device.active {
                    self.rotation_epoch = Some(self.newest_epoch());
                    self.rotation_by_me = false;
                }
                upsert(&mut self.devices, device.clone(), |d| &d.id)
            }
            Op::EpochKey { epoch, device_id, eph, sealed } => {
                if *device_id == self.device_id {
                    if let Some(k) = unwrap_epoch(&self.wrap_seed, *epoch, eph, sealed) {
                        self.add_epoch_key(*epoch, crypto::hex(&k));
                    }
                }
            }
            Op::Rotated { .. } => {}
            Op::Record { key, value } => {
                if value.is_null() {
                    self.records.remove(key);
                } else {
                    let mut v = value.clone();
                    if key.starts_with("list:") {
                        if let (Some(old), Some(new)) = (self.records.get(key).and_then(|o| o.get("epochs")).cloned(), v.get_mut("epochs")) {
                            if let (Some(o), Some(n)) = (old.as_object(), new.as_object_mut()) {
                                for (e, k) in o {
                                    n.entry(e.clone()).or_insert(k.clone());
                                }
                            }
                        }
                    }
                    self.records.insert(key.clone(), v);
                }
            }
            Op::Dropped { file } => {
                if !self.dropped_files.iter().any(|f| f.file_id == file.file_id) {
                    self.dropped_files.push(file.clone())
                }
            }
        }
        let max = self.tasks.iter().map(|t| t.order).chain(self.categories.iter().map(|c| c.order)).max().unwrap_or(0);
        self.next_order = self.next_order.max(max);
    }
}

fn upsert<T>(v: &mut Vec<T>, item: T, id: impl Fn(&T) -> &String) {
    if let Some(x) = v.iter_mut().find(|x| id(x) == id(&item)) {
        *x = item;
    } else {
        v.push(item);
    }
}

fn wrap_key(shared: &[u8], epoch: u64) -> Vec<u8> {
    crypto::hkdf(b"tasks_core epoch wrap", shared, &epoch.to_be_bytes(), 32)
}

/// Wraps an epoch key to a device's X25519 key: (ephemeral public hex, sealed hex).
pub fn wrap_epoch(device_wrap: &str, epoch: u64, key: &[u8]) -> Option<(String, String)> {
    let eph = crypto::x25519_new();
    let shared = crypto::x25519(&eph, &crypto::unhex(device_wrap)?).ok()?;
    let sealed = crypto::seal(&wrap_key(&shared, epoch), b"epoch key", key).ok()?;
    Some((crypto::hex(&crypto::x25519_public(&eph).ok()?), crypto::hex(&sealed)))
}

fn unwrap_epoch(wrap_seed: &str, epoch: u64, eph: &str, sealed: &str) -> Option<Vec<u8>> {
    let shared = crypto::x25519(&crypto::unhex(wrap_seed)?, &crypto::unhex(eph)?).ok()?;
    crypto::open(&wrap_key(&shared, epoch), b"epoch key", &crypto::unhex(sealed)?)
}
