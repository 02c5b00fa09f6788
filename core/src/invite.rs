// Invites by link (core-spec 3.5-3.7): the host side on a list core or the vault, the joiner side as
// InviteJoin (lists) and as the vault's pairing join. Handshake over the relay mailbox, all slots opaque
// to the relay:
//   link     https://tasks.example/join#<b64url JSON> (lists) or tasklink://pair#<b64url JSON> (vault):
//            {v, r: relay url, m: mailbox id, w: write token, s: b64url 32-byte link secret, l: list id, k}
//   commit   joiner: SHA-256("tasks_core commit" || X25519 pub (32) || nonce (16))
//   key      host:   X25519 pub (32) || nonce (16), posted only once a commit is there
//   reveal   joiner: X25519 pub || nonce || AES-GCM box of the joiner's identity under k("reveal")
//   payload  host:   AES-GCM box of the list (or vault) under k("payload"); signup: of the pass under k("signup")
// k(label) = HKDF-SHA256(salt = commit || key || joiner pub || joiner nonce, ikm = X25519 shared || link
// secret, info = "tasks_core invite " + label); the short code both sides show = HKDF(.., "sas") as 6 digits.
use serde::{Deserialize, Serialize};
use std::path::{Path, PathBuf};
use std::sync::{Arc, Mutex};

use crate::core::TasksCore;
use crate::crypto;
use crate::enums::{HostStep, JoinStep};
use crate::error::{CoreError, Res};
use crate::gen_types::*;
use crate::model::{Device, Member, Op, State};
use crate::store;
use crate::sync::all_ops;

const LIST_LINK: &str = "https://tasks.example/join#";
const PAIR_LINK: &str = "tasklink://pair#";

#[derive(Clone, Debug, Serialize, Deserialize)]
pub struct Link {
    pub v: u32,
    pub r: String,
    pub m: String,
    pub w: String,
    pub s: String,
    pub l: String,
    pub k: String,
}

pub fn parse_link(text: &str) -> Res<Link> {
    let t = text.trim();
    let frag = t.split_once('#').map(|(_, f)| f).ok_or(CoreError::BadInvite)?;
    let frag = frag.replace("%3D", "=").replace("%3d", "=");
    let json = crypto::unb64(&frag).ok_or(CoreError::BadInvite)?;
    let l: Link = serde_json::from_slice(&json).map_err(|_| CoreError::BadInvite)?;
    if l.v != 1 || l.m.is_empty() || l.w.is_empty() || crypto::unb64(&l.s).map(|s| s.len()) != Some(32) {
        return Err(CoreError::BadInvite);
    }
    Ok(l)
}

fn make_link(l: &Link) -> String {
    let body = crypto::b64url(&serde_json::to_vec(l).expect("link json"));
    format!("{}{}", if l.k == "vault" { PAIR_LINK } else { LIST_LINK }, body)
}

/// The identity the joiner reveals to the host.
#[derive(Clone, Debug, Serialize, Deserialize)]
pub struct Joiner {
    pub name: String,
    pub member_id: String,
    pub device_id: String,
    pub device_key: String,
    pub token_hash: String,
    #[serde(default)]
    pub wrap_key: String,
}

/// What the host seals for the joiner: the whole store as changes plus the group's relay settings.
#[derive(Clone, Debug, Serialize, Deserialize)]
pub struct Payload {
    pub vault: bool,
    pub list_id: String,
    pub relay_url: Option<String>,
    pub group_id: Option<String>,
    pub cursor: u64,
    pub epochs: std::collections::BTreeMap<u64, String>,
    pub ops: Vec<Op>,
    pub records: std::collections::BTreeMap<String, serde_json::Value>,
    pub signup_code: Option<String>,
}

struct Keys {
    reveal: Vec<u8>,
    payload: Vec<u8>,
    signup: Vec<u8>,
    code: String,
}

fn commit_of(reveal_core: &[u8]) -> Vec<u8> {
    let mut m = b"tasks_core commit".to_vec();
    m.extend_from_slice(reveal_core);
    crypto::sha256(&m)
}

fn keys(shared: &[u8], secret: &[u8], commit: &[u8], key: &[u8], reveal_core: &[u8]) -> Keys {
    let mut ikm = shared.to_vec();
    ikm.extend_from_slice(secret);
    let mut salt = commit.to_vec();
    salt.extend_from_slice(key);
    salt.extend_from_slice(reveal_core);
    let k = |l: &str, n| crypto::hkdf(&salt, &ikm, format!("tasks_core invite {l}").as_bytes(), n);
    let sas = k("sas", 4);
    let n = u32::from_be_bytes(sas[..4].try_into().unwrap()) % 1_000_000;
    Keys { reveal: k("reveal", 32), payload: k("payload", 32), signup: k("signup", 32), code: format!("{:03} {:03}", n / 1000, n % 1000) }
}

// ---------------------------------------------------------------- host side

#[derive(Clone, Debug, Serialize, Deserialize)]
pub struct Invite {
    pub mailbox_id: String,
    pub link: Link,
    pub write_hash: Vec<u8>,
    pub stage: InviteStage,
    pub kind: InviteKind,
    pub x_seed: String,
    pub nonce: String,
    pub commit: Option<Vec<u8>>,
    pub joiner: Option<Joiner>,
    pub code: Option<String>,
    pub admitted_at: Option<u64>,
    pub revoke_device: Option<String>,
    /// Typed-code pairing: the secret digits, this side's SPAKE2 scalar and point, the code shown.
    #[serde(default)]
    pub pake: Option<HostPake>,
}

#[derive(Clone, Debug, Serialize, Deserialize)]
pub struct HostPake {
    pub digits: String,
    pub scalar: Vec<u8>,
    pub point: Vec<u8>,
    pub code: Option<String>,
    pub joined: Option<Vec<u8>>,
}

impl Invite {
    fn key_slot(&self) -> Res<Vec<u8>> {
        let mut k = crypto::x25519_public(&crypto::unhex(&self.x_seed).unwrap_or_default())?;
        k.extend(crypto::unhex(&self.nonce).unwrap_or_default());
        Ok(k)
    }

    /// The keys from the joiner's reveal, or None when it does not match the commit or does not open.
    fn open_reveal(&self, reveal: &[u8]) -> Option<(Keys, Joiner)> {
        let commit = self.commit.as_ref()?;
        if reveal.len() < 48 || commit_of(&reveal[..48]) != *commit {
            return None;
        }
        let shared = crypto::x25519(&crypto::unhex(&self.x_seed)?, &reveal[..32]).ok()?;
        let k = keys(&shared, &crypto::unb64(&self.link.s)?, commit, &self.key_slot().ok()?, &reveal[..48]);
        let plain = crypto::open(&k.reveal, b"reveal", &reveal[48..])?;
        let j: Joiner = serde_json::from_slice(&plain).ok()?;
        Some((k, j))
    }
}

fn invites(s: &State) -> Vec<Invite> {
    s.records.get("invites").and_then(|v| serde_json::from_value(v.clone()).ok()).unwrap_or_default()
}

fn set_invites(s: &mut State, v: &[Invite]) {
    s.records.insert("invites".into(), serde_json::to_value(v).expect("invites json"));
}

fn with_invite<T>(s: &mut State, id: &str, f: impl FnOnce(&mut State, &mut Invite) -> Res<T>) -> Res<T> {
    let mut all = invites(s);
    let i = all.iter().position(|x| x.mailbox_id == id).ok_or(CoreError::NotFound)?;
    let mut inv = all[i].clone();
    let r = f(s, &mut inv)?;
    all[i] = inv;
    set_invites(s, &all);
    Ok(r)
}

fn open_invite(i: &Invite) -> OpenInvite {
    OpenInvite {
        mailbox_id: i.mailbox_id.clone(),
        link: make_link(&i.link),
        write_hash: i.write_hash.clone(),
        stage: i.stage,
        revoke_device: i.revoke_device.clone(),
        kind: i.kind,
        code_setup: i.pake.as_ref().map(|p| CodeSetup { write_token: i.link.w.clone(), pake_host: p.point.clone() }),
        code: i.pake.as_ref().and_then(|p| p.code.clone()),
    }
}

fn new_invite(s: &mut State, kind: InviteKind, code: bool) -> Res<OpenInvite> {
    let relay = s.relay_url.clone().ok_or(CoreError::NotConfigured)?;
    if s.group_id.is_none() {
        return Err(CoreError::NotConfigured);
    }
    match s.me() {
        Some(m) if m.active && !s.removed_mark => {}
        _ => return Err(CoreError::NotAllowed),
    }
    let write_token = crypto::b64url(&crypto::random(32));
    let link = Link {
        v: 1,
        r: relay,
        m: crypto::new_id(),
        w: write_token.clone(),
        s: crypto::b64url(&crypto::random(32)),
        l: s.list_id.clone(),
        k: if kind == InviteKind::Vault { "vault" } else { "list" }.into(),
    };
    let inv = Invite {
        mailbox_id: link.m.clone(),
        write_hash: crypto::sha256(write_token.as_bytes()),
        link,
        stage: InviteStage::Created,
        kind,
        x_seed: crypto::hex(&crypto::x25519_new()),
        nonce: crypto::hex(&crypto::random(16)),
        commit: None,
        joiner: None,
        code: None,
        admitted_at: None,
        revoke_device: None,
        pake: None,
    };
    let mut inv = inv;
    if code {
        let digits = format!("{:03}", u32::from_be_bytes(crypto::random(4).try_into().unwrap()) % 1000);
        let (scalar, point) = crate::pake::start(true, &digits, &inv.mailbox_id)?;
        inv.pake = Some(HostPake { digits, scalar, point, code: None, joined: None });
    }
    let mut all = invites(s);
    all.push(inv.clone());
    set_invites(s, &all);
    Ok(open_invite(&inv))
}

impl TasksCore {
    pub fn create_invite(&self) -> Res<OpenInvite> {
        self.write(|s| new_invite(s, if s.vault { InviteKind::Vault } else { InviteKind::List }, false))
    }

    /// Pairing of another device of this account, by link or (with `code`) by a typed 6-digit code.
    pub fn create_device_pairing(&self, code: bool) -> Res<OpenInvite> {
        self.vault_only()?;
        self.write(|s| new_invite(s, InviteKind::Vault, code))
    }

    /// The code to type on the other device: the nameplate, then this invite's 3 secret digits.
    pub fn pairing_code(&self, mailbox_id: String, nameplate: String) -> Res<String> {
        let n = nameplate.trim().to_string();
        if n.len() != 3 || !n.bytes().all(|b| b.is_ascii_digit()) {
            return Err(CoreError::InvalidInput);
        }
        self.write(|s| {
            with_invite(s, &mailbox_id, |_, i| {
                let p = i.pake.as_mut().ok_or(CoreError::WrongKind)?;
                let code = format!("{n} {}", p.digits);
                p.code = Some(code.clone());
                Ok(code)
            })
        })
    }

    pub fn open_invites(&self) -> Res<Vec<OpenInvite>> {
        self.read(|s| Ok(invites(s).iter().map(open_invite).collect()))
    }

    pub fn invite_mailbox_created(&self, mailbox_id: String) -> Res<()> {
        self.write(|s| {
            with_invite(s, &mailbox_id, |_, i| {
                if i.stage == InviteStage::Created {
                    i.stage = InviteStage::Posted;
                }
                Ok(())
            })
        })
    }

    pub fn invite_step(&self, mailbox_id: String, slots: MailboxSlots) -> Res<HostStep> {
        self.write(|s| {
            with_invite(s, &mailbox_id, |s, i| {
                if i.stage == InviteStage::Abandoned {
                    return Err(CoreError::NotAllowed);
                }
                if i.stage == InviteStage::PayloadSent {
                    return Ok(HostStep::Done);
                }
                if let Some(p) = i.pake.as_mut() {
                    // A joiner from the link (the QR) holds the link's secret and posts no PAKE point:
                    // its commit alone goes on, and a point posted after that commit is not taken.
                    let joined = match slots.pake_join.clone() {
                        None if slots.commit.is_some() => None,
                        Some(_) if p.joined.is_none() && i.commit.is_some() => None,
                        None => return Ok(HostStep::Waiting),
                        joined => joined,
                    };
                    if let Some(joined) = joined.filter(|_| p.joined.is_none()) {
                        // A point that is not on the curve is a failed exchange, like a wrong code.
                        let Ok(secret) = crate::pake::finish(true, &p.digits, &i.mailbox_id, &p.scalar, &p.point, &joined) else {
                            return Ok(HostStep::WrongCode);
                        };
                        p.joined = Some(joined);
                        i.link.s = crypto::b64url(&secret);
                    }
                }
                let Some(commit) = slots.commit.clone() else { return Ok(HostStep::Waiting) };
                match &i.commit {
                    None => i.commit = Some(commit),
                    Some(c) if *c != commit => return Ok(HostStep::Waiting),
                    _ => {}
                }
                if slots.key.is_none() {
                    return Ok(HostStep::PostKey { bytes: i.key_slot()? });
                }
                let Some(reveal) = slots.reveal.as_ref() else { return Ok(HostStep::Waiting) };
                let Some((k, j)) = i.open_reveal(reveal) else { return Ok(HostStep::WrongCode) };
                s.records.insert(format!("invite_keys:{mailbox_id}"), serde_json::Value::String(crypto::hex(&k.payload)));
                s.records.insert(format!("invite_signup:{mailbox_id}"), serde_json::Value::String(crypto::hex(&k.signup)));
                if matches!(i.stage, InviteStage::Created | InviteStage::Posted) {
                    i.stage = InviteStage::Confirming;
                }
                i.code = Some(k.code.clone());
                let name = j.name.clone();
                i.joiner = Some(j);
                Ok(HostStep::Confirm { name, code: k.code })
            })
        })
    }

    pub fn invite_held(&self, mailbox_id: String) -> Res<()> {
        self.write(|s| {
            with_invite(s, &mailbox_id, |_, i| match i.stage {
                InviteStage::Confirming => {
                    i.stage = InviteStage::Held;
                    Ok(())
                }
                InviteStage::Abandoned => Err(CoreError::NotAllowed),
                InviteStage::Created | InviteStage::Posted => Err(CoreError::NotReady),
                _ => Ok(()),
            })
        })
    }

    pub fn invite_registration(&self, mailbox_id: String) -> Res<Registration> {
        self.read(|s| {
            let i = invites(s).into_iter().find(|x| x.mailbox_id == mailbox_id).ok_or(CoreError::NotFound)?;
            let j = i.joiner.ok_or(CoreError::NotReady)?;
            let member = if i.kind == InviteKind::Vault { s.member_id.clone() } else { j.member_id.clone() };
            Ok(Registration {
                device_id: j.device_id,
                device_key: crypto::unhex(&j.device_key).unwrap_or_default(),
                token_hash: crypto::unhex(&j.token_hash).unwrap_or_default(),
                relay_member: member,
            })
        })
    }

    /// Adds the joiner to the ledger: a new member for a list, a new device of this member for the vault.
    pub fn invite_admit(&self, mailbox_id: String) -> Res<()> {
        self.write(|s| {
            with_invite(s, &mailbox_id, |s, i| {
                if i.stage == InviteStage::Abandoned {
                    return Err(CoreError::NotAllowed);
                }
                if i.stage < InviteStage::Held {
                    return Err(CoreError::NotReady);
                }
                if i.admitted_at.is_some() {
                    return Ok(());
                }
                let j = i.joiner.clone().ok_or(CoreError::NotReady)?;
                let member_id = if i.kind == InviteKind::Vault {
                    s.member_id.clone()
                } else {
                    if s.member(&j.member_id).is_none() {
                        s.members.push(Member { id: j.member_id.clone(), name: Some(j.name.clone()), role: Role::Member, active: true });
                    }
                    s.emit_member(&j.member_id);
                    j.member_id.clone()
                };
                if !s.devices.iter().any(|d| d.id == j.device_id) {
                    s.devices.push(Device { id: j.device_id.clone(), member_id, key: j.device_key.clone(), active: true, recovery: false, wrap: j.wrap_key.clone() });
                    if i.kind == InviteKind::Vault {
                        let op = Op::Record { key: format!("device_name:{}", j.device_id), value: serde_json::Value::String(j.name.clone()) };
                        s.apply(&op);
                        s.outbox.push(op);
                    }
                }
                s.emit_device(&j.device_id);
                i.admitted_at = Some(s.outbox_base + s.outbox.len() as u64);
                i.stage = InviteStage::Registered;
                Ok(())
            })
        })
    }

    /// The sealed store for the joiner, once the admission reached the relay.
    pub fn invite_payload(&self, mailbox_id: String, signup_code: Option<String>) -> Res<Vec<u8>> {
        self.write(|s| {
            let all = invites(s);
            let i = all.iter().find(|x| x.mailbox_id == mailbox_id).ok_or(CoreError::NotFound)?.clone();
            match i.stage {
                InviteStage::Abandoned => return Err(CoreError::NotAllowed),
                InviteStage::Registered | InviteStage::PayloadSent => {}
                _ => return Err(CoreError::NotReady),
            }
            if s.outbox_base < i.admitted_at.unwrap_or(0) {
                return Err(CoreError::NotReady);
            }
            let p = Payload {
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
                signup_code: signup_code.filter(|c| !c.is_empty()),
            };
            let k = s.records.get(&format!("invite_keys:{mailbox_id}")).and_then(|v| v.as_str().map(String::from));
            let key = match k {
                Some(k) => crypto::unhex(&k).unwrap_or_default(),
                None => return Err(CoreError::NotReady),
            };
            let sealed = crypto::seal(&key, b"payload", &serde_json::to_vec(&p).expect("payload json"))?;
            with_invite(s, &mailbox_id, |_, i| {
                i.stage = InviteStage::PayloadSent;
                Ok(())
            })?;
            Ok(sealed)
        })
    }

    pub fn invite_seal_signup_pass(&self, mailbox_id: String, pass: String) -> Res<Vec<u8>> {
        self.read(|s| {
            let k = s.records.get(&format!("invite_signup:{mailbox_id}")).and_then(|v| v.as_str().map(String::from)).ok_or(CoreError::NotReady)?;
            crypto::seal(&crypto::unhex(&k).unwrap_or_default(), b"signup", pass.as_bytes())
        })
    }

    /// Undoes a partial admission: the list member (or vault device) is taken off again.
    pub fn invite_abandon(&self, mailbox_id: String) -> Res<Abandoned> {
        self.write(|s| {
            with_invite(s, &mailbox_id, |s, i| {
                let mut out = Abandoned { removed_member: None, revoke_device: i.revoke_device.clone() };
                if i.stage != InviteStage::Abandoned && i.admitted_at.is_some() {
                    if let Some(j) = i.joiner.clone() {
                        if i.kind == InviteKind::List {
                            if let Some(m) = s.members.iter_mut().find(|m| m.id == j.member_id) {
                                m.active = false;
                            }
                            s.emit_member(&j.member_id);
                            out.removed_member = Some(j.member_id.clone());
                        }
                        if let Some(d) = s.devices.iter_mut().find(|d| d.id == j.device_id) {
                            d.active = false;
                        }
                        s.emit_device(&j.device_id);
                        out.revoke_device = Some(j.device_id.clone());
                        i.revoke_device = out.revoke_device.clone();
                    }
                }
                i.stage = InviteStage::Abandoned;
                Ok(out)
            })
        })
    }

    pub fn drop_invite(&self, mailbox_id: String) -> Res<()> {
        self.write(|s| {
            let mut all = invites(s);
            all.retain(|x| x.mailbox_id != mailbox_id);
            set_invites(s, &all);
            s.records.remove(&format!("invite_keys:{mailbox_id}"));
            s.records.remove(&format!("invite_signup:{mailbox_id}"));
            Ok(())
        })
    }
}

// ---------------------------------------------------------------- joiner side

#[derive(Clone, Debug, Serialize, Deserialize)]
pub struct JoinState {
    pub link: Link,
    pub name: String,
    pub x_seed: String,
    pub nonce: String,
    pub member_id: String,
    pub device_id: String,
    pub device_seed: String,
    pub token: String,
    #[serde(default)]
    pub wrap_seed: String,
    pub finished: Option<String>,
    pub signup_code: Option<String>,
    #[serde(default)]
    pub key_slot: Option<Vec<u8>>,
    /// Typed-code pairing: this side's SPAKE2 point for the `pake_join` slot.
    #[serde(default)]
    pub pake_join: Option<Vec<u8>>,
}

impl JoinState {
    pub fn new(link: Link, name: String) -> JoinState {
        JoinState {
            link,
            name,
            x_seed: crypto::hex(&crypto::x25519_new()),
            nonce: crypto::hex(&crypto::random(16)),
            member_id: crypto::new_id(),
            device_id: crypto::new_id(),
            device_seed: crypto::hex(&crypto::random(32)),
            token: crypto::b64url(&crypto::random(32)),
            wrap_seed: crypto::hex(&crypto::x25519_new()),
            finished: None,
            signup_code: None,
            key_slot: None,
            pake_join: None,
        }
    }

    fn reveal_core(&self) -> Res<Vec<u8>> {
        let mut r = crypto::x25519_public(&crypto::unhex(&self.x_seed).unwrap_or_default())?;
        r.extend(crypto::unhex(&self.nonce).unwrap_or_default());
        Ok(r)
    }

    pub fn commit(&self) -> Res<Vec<u8>> {
        Ok(commit_of(&self.reveal_core()?))
    }

    fn keys(&self, key_slot: &[u8]) -> Res<Keys> {
        if key_slot.len() < 48 {
            return Err(CoreError::BadInvite);
        }
        let shared = crypto::x25519(&crypto::unhex(&self.x_seed).unwrap_or_default(), &key_slot[..32])?;
        Ok(keys(&shared, &crypto::unb64(&self.link.s).unwrap_or_default(), &self.commit()?, key_slot, &self.reveal_core()?))
    }

    fn reveal(&self, k: &Keys) -> Res<Vec<u8>> {
        let public = crypto::ed25519_public(&crypto::unhex(&self.device_seed).unwrap_or_default())?;
        let j = Joiner {
            name: self.name.clone(),
            member_id: self.member_id.clone(),
            device_id: self.device_id.clone(),
            device_key: crypto::hex(&public),
            token_hash: crypto::hex(&crypto::sha256(self.token.as_bytes())),
            wrap_key: crypto::hex(&crypto::x25519_public(&crypto::unhex(&self.wrap_seed).unwrap_or_default())?),
        };
        let mut r = self.reveal_core()?;
        r.extend(crypto::seal(&k.reveal, b"reveal", &serde_json::to_vec(&j).expect("joiner json"))?);
        Ok(r)
    }

    /// One pass over the mailbox slots.
    pub fn step(&self, slots: &MailboxSlots) -> Res<JoinStep> {
        if let Some(c) = &slots.commit {
            if *c != self.commit()? {
                return Err(CoreError::BadInvite);
            }
        }
        let Some(key) = &slots.key else { return Ok(JoinStep::Waiting) };
        let k = self.keys(key)?;
        let mine = self.reveal_core()?;
        match &slots.reveal {
            Some(r) if r.len() >= 48 && r[..48] == mine[..] => {}
            Some(_) => return Err(CoreError::BadInvite),
            None => return Ok(JoinStep::PostReveal { bytes: self.reveal(&k)? }),
        }
        match &slots.payload {
            Some(p) if crypto::open(&k.payload, b"payload", p).is_some() => Ok(JoinStep::Ready),
            Some(_) => Err(CoreError::BadInvite),
            None => Ok(JoinStep::ShowCode { code: k.code }),
        }
    }

    pub fn payload(&self, slots: &MailboxSlots) -> Res<Payload> {
        let key = slots.key.as_ref().ok_or(CoreError::NotReady)?;
        let k = self.keys(key)?;
        let p = slots.payload.as_ref().ok_or(CoreError::NotReady)?;
        let plain = crypto::open(&k.payload, b"payload", p).ok_or(CoreError::BadInvite)?;
        serde_json::from_slice(&plain).map_err(|_| CoreError::BadInvite)
    }

    pub fn open_signup(&self, key_slot: &[u8], sealed: &[u8]) -> Res<String> {
        let k = self.keys(key_slot)?;
        let p = crypto::open(&k.signup, b"signup", sealed).ok_or(CoreError::BadInvite)?;
        String::from_utf8(p).map_err(|_| CoreError::BadInvite)
    }

    /// The joiner's store built from the host's payload, with this device's own identity.
    pub fn state(&self, p: &Payload) -> State {
        let mut s = State { vault: p.vault, list_id: p.list_id.clone(), ..Default::default() };
        for op in &p.ops {
            s.apply(op);
        }
        s.device_id = self.device_id.clone();
        s.device_seed = self.device_seed.clone();
        s.wrap_seed = self.wrap_seed.clone();
        s.member_id = if p.vault {
            s.devices.iter().find(|d| d.id == self.device_id).map(|d| d.member_id.clone()).unwrap_or_default()
        } else {
            self.member_id.clone()
        };
        s.relay_url = p.relay_url.clone();
        s.group_id = p.group_id.clone();
        s.token = Some(self.token.clone());
        s.cursor = p.cursor;
        s.log_high_water = p.cursor;
        s.epochs = p.epochs.clone();
        s.records = p.records.clone();
        s
    }
}

/// A link invite being joined, persisted under filesDir/lists/.joins/<mailbox id>.
pub struct InviteJoinImpl {
    pub files_dir: PathBuf,
    pub dir: PathBuf,
    pub state: Mutex<Option<JoinState>>,
}

pub fn joins_dir(files_dir: &Path) -> PathBuf {
    files_dir.join("lists").join(".joins")
}

pub fn load_join(files_dir: &Path, dir: &Path) -> Res<Option<InviteJoinImpl>> {
    let Some(b) = store::load(dir)? else { return Ok(None) };
    let st: JoinState = serde_json::from_slice(&b).map_err(|e| CoreError::Corrupt(format!("saved state is unreadable: {e}")))?;
    Ok(Some(InviteJoinImpl { files_dir: files_dir.to_path_buf(), dir: dir.to_path_buf(), state: Mutex::new(Some(st)) }))
}

impl InviteJoinImpl {
    pub fn save(&self, st: &JoinState) -> Res<()> {
        store::save(&self.dir, &serde_json::to_vec(st).expect("join json"))
    }

    pub fn get(&self) -> Res<JoinState> {
        self.state.lock().unwrap().clone().ok_or(CoreError::BadInvite)
    }

    pub fn list_dir(&self, list_id: &str) -> PathBuf {
        self.files_dir.join("lists").join(list_id)
    }

    pub fn finish(&self, slots: &MailboxSlots) -> Res<Arc<TasksCore>> {
        let mut st = self.get()?;
        if let Some(id) = &st.finished {
            return TasksCore::open_dir(&self.list_dir(id), None);
        }
        let p = st.payload(slots)?;
        if p.vault {
            return Err(CoreError::WrongKind);
        }
        let dir = self.list_dir(&p.list_id);
        // Only a local copy this device was taken off (left or removed) is replaced.
        let core = TasksCore::open_replacing(&dir, st.state(&p), crate::people::is_removed)?;
        st.finished = Some(p.list_id.clone());
        st.signup_code = p.signup_code.clone();
        self.save(&st)?;
        *self.state.lock().unwrap() = Some(st);
        Ok(core)
    }
}

// ---------------------------------------------------------------- pairing this device's vault

fn pair_join(s: &State) -> Option<JoinState> {
    s.records.get("pair_join").and_then(|v| serde_json::from_value(v.clone()).ok())
}

fn pair_info(j: &JoinState) -> Res<PairJoinInfo> {
    Ok(PairJoinInfo { relay_url: j.link.r.clone(), mailbox_id: j.link.m.clone(), write_token: j.link.w.clone(), pake_join: j.pake_join.clone(), commit: j.commit()? })
}

fn other_devices(s: &State) -> bool {
    s.devices.iter().any(|d| d.active && !d.recovery && d.id != s.device_id)
}

impl TasksCore {
    /// Starts joining another device's vault from its pairing link.
    pub fn pairing_join_start(&self, link: String, device_name: String) -> Res<PairJoinInfo> {
        self.vault_only()?;
        let l = parse_link(&link)?;
        if l.k != "vault" {
            return Err(CoreError::BadInvite);
        }
        let name: String = device_name.trim().chars().take(80).collect();
        let name = if name.is_empty() { "Android device".to_string() } else { name };
        self.write(|s| {
            if other_devices(s) {
                return Err(CoreError::VaultHasDevices);
            }
            let j = match pair_join(s) {
                Some(j) if j.link.m == l.m => j,
                _ => JoinState::new(l, name),
            };
            s.records.insert("pair_join".into(), serde_json::to_value(&j).expect("join json"));
            pair_info(&j)
        })
    }

    /// Starts joining another device's vault from a typed code "NNN NNN" and the host's SPAKE2 point.
    pub fn pairing_join_start_code(&self, relay_url: String, code: String, mailbox_id: String, write_token: String, pake_host: Vec<u8>, device_name: String) -> Res<PairJoinInfo> {
        self.vault_only()?;
        let digits: String = code.chars().filter(|c| !c.is_whitespace()).collect();
        if digits.len() != 6 || !digits.bytes().all(|b| b.is_ascii_digit()) || mailbox_id.is_empty() {
            return Err(CoreError::BadInvite);
        }
        let secret_digits = &digits[3..];
        let (scalar, point) = crate::pake::start(false, secret_digits, &mailbox_id)?;
        let secret = crate::pake::finish(false, secret_digits, &mailbox_id, &scalar, &point, &pake_host)?;
        let name: String = device_name.trim().chars().take(80).collect();
        let name = if name.is_empty() { "Android device".to_string() } else { name };
        self.write(|s| {
            if other_devices(s) {
                return Err(CoreError::VaultHasDevices);
            }
            let link = Link { v: 1, r: relay_url, m: mailbox_id, w: write_token, s: crypto::b64url(&secret), l: String::new(), k: "vault".into() };
            let mut j = JoinState::new(link, name);
            j.pake_join = Some(point);
            s.records.insert("pair_join".into(), serde_json::to_value(&j).expect("join json"));
            pair_info(&j)
        })
    }

    pub fn pairing_join_pending(&self) -> Res<Option<PairJoinInfo>> {
        self.read(|s| pair_join(s).map(|j| pair_info(&j)).transpose())
    }

    pub fn pairing_join_step(&self, slots: MailboxSlots) -> Res<JoinStep> {
        let j = self.read(|s| pair_join(s).ok_or(CoreError::NotFound))?;
        let step = j.step(&slots)?;
        Ok(match step {
            JoinStep::Ready => JoinStep::Ready,
            other => other,
        })
    }

    /// Replaces this device's vault by the host's: the same account, this device added to it.
    pub fn pairing_join_finish(&self, slots: MailboxSlots) -> Res<()> {
        self.write(|s| {
            let j = pair_join(s).ok_or(CoreError::NotFound)?;
            if other_devices(s) {
                return Err(CoreError::VaultHasDevices);
            }
            let p = j.payload(&slots)?;
            if !p.vault {
                return Err(CoreError::BadInvite);
            }
            let mut next = j.state(&p);
            if !next.devices.iter().any(|d| d.id == next.device_id && d.active) {
                return Err(CoreError::NotReady);
            }
            next.records.insert(format!("device_name:{}", next.device_id), serde_json::Value::String(j.name.clone()));
            *s = next;
            Ok(())
        })
    }

    pub fn pairing_join_cancel(&self) -> Res<()> {
        self.write(|s| {
            s.records.remove("pair_join");
            Ok(())
        })
    }
}
