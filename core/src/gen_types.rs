// Generated from the Kotlin bindings (src/main/java/uniffi/tasks_core/FfiConverterType*.kt): every record
// and flat enum with its wire order. Do not edit by hand.
use serde::{Deserialize, Serialize};
use std::collections::BTreeMap;
use std::sync::Arc;
use crate::wire::{Reader, Wire};
use crate::error::CoreError;
#[allow(unused_imports)] use crate::enums::*;
use crate::core::TasksCore;
#[allow(unused_imports)] use crate::join::{InviteJoin, JoiningList};

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct Abandoned {
    pub removed_member: Option<String>,
    pub revoke_device: Option<String>,
}
impl Wire for Abandoned {
    fn write(&self, w: &mut Vec<u8>) { self.removed_member.write(w); self.revoke_device.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(Abandoned { removed_member: Wire::read(r)?, revoke_device: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct AccountRecord {
    pub email_display: String,
    pub token: String,
    pub generation: u64,
    pub words_confirmed: bool,
    pub migration_step: u8,
}
impl Wire for AccountRecord {
    fn write(&self, w: &mut Vec<u8>) { self.email_display.write(w); self.token.write(w); self.generation.write(w); self.words_confirmed.write(w); self.migration_step.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(AccountRecord { email_display: Wire::read(r)?, token: Wire::read(r)?, generation: Wire::read(r)?, words_confirmed: Wire::read(r)?, migration_step: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct ApplyReport {
    pub applied: u32,
    pub rejected: u32,
    pub changed: bool,
    pub last_seq: u64,
}
impl Wire for ApplyReport {
    fn write(&self, w: &mut Vec<u8>) { self.applied.write(w); self.rejected.write(w); self.changed.write(w); self.last_seq.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(ApplyReport { applied: Wire::read(r)?, rejected: Wire::read(r)?, changed: Wire::read(r)?, last_seq: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct Assignee {
    pub member_id: String,
    pub initials: String,
}
impl Wire for Assignee {
    fn write(&self, w: &mut Vec<u8>) { self.member_id.write(w); self.initials.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(Assignee { member_id: Wire::read(r)?, initials: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct AttachmentInfo {
    pub id: String,
    pub name: String,
    pub media_type: String,
    pub size: u64,
    pub sha256: String,
    pub key: Vec<u8>,
    pub file_id: String,
    pub chunks: u64,
    pub thumb_file_id: Option<String>,
    pub kind: AttachmentKind,
    pub added_by: String,
    pub added_on: String,
    pub edited_by: Option<String>,
    pub edited_on: Option<String>,
}
impl Wire for AttachmentInfo {
    fn write(&self, w: &mut Vec<u8>) { self.id.write(w); self.name.write(w); self.media_type.write(w); self.size.write(w); self.sha256.write(w); self.key.write(w); self.file_id.write(w); self.chunks.write(w); self.thumb_file_id.write(w); self.kind.write(w); self.added_by.write(w); self.added_on.write(w); self.edited_by.write(w); self.edited_on.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(AttachmentInfo { id: Wire::read(r)?, name: Wire::read(r)?, media_type: Wire::read(r)?, size: Wire::read(r)?, sha256: Wire::read(r)?, key: Wire::read(r)?, file_id: Wire::read(r)?, chunks: Wire::read(r)?, thumb_file_id: Wire::read(r)?, kind: Wire::read(r)?, added_by: Wire::read(r)?, added_on: Wire::read(r)?, edited_by: Wire::read(r)?, edited_on: Wire::read(r)? }) }
}

#[derive(Clone, Copy, Debug, PartialEq, Eq, PartialOrd, Ord, Serialize, Deserialize)]
pub enum AttachmentKind { File, Text }
impl Wire for AttachmentKind {
    fn write(&self, w: &mut Vec<u8>) { (*self as i32 + 1).write(w) }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { match i32::read(r)? { 1 => Ok(AttachmentKind::File), 2 => Ok(AttachmentKind::Text), _ => Err(CoreError::InvalidInput) } }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct BlindRequest {
    pub blinded: Vec<u8>,
    pub secret: Vec<u8>,
}
impl Wire for BlindRequest {
    fn write(&self, w: &mut Vec<u8>) { self.blinded.write(w); self.secret.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(BlindRequest { blinded: Wire::read(r)?, secret: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct CalendarDay {
    pub date: String,
    pub dots: Vec<String>,
    pub total: u32,
    pub overdue: bool,
}
impl Wire for CalendarDay {
    fn write(&self, w: &mut Vec<u8>) { self.date.write(w); self.dots.write(w); self.total.write(w); self.overdue.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(CalendarDay { date: Wire::read(r)?, dots: Wire::read(r)?, total: Wire::read(r)?, overdue: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct CalendarMonth {
    pub days: Vec<CalendarDay>,
    pub week_starts_on: String,
}
impl Wire for CalendarMonth {
    fn write(&self, w: &mut Vec<u8>) { self.days.write(w); self.week_starts_on.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(CalendarMonth { days: Wire::read(r)?, week_starts_on: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct CategoryInfo {
    pub id: String,
    pub name: String,
    pub color: String,
}
impl Wire for CategoryInfo {
    fn write(&self, w: &mut Vec<u8>) { self.id.write(w); self.name.write(w); self.color.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(CategoryInfo { id: Wire::read(r)?, name: Wire::read(r)?, color: Wire::read(r)? }) }
}

#[derive(Clone, Copy, Debug, PartialEq, Eq, PartialOrd, Ord, Serialize, Deserialize)]
pub enum ChunkPart { File, Thumbnail }
impl Wire for ChunkPart {
    fn write(&self, w: &mut Vec<u8>) { (*self as i32 + 1).write(w) }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { match i32::read(r)? { 1 => Ok(ChunkPart::File), 2 => Ok(ChunkPart::Thumbnail), _ => Err(CoreError::InvalidInput) } }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct CodeSetup {
    pub write_token: String,
    pub pake_host: Vec<u8>,
}
impl Wire for CodeSetup {
    fn write(&self, w: &mut Vec<u8>) { self.write_token.write(w); self.pake_host.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(CodeSetup { write_token: Wire::read(r)?, pake_host: Wire::read(r)? }) }
}

#[derive(Clone, Copy, Debug, PartialEq, Eq, PartialOrd, Ord, Serialize, Deserialize)]
pub enum DateRange { Today, Week, Month, Upcoming }
impl Wire for DateRange {
    fn write(&self, w: &mut Vec<u8>) { (*self as i32 + 1).write(w) }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { match i32::read(r)? { 1 => Ok(DateRange::Today), 2 => Ok(DateRange::Week), 3 => Ok(DateRange::Month), 4 => Ok(DateRange::Upcoming), _ => Err(CoreError::InvalidInput) } }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct Deletion {
    pub picks: Vec<DeletionPick>,
    pub done: Vec<String>,
}
impl Wire for Deletion {
    fn write(&self, w: &mut Vec<u8>) { self.picks.write(w); self.done.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(Deletion { picks: Wire::read(r)?, done: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct DeletionPick {
    pub list_id: String,
    pub member_id: String,
}
impl Wire for DeletionPick {
    fn write(&self, w: &mut Vec<u8>) { self.list_id.write(w); self.member_id.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(DeletionPick { list_id: Wire::read(r)?, member_id: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct DeviceRecord {
    pub device_id: String,
    pub member_id: String,
    pub has_wrapping_key: bool,
    pub recovery: bool,
}
impl Wire for DeviceRecord {
    fn write(&self, w: &mut Vec<u8>) { self.device_id.write(w); self.member_id.write(w); self.has_wrapping_key.write(w); self.recovery.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(DeviceRecord { device_id: Wire::read(r)?, member_id: Wire::read(r)?, has_wrapping_key: Wire::read(r)?, recovery: Wire::read(r)? }) }
}

#[derive(Clone, Copy, Debug, PartialEq, Eq, PartialOrd, Ord, Serialize, Deserialize)]
pub enum InviteKind { List, Vault }
impl Wire for InviteKind {
    fn write(&self, w: &mut Vec<u8>) { (*self as i32 + 1).write(w) }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { match i32::read(r)? { 1 => Ok(InviteKind::List), 2 => Ok(InviteKind::Vault), _ => Err(CoreError::InvalidInput) } }
}

#[derive(Clone, Copy, Debug, PartialEq, Eq, PartialOrd, Ord, Serialize, Deserialize)]
pub enum InviteStage { Created, Posted, Confirming, Held, Registered, PayloadSent, Abandoned }
impl Wire for InviteStage {
    fn write(&self, w: &mut Vec<u8>) { (*self as i32 + 1).write(w) }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { match i32::read(r)? { 1 => Ok(InviteStage::Created), 2 => Ok(InviteStage::Posted), 3 => Ok(InviteStage::Confirming), 4 => Ok(InviteStage::Held), 5 => Ok(InviteStage::Registered), 6 => Ok(InviteStage::PayloadSent), 7 => Ok(InviteStage::Abandoned), _ => Err(CoreError::InvalidInput) } }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct ListFilter {
    pub range: DateRange,
    pub overdue_only: bool,
    pub mine: bool,
    pub day: Option<String>,
}
impl Wire for ListFilter {
    fn write(&self, w: &mut Vec<u8>) { self.range.write(w); self.overdue_only.write(w); self.mine.write(w); self.day.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(ListFilter { range: Wire::read(r)?, overdue_only: Wire::read(r)?, mine: Wire::read(r)?, day: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct ListInfo {
    pub list_id: String,
    pub name: String,
    pub deleted: bool,
}
impl Wire for ListInfo {
    fn write(&self, w: &mut Vec<u8>) { self.list_id.write(w); self.name.write(w); self.deleted.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(ListInfo { list_id: Wire::read(r)?, name: Wire::read(r)?, deleted: Wire::read(r)? }) }
}

#[derive(Clone)]
pub struct ListOpening {
    pub list_id: String,
    pub core: Option<Arc<TasksCore>>,
    pub error: Option<String>,
}
impl Wire for ListOpening {
    fn write(&self, w: &mut Vec<u8>) { self.list_id.write(w); self.core.write(w); self.error.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(ListOpening { list_id: Wire::read(r)?, core: Wire::read(r)?, error: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct MailboxSlots {
    pub commit: Option<Vec<u8>>,
    pub key: Option<Vec<u8>>,
    pub reveal: Option<Vec<u8>>,
    pub payload: Option<Vec<u8>>,
    pub pake_host: Option<Vec<u8>>,
    pub pake_join: Option<Vec<u8>>,
}
impl Wire for MailboxSlots {
    fn write(&self, w: &mut Vec<u8>) { self.commit.write(w); self.key.write(w); self.reveal.write(w); self.payload.write(w); self.pake_host.write(w); self.pake_join.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(MailboxSlots { commit: Wire::read(r)?, key: Wire::read(r)?, reveal: Wire::read(r)?, payload: Wire::read(r)?, pake_host: Wire::read(r)?, pake_join: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct MemberInfo {
    pub member_id: String,
    pub name: Option<String>,
    pub role: Role,
    pub active: bool,
    pub devices: u32,
    pub is_you: bool,
}
impl Wire for MemberInfo {
    fn write(&self, w: &mut Vec<u8>) { self.member_id.write(w); self.name.write(w); self.role.write(w); self.active.write(w); self.devices.write(w); self.is_you.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(MemberInfo { member_id: Wire::read(r)?, name: Wire::read(r)?, role: Wire::read(r)?, active: Wire::read(r)?, devices: Wire::read(r)?, is_you: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct NewAttachment {
    pub id: String,
    pub name: String,
    pub media_type: String,
    pub size: u64,
    pub sha256: String,
    pub key: Vec<u8>,
    pub file_id: String,
    pub chunks: u64,
    pub thumb_file_id: Option<String>,
    pub kind: AttachmentKind,
}
impl Wire for NewAttachment {
    fn write(&self, w: &mut Vec<u8>) { self.id.write(w); self.name.write(w); self.media_type.write(w); self.size.write(w); self.sha256.write(w); self.key.write(w); self.file_id.write(w); self.chunks.write(w); self.thumb_file_id.write(w); self.kind.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(NewAttachment { id: Wire::read(r)?, name: Wire::read(r)?, media_type: Wire::read(r)?, size: Wire::read(r)?, sha256: Wire::read(r)?, key: Wire::read(r)?, file_id: Wire::read(r)?, chunks: Wire::read(r)?, thumb_file_id: Wire::read(r)?, kind: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct OpenInvite {
    pub mailbox_id: String,
    pub link: String,
    pub write_hash: Vec<u8>,
    pub stage: InviteStage,
    pub revoke_device: Option<String>,
    pub kind: InviteKind,
    pub code_setup: Option<CodeSetup>,
    pub code: Option<String>,
}
impl Wire for OpenInvite {
    fn write(&self, w: &mut Vec<u8>) { self.mailbox_id.write(w); self.link.write(w); self.write_hash.write(w); self.stage.write(w); self.revoke_device.write(w); self.kind.write(w); self.code_setup.write(w); self.code.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(OpenInvite { mailbox_id: Wire::read(r)?, link: Wire::read(r)?, write_hash: Wire::read(r)?, stage: Wire::read(r)?, revoke_device: Wire::read(r)?, kind: Wire::read(r)?, code_setup: Wire::read(r)?, code: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct OutgoingBlobs {
    pub log: Vec<Vec<u8>>,
    pub data: Option<Vec<u8>>,
    pub ticket: PushTicketRecord,
    pub stuck: bool,
}
impl Wire for OutgoingBlobs {
    fn write(&self, w: &mut Vec<u8>) { self.log.write(w); self.data.write(w); self.ticket.write(w); self.stuck.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(OutgoingBlobs { log: Wire::read(r)?, data: Wire::read(r)?, ticket: Wire::read(r)?, stuck: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct OutgoingSnapshot {
    pub covers: u64,
    pub bytes: Vec<u8>,
    pub signature: Vec<u8>,
}
impl Wire for OutgoingSnapshot {
    fn write(&self, w: &mut Vec<u8>) { self.covers.write(w); self.bytes.write(w); self.signature.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(OutgoingSnapshot { covers: Wire::read(r)?, bytes: Wire::read(r)?, signature: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct PairJoinInfo {
    pub relay_url: String,
    pub mailbox_id: String,
    pub write_token: String,
    pub pake_join: Option<Vec<u8>>,
    pub commit: Vec<u8>,
}
impl Wire for PairJoinInfo {
    fn write(&self, w: &mut Vec<u8>) { self.relay_url.write(w); self.mailbox_id.write(w); self.write_token.write(w); self.pake_join.write(w); self.commit.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(PairJoinInfo { relay_url: Wire::read(r)?, mailbox_id: Wire::read(r)?, write_token: Wire::read(r)?, pake_join: Wire::read(r)?, commit: Wire::read(r)? }) }
}

#[derive(Clone, Copy, Debug, PartialEq, Eq, PartialOrd, Ord, Serialize, Deserialize)]
pub enum PassPurpose { Group, Signup }
impl Wire for PassPurpose {
    fn write(&self, w: &mut Vec<u8>) { (*self as i32 + 1).write(w) }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { match i32::read(r)? { 1 => Ok(PassPurpose::Group), 2 => Ok(PassPurpose::Signup), _ => Err(CoreError::InvalidInput) } }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct Progress {
    pub done: u32,
    pub total: u32,
}
impl Wire for Progress {
    fn write(&self, w: &mut Vec<u8>) { self.done.write(w); self.total.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(Progress { done: Wire::read(r)?, total: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct PushTicketRecord {
    pub counter_end: i32,
    pub log_entries: u32,
}
impl Wire for PushTicketRecord {
    fn write(&self, w: &mut Vec<u8>) { self.counter_end.write(w); self.log_entries.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(PushTicketRecord { counter_end: Wire::read(r)?, log_entries: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct RecoveryRegistration {
    pub device_id: String,
    pub device_key: Vec<u8>,
    pub token_hash: Vec<u8>,
    pub relay_member: String,
}
impl Wire for RecoveryRegistration {
    fn write(&self, w: &mut Vec<u8>) { self.device_id.write(w); self.device_key.write(w); self.token_hash.write(w); self.relay_member.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(RecoveryRegistration { device_id: Wire::read(r)?, device_key: Wire::read(r)?, token_hash: Wire::read(r)?, relay_member: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct RecoverySeed {
    pub device_id: String,
    pub signing_seed: Vec<u8>,
    pub wrapping_secret: Vec<u8>,
    pub token: String,
}
impl Wire for RecoverySeed {
    fn write(&self, w: &mut Vec<u8>) { self.device_id.write(w); self.signing_seed.write(w); self.wrapping_secret.write(w); self.token.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(RecoverySeed { device_id: Wire::read(r)?, signing_seed: Wire::read(r)?, wrapping_secret: Wire::read(r)?, token: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct RecoveryStale {
    pub reupload: Vec<Upload>,
    pub delete: Vec<UploadedBlob>,
}
impl Wire for RecoveryStale {
    fn write(&self, w: &mut Vec<u8>) { self.reupload.write(w); self.delete.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(RecoveryStale { reupload: Wire::read(r)?, delete: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct RecoveryUploads {
    pub phrase: Upload,
    pub password: Option<Upload>,
    pub bundle_epoch: u64,
}
impl Wire for RecoveryUploads {
    fn write(&self, w: &mut Vec<u8>) { self.phrase.write(w); self.password.write(w); self.bundle_epoch.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(RecoveryUploads { phrase: Wire::read(r)?, password: Wire::read(r)?, bundle_epoch: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct RecoveryView {
    pub generation: u32,
    pub words: Vec<String>,
    pub vault_id: String,
    pub has_password: bool,
    pub created_by_me: bool,
    pub confirmed_here: bool,
}
impl Wire for RecoveryView {
    fn write(&self, w: &mut Vec<u8>) { self.generation.write(w); self.words.write(w); self.vault_id.write(w); self.has_password.write(w); self.created_by_me.write(w); self.confirmed_here.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(RecoveryView { generation: Wire::read(r)?, words: Wire::read(r)?, vault_id: Wire::read(r)?, has_password: Wire::read(r)?, created_by_me: Wire::read(r)?, confirmed_here: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct Registration {
    pub device_id: String,
    pub device_key: Vec<u8>,
    pub token_hash: Vec<u8>,
    pub relay_member: String,
}
impl Wire for Registration {
    fn write(&self, w: &mut Vec<u8>) { self.device_id.write(w); self.device_key.write(w); self.token_hash.write(w); self.relay_member.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(Registration { device_id: Wire::read(r)?, device_key: Wire::read(r)?, token_hash: Wire::read(r)?, relay_member: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct RelayFile {
    pub file_id: String,
    pub finished_on: Option<String>,
    pub deleting: bool,
}
impl Wire for RelayFile {
    fn write(&self, w: &mut Vec<u8>) { self.file_id.write(w); self.finished_on.write(w); self.deleting.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(RelayFile { file_id: Wire::read(r)?, finished_on: Wire::read(r)?, deleting: Wire::read(r)? }) }
}

#[derive(Clone, Copy, Debug, PartialEq, Eq, PartialOrd, Ord, Serialize, Deserialize)]
pub enum Repeat { None, Daily, Weekly, Monthly, Yearly }
impl Wire for Repeat {
    fn write(&self, w: &mut Vec<u8>) { (*self as i32 + 1).write(w) }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { match i32::read(r)? { 1 => Ok(Repeat::None), 2 => Ok(Repeat::Daily), 3 => Ok(Repeat::Weekly), 4 => Ok(Repeat::Monthly), 5 => Ok(Repeat::Yearly), _ => Err(CoreError::InvalidInput) } }
}

#[derive(Clone, Copy, Debug, PartialEq, Eq, PartialOrd, Ord, Serialize, Deserialize)]
pub enum Role { Owner, Admin, Member }
impl Wire for Role {
    fn write(&self, w: &mut Vec<u8>) { (*self as i32 + 1).write(w) }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { match i32::read(r)? { 1 => Ok(Role::Owner), 2 => Ok(Role::Admin), 3 => Ok(Role::Member), _ => Err(CoreError::InvalidInput) } }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct RotationDue {
    pub due: bool,
    pub by_this_device: bool,
}
impl Wire for RotationDue {
    fn write(&self, w: &mut Vec<u8>) { self.due.write(w); self.by_this_device.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(RotationDue { due: Wire::read(r)?, by_this_device: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct Row {
    pub id: String,
    pub title: String,
    pub due: Option<String>,
    pub overdue: bool,
    pub completed: bool,
    pub repeating: bool,
    pub subtask: bool,
    pub group: Option<Progress>,
    pub assignee: Option<Assignee>,
    pub preview: bool,
    pub opens: String,
    pub has_attachments: bool,
}
impl Wire for Row {
    fn write(&self, w: &mut Vec<u8>) { self.id.write(w); self.title.write(w); self.due.write(w); self.overdue.write(w); self.completed.write(w); self.repeating.write(w); self.subtask.write(w); self.group.write(w); self.assignee.write(w); self.preview.write(w); self.opens.write(w); self.has_attachments.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(Row { id: Wire::read(r)?, title: Wire::read(r)?, due: Wire::read(r)?, overdue: Wire::read(r)?, completed: Wire::read(r)?, repeating: Wire::read(r)?, subtask: Wire::read(r)?, group: Wire::read(r)?, assignee: Wire::read(r)?, preview: Wire::read(r)?, opens: Wire::read(r)?, has_attachments: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct Section {
    pub category: CategoryInfo,
    pub open_count: u32,
    pub rows: Vec<Row>,
}
impl Wire for Section {
    fn write(&self, w: &mut Vec<u8>) { self.category.write(w); self.open_count.write(w); self.rows.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(Section { category: Wire::read(r)?, open_count: Wire::read(r)?, rows: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct SyncInfo {
    pub list_id: String,
    pub list_name: String,
    pub device_id: String,
    pub configured: bool,
    pub relay_url: Option<String>,
    pub group_id: Option<String>,
    pub cursor: u64,
}
impl Wire for SyncInfo {
    fn write(&self, w: &mut Vec<u8>) { self.list_id.write(w); self.list_name.write(w); self.device_id.write(w); self.configured.write(w); self.relay_url.write(w); self.group_id.write(w); self.cursor.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(SyncInfo { list_id: Wire::read(r)?, list_name: Wire::read(r)?, device_id: Wire::read(r)?, configured: Wire::read(r)?, relay_url: Wire::read(r)?, group_id: Wire::read(r)?, cursor: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct TaskDetail {
    pub id: String,
    pub title: String,
    pub category_id: String,
    pub due: Option<String>,
    pub completed: bool,
    pub parent_id: Option<String>,
    pub subtask_count: u32,
    pub assignee_id: Option<String>,
    pub note: Option<String>,
    pub repeat: Repeat,
    pub attachments: Vec<AttachmentInfo>,
}
impl Wire for TaskDetail {
    fn write(&self, w: &mut Vec<u8>) { self.id.write(w); self.title.write(w); self.category_id.write(w); self.due.write(w); self.completed.write(w); self.parent_id.write(w); self.subtask_count.write(w); self.assignee_id.write(w); self.note.write(w); self.repeat.write(w); self.attachments.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(TaskDetail { id: Wire::read(r)?, title: Wire::read(r)?, category_id: Wire::read(r)?, due: Wire::read(r)?, completed: Wire::read(r)?, parent_id: Wire::read(r)?, subtask_count: Wire::read(r)?, assignee_id: Wire::read(r)?, note: Wire::read(r)?, repeat: Wire::read(r)?, attachments: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct TaskEdit {
    pub title: String,
    pub due: Option<String>,
    pub category_id: String,
    pub note: Option<String>,
    pub repeat: Option<Repeat>,
}
impl Wire for TaskEdit {
    fn write(&self, w: &mut Vec<u8>) { self.title.write(w); self.due.write(w); self.category_id.write(w); self.note.write(w); self.repeat.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(TaskEdit { title: Wire::read(r)?, due: Wire::read(r)?, category_id: Wire::read(r)?, note: Wire::read(r)?, repeat: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct TaskList {
    pub sections: Vec<Section>,
    pub overdue_count: u32,
}
impl Wire for TaskList {
    fn write(&self, w: &mut Vec<u8>) { self.sections.write(w); self.overdue_count.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(TaskList { sections: Wire::read(r)?, overdue_count: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct TokenPair {
    pub token: String,
    pub token_hash: Vec<u8>,
}
impl Wire for TokenPair {
    fn write(&self, w: &mut Vec<u8>) { self.token.write(w); self.token_hash.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(TokenPair { token: Wire::read(r)?, token_hash: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct UnpairProgress {
    pub done: Vec<String>,
    pub started: BTreeMap<String, u64>,
    pub unpaired: bool,
    pub revoked: BTreeMap<String, Vec<String>>,
    pub unreachable: Vec<String>,
}
impl Wire for UnpairProgress {
    fn write(&self, w: &mut Vec<u8>) { self.done.write(w); self.started.write(w); self.unpaired.write(w); self.revoked.write(w); self.unreachable.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(UnpairProgress { done: Wire::read(r)?, started: Wire::read(r)?, unpaired: Wire::read(r)?, revoked: Wire::read(r)?, unreachable: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct UnpairStatus {
    pub unpaired_on_relay: bool,
    pub rotated_on_relay: bool,
    pub rotation_pending: bool,
    pub never_added: bool,
    pub epoch_on_relay: u64,
}
impl Wire for UnpairStatus {
    fn write(&self, w: &mut Vec<u8>) { self.unpaired_on_relay.write(w); self.rotated_on_relay.write(w); self.rotation_pending.write(w); self.never_added.write(w); self.epoch_on_relay.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(UnpairStatus { unpaired_on_relay: Wire::read(r)?, rotated_on_relay: Wire::read(r)?, rotation_pending: Wire::read(r)?, never_added: Wire::read(r)?, epoch_on_relay: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct Upload {
    pub locator: String,
    pub bytes: Vec<u8>,
    pub tag: String,
}
impl Wire for Upload {
    fn write(&self, w: &mut Vec<u8>) { self.locator.write(w); self.bytes.write(w); self.tag.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(Upload { locator: Wire::read(r)?, bytes: Wire::read(r)?, tag: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct UploadedBlob {
    pub locator: String,
    pub tag: String,
}
impl Wire for UploadedBlob {
    fn write(&self, w: &mut Vec<u8>) { self.locator.write(w); self.tag.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(UploadedBlob { locator: Wire::read(r)?, tag: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct VaultDevice {
    pub vault_device_id: String,
    pub name: String,
    pub lists: BTreeMap<String, String>,
    pub this_device: bool,
    pub unpair: Option<UnpairProgress>,
    pub holds: Vec<String>,
}
impl Wire for VaultDevice {
    fn write(&self, w: &mut Vec<u8>) { self.vault_device_id.write(w); self.name.write(w); self.lists.write(w); self.this_device.write(w); self.unpair.write(w); self.holds.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(VaultDevice { vault_device_id: Wire::read(r)?, name: Wire::read(r)?, lists: Wire::read(r)?, this_device: Wire::read(r)?, unpair: Wire::read(r)?, holds: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct VaultList {
    pub list_id: String,
    pub name: String,
    pub epochs: BTreeMap<u64, Vec<u8>>,
    pub removed: bool,
}
impl Wire for VaultList {
    fn write(&self, w: &mut Vec<u8>) { self.list_id.write(w); self.name.write(w); self.epochs.write(w); self.removed.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(VaultList { list_id: Wire::read(r)?, name: Wire::read(r)?, epochs: Wire::read(r)?, removed: Wire::read(r)? }) }
}

#[derive(Clone, Debug, Serialize, Deserialize, PartialEq)]
pub struct VaultRequest {
    pub list_id: String,
    pub vault_device_id: String,
    pub request: String,
    pub token: String,
    pub payload: Option<String>,
}
impl Wire for VaultRequest {
    fn write(&self, w: &mut Vec<u8>) { self.list_id.write(w); self.vault_device_id.write(w); self.request.write(w); self.token.write(w); self.payload.write(w); }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(VaultRequest { list_id: Wire::read(r)?, vault_device_id: Wire::read(r)?, request: Wire::read(r)?, token: Wire::read(r)?, payload: Wire::read(r)? }) }
}

