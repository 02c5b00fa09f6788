// Enums with data, in the tag order of their Kotlin converters (FfiConverterType{HostStep,JoinStep,
// GroupStart,ParsedLink}.kt).
use serde::{Deserialize, Serialize};

use crate::error::CoreError;
use crate::wire::{Reader, Wire};

#[derive(Clone, Debug, PartialEq, Serialize, Deserialize)]
pub enum HostStep {
    PostKey { bytes: Vec<u8> },
    Waiting,
    Confirm { name: String, code: String },
    Done,
    WrongCode,
}

impl Wire for HostStep {
    fn write(&self, w: &mut Vec<u8>) {
        match self {
            HostStep::PostKey { bytes } => { 1i32.write(w); bytes.write(w) }
            HostStep::Waiting => 2i32.write(w),
            HostStep::Confirm { name, code } => { 3i32.write(w); name.write(w); code.write(w) }
            HostStep::Done => 4i32.write(w),
            HostStep::WrongCode => 5i32.write(w),
        }
    }
    fn read(r: &mut Reader) -> Result<Self, CoreError> {
        Ok(match i32::read(r)? {
            1 => HostStep::PostKey { bytes: Wire::read(r)? },
            2 => HostStep::Waiting,
            3 => HostStep::Confirm { name: Wire::read(r)?, code: Wire::read(r)? },
            4 => HostStep::Done,
            5 => HostStep::WrongCode,
            _ => return Err(CoreError::InvalidInput),
        })
    }
}

#[derive(Clone, Debug, PartialEq, Serialize, Deserialize)]
pub enum JoinStep {
    Waiting,
    PostReveal { bytes: Vec<u8> },
    ShowCode { code: String },
    Ready,
}

impl Wire for JoinStep {
    fn write(&self, w: &mut Vec<u8>) {
        match self {
            JoinStep::Waiting => 1i32.write(w),
            JoinStep::PostReveal { bytes } => { 2i32.write(w); bytes.write(w) }
            JoinStep::ShowCode { code } => { 3i32.write(w); code.write(w) }
            JoinStep::Ready => 4i32.write(w),
        }
    }
    fn read(r: &mut Reader) -> Result<Self, CoreError> {
        Ok(match i32::read(r)? {
            1 => JoinStep::Waiting,
            2 => JoinStep::PostReveal { bytes: Wire::read(r)? },
            3 => JoinStep::ShowCode { code: Wire::read(r)? },
            4 => JoinStep::Ready,
            _ => return Err(CoreError::InvalidInput),
        })
    }
}

#[derive(Clone, Debug, PartialEq, Serialize, Deserialize)]
pub enum GroupStart {
    Started { epoch: u64 },
    Done,
}

impl Wire for GroupStart {
    fn write(&self, w: &mut Vec<u8>) {
        match self {
            GroupStart::Started { epoch } => { 1i32.write(w); epoch.write(w) }
            GroupStart::Done => 2i32.write(w),
        }
    }
    fn read(r: &mut Reader) -> Result<Self, CoreError> {
        Ok(match i32::read(r)? {
            1 => GroupStart::Started { epoch: Wire::read(r)? },
            2 => GroupStart::Done,
            _ => return Err(CoreError::InvalidInput),
        })
    }
}

#[derive(Clone, Debug, PartialEq, Serialize, Deserialize)]
pub enum ParsedLink {
    Invite { mailbox_id: String, list_id: String },
    Pair { mailbox_id: String },
}

impl Wire for ParsedLink {
    fn write(&self, w: &mut Vec<u8>) {
        match self {
            ParsedLink::Invite { mailbox_id, list_id } => { 1i32.write(w); mailbox_id.write(w); list_id.write(w) }
            ParsedLink::Pair { mailbox_id } => { 2i32.write(w); mailbox_id.write(w) }
        }
    }
    fn read(r: &mut Reader) -> Result<Self, CoreError> {
        Ok(match i32::read(r)? {
            1 => ParsedLink::Invite { mailbox_id: Wire::read(r)?, list_id: Wire::read(r)? },
            2 => ParsedLink::Pair { mailbox_id: Wire::read(r)? },
            _ => return Err(CoreError::InvalidInput),
        })
    }
}
