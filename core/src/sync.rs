// The sync engine of a store (core-spec 3.4): the outbox of changes as sealed, signed frames, the pages
// of frames from the relay applied in seq order, and signed snapshots. Formats: /work/scratch/crypto-profile.md
// ("core frames").
use serde::{Deserialize, Serialize};

use crate::core::TasksCore;
use crate::crypto;
use crate::error::{CoreError, Res};
use crate::gen_types::*;
use crate::model::{Op, State};

const MAGIC: &[u8] = b"TCF1";
const SIG: usize = 64;
/// A snapshot is offered once this many seqs passed since the last one.
const SNAPSHOT_EVERY: u64 = 100;
/// A batch taken this many times without a confirmation is reported as stuck.
const RETRY_CAP: u32 = 20;

#[derive(Serialize, Deserialize)]
struct Body {
    ops: Vec<Op>,
}

fn configured(s: &State) -> Res<()> {
    if s.relay_url.is_some() && s.group_id.is_some() && s.token.is_some() { Ok(()) } else { Err(CoreError::NotConfigured) }
}

fn seed(s: &State) -> Res<Vec<u8>> {
    crypto::unhex(&s.device_seed).ok_or_else(|| CoreError::Corrupt("device key".into()))
}

/// "TCF1" | epoch u64 | device id (16 bytes) | AES-256-GCM box of the JSON body under the epoch key,
/// AAD = the header before it | Ed25519 signature of the device over all bytes before it.
fn seal_frame(s: &State, ops: &[Op], below: Option<u64>) -> Res<Vec<u8>> {
    // Changes made before a rotation are sealed under the epoch they were made in; a frame that hands
    // out new epoch keys is sealed under the epoch before them, which its readers already hold.
    let limit = ops.iter().filter_map(|o| if let Op::EpochKey { epoch, .. } = o { Some(*epoch) } else { None }).min();
    let limit = match (limit, below) {
        (Some(a), Some(b)) => Some(a.min(b)),
        (a, b) => a.or(b),
    };
    let (epoch, key) = match limit {
        Some(e) => s.epochs.range(..e).next_back().or_else(|| s.epochs.iter().next_back()),
        None => s.epochs.iter().next_back(),
    }
    .ok_or(CoreError::NotReady)?;
    let key = crypto::unhex(key).ok_or_else(|| CoreError::Corrupt("epoch key".into()))?;
    let mut out = MAGIC.to_vec();
    out.extend_from_slice(&epoch.to_be_bytes());
    out.extend(crypto::unhex(&s.device_id).ok_or_else(|| CoreError::Corrupt("device id".into()))?);
    let body = serde_json::to_vec(&Body { ops: ops.to_vec() }).expect("ops json");
    let sealed = crypto::seal(&key, &out, &body)?;
    out.extend(sealed);
    let sig = crypto::ed25519_sign(&seed(s)?, &out)?;
    out.extend(sig);
    Ok(out)
}

enum Opened {
    Own,
    Ops(Vec<Op>),
    Rejected,
}

fn open_frame(s: &State, frame: &[u8], seq: u64) -> Opened {
    if frame.len() < 4 + 8 + 16 + 28 + SIG || &frame[..4] != MAGIC {
        return Opened::Rejected;
    }
    let epoch = u64::from_be_bytes(frame[4..12].try_into().unwrap());
    let device = crypto::hex(&frame[12..28]);
    if device == s.device_id {
        return Opened::Own;
    }
    let Some(d) = s.devices.iter().find(|d| d.id == device) else { return Opened::Rejected };
    let (signed, sig) = frame.split_at(frame.len() - SIG);
    let Some(public) = crypto::unhex(&d.key) else { return Opened::Rejected };
    if !crypto::ed25519_verify(&public, signed, sig) {
        return Opened::Rejected;
    }
    let mut keys = s.epochs.get(&epoch).into_iter().chain(s.spare_keys.get(&epoch).into_iter().flatten());
    let Some(body) = keys.find_map(|k| crypto::open(&crypto::unhex(k)?, &signed[..28], &signed[28..])) else { return Opened::Rejected };
    match serde_json::from_slice::<Body>(&body) {
        // A revoked device's changes after the entry that took it off are refused, except the ledger's own record
        // of it.
        Ok(b) if d.active || s.left.get(&device).map_or(false, |l| seq < *l) => Opened::Ops(b.ops),
        Ok(_) | Err(_) => Opened::Rejected,
    }
}

/// Records of a relay page: u64 seq | u8 kind (0 blobs, 1 log) | u32 length | bytes.
fn records(page: &[u8]) -> Res<Vec<(u64, u8, &[u8])>> {
    let mut out = Vec::new();
    let mut p = 0;
    while p < page.len() {
        if page.len() - p < 13 {
            return Err(CoreError::Corrupt("page record header".into()));
        }
        let seq = u64::from_be_bytes(page[p..p + 8].try_into().unwrap());
        let kind = page[p + 8];
        let n = u32::from_be_bytes(page[p + 9..p + 13].try_into().unwrap()) as usize;
        p += 13;
        if page.len() - p < n {
            return Err(CoreError::Corrupt("page record body".into()));
        }
        out.push((seq, kind, &page[p..p + n]));
        p += n;
    }
    Ok(out)
}

/// Vault records every device of the account shares (not this device's passes, invites or joins).
pub fn shared_records(s: &State) -> std::collections::BTreeMap<String, serde_json::Value> {
    s.records.iter().filter(|(k, _)| is_shared_record(k)).map(|(k, v)| (k.clone(), v.clone())).collect()
}

pub fn is_shared_record(k: &str) -> bool {
    ["account", "open_on", "signup_code", "deletion", "uploaded_blobs", "recovery", "password", "deleting", "deleted"]
        .contains(&k)
        || ["list:", "listdev:", "request:", "device_name:", "recovering:", "unpair:", "deleting_ack:"].iter().any(|p| k.starts_with(p))
}

pub fn all_ops(s: &State) -> Vec<Op> {
    let mut ops = vec![Op::List { name: s.name.clone(), deleted: s.deleted, week_starts_on: s.week_starts_on.clone() }];
    ops.extend(s.members.iter().map(|m| Op::Member { member: m.clone() }));
    ops.extend(s.devices.iter().map(|d| Op::Device { device: d.clone() }));
    ops.extend(s.categories.iter().map(|c| Op::Category { category: c.clone() }));
    ops.extend(s.tasks.iter().map(|t| Op::Task { task: t.clone() }));
    ops.extend(s.dropped_files.iter().map(|f| Op::Dropped { file: f.clone() }));
    ops.extend(shared_records(s).into_iter().map(|(key, value)| Op::Record { key, value }));
    ops
}

fn apply_records(s: &mut State, page: &[u8], log_only: bool) -> Res<ApplyReport> {
    let mut rep = ApplyReport { applied: 0, rejected: 0, changed: false, last_seq: s.cursor };
    for (seq, kind, frame) in records(page)? {
        if log_only && kind != 1 {
            continue;
        }
        let seen = if log_only { seq <= s.log_high_water } else { seq <= s.cursor };
        if !seen {
            match open_frame(s, frame, seq) {
                Opened::Own => s.unechoed.retain(|x| *x != seq),
                Opened::Ops(ops) => {
                    for op in &ops {
                        if let Op::Device { device } = op {
                            if !device.active && s.devices.iter().any(|d| d.id == device.id && d.active) {
                                s.left.insert(device.id.clone(), seq);
                            }
                        }
                        s.apply(op);
                    }
                    rep.applied += 1;
                    rep.changed |= !ops.is_empty();
                }
                Opened::Rejected => rep.rejected += 1,
            }
        }
        if kind == 1 {
            s.log_high_water = s.log_high_water.max(seq);
        }
        if !log_only {
            s.cursor = s.cursor.max(seq);
        }
        rep.last_seq = rep.last_seq.max(seq);
    }
    if !log_only {
        rep.last_seq = s.cursor;
    }
    Ok(rep)
}

fn is_ledger(op: &Op) -> bool {
    matches!(op, Op::Member { .. } | Op::Device { .. } | Op::List { .. } | Op::EpochKey { .. })
}

impl TasksCore {
    /// Pending changes: ledger changes (members, devices, the list itself) as one log frame, the rest as
    /// one data blob. The same changes come back until confirm_pushed.
    pub fn take_outbox(&self) -> Res<OutgoingBlobs> {
        if self.read(|s| Ok(s.outbox.is_empty()))? {
            return self.read(|s| {
                configured(s)?;
                let counter_end = s.outbox_base as i32;
                Ok(OutgoingBlobs { ticket: PushTicketRecord { counter_end, log_entries: 0 }, log: vec![], data: None, stuck: false })
            });
        }
        self.write(|s| {
            configured(s)?;
            s.push_attempts = s.push_attempts.saturating_add(1);
            // One epoch's changes per push: up to the first rotation marker, if any.
            let (n, below) = match s.outbox.iter().position(|o| matches!(o, Op::Rotated { .. })) {
                Some(i) => match &s.outbox[i] {
                    Op::Rotated { epoch } => (i + 1, Some(*epoch)),
                    _ => unreachable!(),
                },
                None => (s.outbox.len(), None),
            };
            let counter_end = (s.outbox_base + n as u64) as i32;
            let batch: Vec<Op> = s.outbox[..n].iter().filter(|o| !matches!(o, Op::Rotated { .. })).cloned().collect();
            let (ledger, data): (Vec<Op>, Vec<Op>) = batch.into_iter().partition(is_ledger);
            let log = if ledger.is_empty() { vec![] } else { vec![seal_frame(s, &ledger, below)?] };
            let data = if data.is_empty() { None } else { Some(seal_frame(s, &data, below)?) };
            Ok(OutgoingBlobs { ticket: PushTicketRecord { counter_end, log_entries: log.len() as u32 }, log, data, stuck: s.push_attempts > RETRY_CAP })
        })
    }

    pub fn confirm_pushed(&self, ticket: PushTicketRecord, seqs: Vec<u64>) -> Res<()> {
        self.write(|s| {
            let end = ticket.counter_end.max(0) as u64;
            if end > s.outbox_base {
                let n = ((end - s.outbox_base) as usize).min(s.outbox.len());
                let sent: Vec<Op> = s.outbox.drain(..n).collect();
                // A device this one took off left at the log entry that carries it, as other devices read it.
                if let Some(q) = seqs.first().filter(|_| ticket.log_entries > 0) {
                    for op in &sent {
                        if let Op::Device { device } = op {
                            if !device.active {
                                s.left.entry(device.id.clone()).or_insert(*q);
                            }
                        }
                    }
                }
                s.outbox_base = end;
                s.push_attempts = 0;
                for q in seqs.iter().take(ticket.log_entries as usize) {
                    if *q > s.cursor && !s.unechoed.contains(q) {
                        s.unechoed.push(*q);
                    }
                }
            }
            Ok(())
        })
    }

    pub fn apply_page(&self, page: Vec<u8>) -> Res<ApplyReport> {
        self.write(|s| apply_records(s, &page, false))
    }

    pub fn apply_log(&self, page: Vec<u8>) -> Res<ApplyReport> {
        self.write(|s| apply_records(s, &page, true))
    }

    pub fn log_high_water(&self) -> Res<u64> {
        self.read(|s| Ok(s.log_high_water))
    }

    pub fn log_unechoed(&self) -> Res<bool> {
        self.read(|s| Ok(!s.unechoed.is_empty()))
    }

    pub fn take_ack(&self) -> Res<Option<Vec<u8>>> {
        Ok(None)
    }

    pub fn confirm_ack_sent(&self) -> Res<()> {
        Ok(())
    }

    /// A signed frame of the whole state, offered when enough changes passed since the last one.
    pub fn take_snapshot(&self) -> Res<Option<OutgoingSnapshot>> {
        self.read(|s| {
            configured(s)?;
            let last = s.snapshot_covers.max(s.relay_snapshot_covers);
            // A removed device offers none: the others refuse what it made after the entry that took it off.
            if s.cursor == 0 || s.cursor < last + SNAPSHOT_EVERY || !s.outbox.is_empty() || crate::people::is_removed(s) {
                return Ok(None);
            }
            let bytes = seal_frame(s, &all_ops(s), None)?;
            let signature = crypto::ed25519_sign(&seed(s)?, &bytes)?;
            Ok(Some(OutgoingSnapshot { covers: s.cursor, bytes, signature }))
        })
    }

    pub fn confirm_snapshot(&self, covers: u64) -> Res<()> {
        self.write(|s| {
            s.snapshot_covers = s.snapshot_covers.max(covers);
            Ok(())
        })
    }

    pub fn note_relay_snapshot_covers(&self, covers: u64) -> Res<()> {
        if self.read(|s| Ok(s.relay_snapshot_covers >= covers))? {
            return Ok(());
        }
        self.write(|s| {
            s.relay_snapshot_covers = s.relay_snapshot_covers.max(covers);
            Ok(())
        })
    }

    pub fn apply_snapshot(&self, covers: u64, _uploaded_at: u64, bytes: Vec<u8>) -> Res<ApplyReport> {
        self.write(|s| {
            let mut rep = ApplyReport { applied: 0, rejected: 0, changed: false, last_seq: s.cursor };
            if covers > s.cursor {
                match open_frame(s, &bytes, covers) {
                    Opened::Own => {}
                    Opened::Ops(ops) => {
                        for op in &ops {
                            s.apply(op);
                        }
                        rep.applied = 1;
                        rep.changed = true;
                    }
                    Opened::Rejected => {
                        rep.rejected = 1;
                        return Ok(rep);
                    }
                }
                s.cursor = covers;
                s.relay_snapshot_covers = s.relay_snapshot_covers.max(covers);
            }
            rep.last_seq = s.cursor;
            Ok(rep)
        })
    }
}
