// List metadata, the member ledger as this store sees it, devices, removal marks, relay settings and the
// epoch keys of a store (core-spec 3.3 and the local half of 3.4).
use crate::api::list_name;
use crate::core::TasksCore;
use crate::crypto;
use crate::error::{CoreError, Res};
use crate::gen_types::*;
use crate::model::State;

const MEMBER_NAME_MAX: usize = 80;

fn active_me(s: &State) -> Res<()> {
    match s.me() {
        Some(m) if m.active => Ok(()),
        _ => Err(CoreError::NotAllowed),
    }
}

pub(crate) fn is_removed(s: &State) -> bool {
    let me_gone = !s.me().map(|m| m.active).unwrap_or(false);
    let device_gone = !s.devices.iter().any(|d| d.id == s.device_id && d.active);
    s.removed_mark || me_gone || device_gone
}

/// Takes a member off the list: the member and their devices become inactive, the devices wait to be
/// revoked on the relay, and the list key is due for a change.
fn deactivate(s: &mut State, member_id: &str) {
    if let Some(m) = s.members.iter_mut().find(|m| m.id == member_id) {
        m.active = false;
    }
    s.emit_member(member_id);
    let ids: Vec<String> = s.devices.iter().filter(|d| d.member_id == member_id && d.active).map(|d| d.id.clone()).collect();
    for id in ids {
        s.devices.iter_mut().find(|d| d.id == id).unwrap().active = false;
        s.emit_device(&id);
        if !s.pending_revokes.contains(&id) {
            s.pending_revokes.push(id);
        }
    }
}

impl TasksCore {
    pub fn list_info(&self) -> Res<ListInfo> {
        self.read(|s| Ok(ListInfo { list_id: s.list_id.clone(), name: s.name.clone(), deleted: s.deleted }))
    }

    pub fn rename_list(&self, name: String) -> Res<()> {
        let name = list_name(&name)?;
        self.write(|s| {
            active_me(s)?;
            s.name = name;
            s.emit_list();
            Ok(())
        })
    }

    /// Deleting the whole list is the owner's (core-spec 3.3; Settings offers it to the owner).
    pub fn delete_list(&self) -> Res<()> {
        self.write(|s| {
            active_me(s)?;
            if s.my_role() != Role::Owner {
                return Err(CoreError::NotOwner);
            }
            s.deleted = true;
            s.emit_list();
            Ok(())
        })
    }

    pub fn restore_list(&self) -> Res<()> {
        self.write(|s| {
            active_me(s)?;
            s.deleted = false;
            s.emit_list();
            Ok(())
        })
    }

    /// Leaves the list: the owner must hand the list over first.
    pub fn leave_list(&self) -> Res<()> {
        self.write(|s| {
            active_me(s)?;
            if s.my_role() == Role::Owner {
                return Err(CoreError::NotAllowed);
            }
            let me = s.member_id.clone();
            deactivate(s, &me);
            Ok(())
        })
    }

    pub fn removed(&self) -> Res<bool> {
        self.read(|s| Ok(is_removed(s)))
    }

    pub fn mark_removed(&self) -> Res<()> {
        self.write(|s| {
            s.removed_mark = true;
            Ok(())
        })
    }

    pub fn mark_removed_by_vault(&self) -> Res<()> {
        self.mark_removed()
    }

    pub fn clear_removed_mark(&self) -> Res<()> {
        if !self.read(|s| Ok(s.removed_mark))? {
            return Ok(());
        }
        self.write(|s| {
            s.removed_mark = false;
            Ok(())
        })
    }

    pub fn members(&self) -> Res<Vec<MemberInfo>> {
        self.read(|s| {
            Ok(s.members
                .iter()
                .map(|m| MemberInfo {
                    member_id: m.id.clone(),
                    name: m.name.clone(),
                    role: m.role,
                    active: m.active,
                    devices: s.devices.iter().filter(|d| d.member_id == m.id && d.active && !d.recovery).count() as u32,
                    is_you: m.id == s.member_id,
                })
                .collect())
        })
    }

    pub fn my_role(&self) -> Res<Role> {
        self.read(|s| Ok(s.my_role()))
    }

    pub fn set_my_name(&self, name: String) -> Res<()> {
        let n = name.trim().to_string();
        if n.is_empty() || n.chars().count() > MEMBER_NAME_MAX {
            return Err(CoreError::InvalidName);
        }
        self.write(|s| {
            active_me(s)?;
            let me = s.member_id.clone();
            s.members.iter_mut().find(|m| m.id == me).ok_or(CoreError::NotFound)?.name = Some(n);
            s.emit_member(&me);
            Ok(())
        })
    }

    /// The owner makes members admins or plain members; ownership moves only by transfer_owner.
    pub fn set_role(&self, member_id: String, role: Role) -> Res<()> {
        self.write(|s| {
            active_me(s)?;
            if s.my_role() != Role::Owner {
                return Err(CoreError::NotOwner);
            }
            if role == Role::Owner || member_id == s.member_id {
                return Err(CoreError::NotAllowed);
            }
            let m = s.members.iter_mut().find(|m| m.id == member_id && m.active).ok_or(CoreError::NotFound)?;
            m.role = role;
            s.emit_member(&member_id);
            Ok(())
        })
    }

    /// Makes another active member the owner; the old owner stays an admin.
    pub fn transfer_owner(&self, member_id: String) -> Res<()> {
        self.write(|s| {
            active_me(s)?;
            if s.my_role() != Role::Owner {
                return Err(CoreError::NotOwner);
            }
            if member_id == s.member_id {
                return Ok(());
            }
            let m = s.members.iter_mut().find(|m| m.id == member_id && m.active).ok_or(CoreError::NotFound)?;
            m.role = Role::Owner;
            let me = s.member_id.clone();
            s.members.iter_mut().find(|m| m.id == me).unwrap().role = Role::Admin;
            s.emit_member(&member_id);
            s.emit_member(&me);
            Ok(())
        })
    }

    /// The owner removes anyone else; an admin removes plain members.
    pub fn remove_member(&self, member_id: String) -> Res<()> {
        self.write(|s| {
            active_me(s)?;
            let target = s.member(&member_id).filter(|m| m.active).ok_or(CoreError::NotFound)?.role;
            if member_id == s.member_id || target == Role::Owner {
                return Err(CoreError::NotAllowed);
            }
            match (s.my_role(), target) {
                (Role::Owner, _) | (Role::Admin, Role::Member) => {}
                (Role::Admin, _) => return Err(CoreError::NotOwner),
                _ => return Err(CoreError::NotAdmin),
            }
            deactivate(s, &member_id);
            s.device_left_here();
            Ok(())
        })
    }

    pub fn active_devices(&self) -> Res<Vec<DeviceRecord>> {
        self.read(|s| {
            Ok(s.devices
                .iter()
                .filter(|d| d.active)
                .map(|d| DeviceRecord { device_id: d.id.clone(), member_id: d.member_id.clone(), has_wrapping_key: !d.wrap.is_empty(), recovery: d.recovery })
                .collect())
        })
    }

    /// This member's recovery devices: on a shared list each account keeps its own.
    pub fn recovery_devices(&self) -> Res<Vec<String>> {
        self.read(|s| Ok(s.devices.iter().filter(|d| d.active && d.recovery && d.member_id == s.member_id).map(|d| d.id.clone()).collect()))
    }

    /// This device's member name on the relay: the list member id.
    pub fn my_relay_member(&self) -> Res<Option<String>> {
        self.read(|s| Ok(Some(s.member_id.clone())))
    }

    pub fn relay_member(&self, member_id: String) -> Res<Option<String>> {
        self.read(|s| Ok(s.member(&member_id).map(|m| m.id.clone())))
    }

    pub fn pending_revokes(&self) -> Res<Vec<String>> {
        self.read(|s| Ok(s.pending_revokes.clone()))
    }

    pub fn confirm_revoked(&self, device_id: String) -> Res<()> {
        self.write(|s| {
            s.pending_revokes.retain(|d| *d != device_id);
            Ok(())
        })
    }

    pub fn rotation_due(&self) -> Res<RotationDue> {
        self.read(|s| {
            let due = s.rotation_due();
            Ok(RotationDue { due, by_this_device: due && s.rotation_by_me })
        })
    }

    /// Starts a new epoch with a fresh key; the devices still on the list receive it with the next push.
    pub fn rotate_keys(&self) -> Res<u64> {
        self.write(|s| {
            active_me(s)?;
            if s.my_role() == Role::Member {
                return Err(CoreError::NotAdmin);
            }
            let epoch = s.epochs.keys().max().copied().unwrap_or(0) + 1;
            let key = crypto::random(32);
            let others: Vec<(String, String)> =
                s.devices.iter().filter(|d| d.active && d.id != s.device_id).map(|d| (d.id.clone(), d.wrap.clone())).collect();
            let missing: Vec<String> = others.iter().filter(|(_, w)| w.is_empty()).map(|(id, _)| id.clone()).collect();
            if !missing.is_empty() {
                return Err(CoreError::DevicesNotReady(missing));
            }
            for (id, wrap) in others {
                let (eph, sealed) = crate::model::wrap_epoch(&wrap, epoch, &key).ok_or(CoreError::DevicesNotReady(vec![id.clone()]))?;
                s.outbox.push(crate::model::Op::EpochKey { epoch, device_id: id, eph, sealed });
            }
            s.outbox.push(crate::model::Op::Rotated { epoch });
            s.epochs.insert(epoch, crypto::hex(&key));
            s.rotation_by_me = false;
            Ok(epoch)
        })
    }

    pub fn unpair_device(&self, device_id: String) -> Res<()> {
        self.write(|s| {
            active_me(s)?;
            let d = s.devices.iter_mut().find(|d| d.id == device_id).ok_or(CoreError::NotFound)?;
            if d.active {
                d.active = false;
                s.emit_device(&device_id);
                if !s.pending_revokes.contains(&device_id) {
                    s.pending_revokes.push(device_id.clone());
                }
                s.device_left_here();
            }
            Ok(())
        })
    }

    pub fn unpair_status(&self, device_id: String) -> Res<UnpairStatus> {
        self.read(|s| {
            let d = s.devices.iter().find(|d| d.id == device_id);
            let pending = s.rotation_pending();
            // Epochs whose keys still wait in the outbox are not on the relay yet.
            let waiting: Vec<u64> = s.outbox.iter().filter_map(|o| if let crate::model::Op::Rotated { epoch } = o { Some(*epoch) } else { None }).collect();
            let on_relay = s.epochs.keys().filter(|e| !waiting.contains(e)).max().copied().unwrap_or(0);
            Ok(UnpairStatus {
                // Inactive, and the op that says so has left the outbox (the flush pushed it).
                unpaired_on_relay: d
                    .map(|d| !d.active && !s.outbox.iter().any(|o| matches!(o, crate::model::Op::Device { device } if device.id == d.id)))
                    .unwrap_or(false),
                rotated_on_relay: !s.rotation_due() && !pending,
                rotation_pending: pending,
                never_added: d.is_none(),
                epoch_on_relay: on_relay,
            })
        })
    }

    pub fn sync_paused(&self) -> Res<bool> {
        self.read(|s| Ok(s.sync_paused))
    }

    pub fn set_sync_paused(&self, paused: bool) -> Res<()> {
        self.write(|s| {
            s.sync_paused = paused;
            Ok(())
        })
    }

    pub fn sync_info(&self) -> Res<SyncInfo> {
        self.read(|s| {
            Ok(SyncInfo {
                list_id: s.list_id.clone(),
                list_name: s.name.clone(),
                device_id: s.device_id.clone(),
                configured: s.relay_url.is_some() && s.group_id.is_some() && s.token.is_some(),
                relay_url: s.relay_url.clone(),
                group_id: s.group_id.clone(),
                cursor: s.cursor,
            })
        })
    }

    /// A fresh relay bearer token (32 random bytes, base64url) and its SHA-256.
    pub fn new_token(&self) -> Res<TokenPair> {
        let token = crypto::b64url(&crypto::random(32));
        let token_hash = crypto::sha256(token.as_bytes());
        Ok(TokenPair { token, token_hash })
    }

    pub fn relay_token(&self) -> Res<Option<String>> {
        self.read(|s| Ok(s.token.clone()))
    }

    pub fn configure_relay(&self, relay_url: String, group_id: String, token: String) -> Res<()> {
        if relay_url.is_empty() || group_id.is_empty() || token.is_empty() {
            return Err(CoreError::InvalidInput);
        }
        self.write(|s| {
            if s.relay_url.is_none() {
                s.outbox = crate::sync::all_ops(s);
            }
            s.relay_url = Some(relay_url);
            s.group_id = Some(group_id);
            s.token = Some(token);
            Ok(())
        })
    }

    /// This device's Ed25519 public key (32 bytes).
    pub fn device_key(&self) -> Res<Vec<u8>> {
        self.read(|s| crypto::ed25519_public(&crypto::unhex(&s.device_seed).ok_or(CoreError::Corrupt("device key".into()))?))
    }

    pub fn held_epochs(&self) -> Res<Vec<u64>> {
        self.read(|s| Ok(s.epochs.keys().copied().collect()))
    }

    pub fn install_epoch(&self, epoch: u64, key: Vec<u8>) -> Res<()> {
        crypto::check_key(&key)?;
        self.write(|s| {
            s.add_epoch_key(epoch, crypto::hex(&key));
            Ok(())
        })
    }

    pub fn sealing_epoch(&self) -> Res<u64> {
        self.read(|s| Ok(s.epochs.keys().max().copied().unwrap_or(0)))
    }
}
