// CoreError, serialized as FfiConverterTypeCoreError.kt reads it: i32 tag 1..28, then the variant's fields.
use crate::wire::{Reader, Wire};

#[derive(Debug, Clone, PartialEq)]
#[allow(dead_code)]
pub enum CoreError {
    Corrupt(String),
    Io(String),
    NotFound,
    InvalidDate,
    InvalidTitle,
    BadPairing,
    HasTasks,
    NotConfigured,
    WrongList,
    InvalidName,
    NotOwner,
    ListExists,
    Locked,
    DevicesNotReady(Vec<String>),
    WrongKind,
    VaultHasDevices,
    VaultUnpairUnfinished,
    NotAdmin,
    BadName,
    NotAllowed,
    NotReady,
    BadInvite,
    UnpairInProgress,
    RecoveryRetired,
    RecoveryUnlock,
    RecoveryWord(u32, String),
    RecoveryLength,
    InvalidInput,
}

impl CoreError {
    fn tag(&self) -> i32 {
        use CoreError::*;
        match self {
            Corrupt(_) => 1, Io(_) => 2, NotFound => 3, InvalidDate => 4, InvalidTitle => 5, BadPairing => 6,
            HasTasks => 7, NotConfigured => 8, WrongList => 9, InvalidName => 10, NotOwner => 11,
            ListExists => 12, Locked => 13, DevicesNotReady(_) => 14, WrongKind => 15, VaultHasDevices => 16,
            VaultUnpairUnfinished => 17, NotAdmin => 18, BadName => 19, NotAllowed => 20, NotReady => 21,
            BadInvite => 22, UnpairInProgress => 23, RecoveryRetired => 24, RecoveryUnlock => 25,
            RecoveryWord(..) => 26, RecoveryLength => 27, InvalidInput => 28,
        }
    }
}

impl Wire for CoreError {
    fn write(&self, w: &mut Vec<u8>) {
        self.tag().write(w);
        match self {
            CoreError::Corrupt(s) | CoreError::Io(s) => s.write(w),
            CoreError::DevicesNotReady(ids) => ids.write(w),
            CoreError::RecoveryWord(i, word) => {
                i.write(w);
                word.write(w);
            }
            _ => {}
        }
    }
    fn read(_r: &mut Reader) -> Result<Self, CoreError> {
        Err(CoreError::InvalidInput)
    }
}

impl From<std::io::Error> for CoreError {
    fn from(e: std::io::Error) -> Self { CoreError::Io(e.to_string()) }
}

impl From<openssl::error::ErrorStack> for CoreError {
    fn from(e: openssl::error::ErrorStack) -> Self { CoreError::Io(format!("crypto: {e}")) }
}

pub type Res<T> = Result<T, CoreError>;
