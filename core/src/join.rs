// The joiner-side objects: InviteJoin (a list invite by link, core-spec 3.6) and JoiningList (a list
// joined through the vault's requests between own devices, joining.rs).
use std::sync::Arc;

use crate::core::TasksCore;
use crate::enums::JoinStep;
use crate::error::{CoreError, Res};
use crate::gen_types::MailboxSlots;
use crate::invite::InviteJoinImpl;

pub struct InviteJoin(pub InviteJoinImpl);
pub struct JoiningList(pub crate::joining::JoiningImpl);

impl InviteJoin {
    pub fn already_joined(&self) -> Res<Option<Arc<TasksCore>>> {
        let st = self.0.get()?;
        match st.finished {
            Some(id) => Ok(Some(TasksCore::open_dir(&self.0.list_dir(&id), None)?)),
            None => Ok(None),
        }
    }

    /// Forgets the join and its secrets.
    pub fn cancel(&self) -> Res<()> {
        *self.0.state.lock().unwrap() = None;
        match std::fs::remove_dir_all(&self.0.dir) {
            Ok(()) => Ok(()),
            Err(e) if e.kind() == std::io::ErrorKind::NotFound => Ok(()),
            Err(e) => Err(e.into()),
        }
    }

    /// The mailbox is gone: the finished join is forgotten.
    pub fn cleaned_up(&self) -> Res<()> {
        self.cancel()
    }

    pub fn commit_slot(&self) -> Res<Vec<u8>> {
        self.0.get()?.commit()
    }

    pub fn finish(&self, slots: MailboxSlots) -> Res<Arc<TasksCore>> {
        self.0.finish(&slots)
    }

    pub fn invite_open_signup_pass(&self, sealed: Vec<u8>) -> Res<String> {
        let st = self.0.get()?;
        let key = st.key_slot.clone().ok_or(CoreError::NotReady)?;
        st.open_signup(&key, &sealed)
    }

    pub fn mailbox_id(&self) -> Res<String> {
        Ok(self.0.get()?.link.m)
    }

    pub fn needs_cleanup(&self) -> Res<bool> {
        Ok(self.0.state.lock().unwrap().as_ref().map(|s| s.finished.is_some()).unwrap_or(false))
    }

    pub fn relay_token(&self) -> Res<String> {
        Ok(self.0.get()?.token)
    }

    pub fn relay_url(&self) -> Res<String> {
        Ok(self.0.get()?.link.r)
    }

    pub fn signup_code(&self) -> Res<Option<String>> {
        Ok(self.0.get()?.signup_code)
    }

    pub fn step(&self, slots: MailboxSlots) -> Res<JoinStep> {
        let mut st = self.0.get()?;
        let step = st.step(&slots)?;
        if slots.key.is_some() && st.key_slot != slots.key {
            st.key_slot = slots.key.clone();
            self.0.save(&st)?;
            *self.0.state.lock().unwrap() = Some(st);
        }
        Ok(step)
    }

    pub fn write_token(&self) -> Res<String> {
        Ok(self.0.get()?.link.w)
    }
}

impl JoiningList {
    pub fn cancel(&self) -> Res<()> {
        self.0.cancel()
    }
    pub fn join(&self, payload: String) -> Res<Arc<TasksCore>> {
        self.0.join(payload, None)
    }
    pub fn join_over_cut_off(&self, payload: String, cut_off_device: String) -> Res<Arc<TasksCore>> {
        self.0.join(payload, Some(cut_off_device))
    }
    pub fn join_request(&self) -> Res<String> {
        self.0.join_request()
    }
}
