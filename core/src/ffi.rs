// The UniFFI ABI by hand: RustBuffer, the call status, handles of the three object types, the contract
// version and the buffer exports the Kotlin bindings (UniffiLib.kt) call.
use std::ffi::c_void;
use std::panic::{catch_unwind, AssertUnwindSafe};
use std::sync::Arc;

use crate::core::TasksCore;
use crate::error::CoreError;
use crate::join::{InviteJoin, JoiningList};
use crate::wire::{Reader, Wire};

#[repr(C)]
pub struct RustBuffer {
    pub capacity: u64,
    pub len: u64,
    pub data: *mut u8,
}

impl RustBuffer {
    pub fn from_vec(v: Vec<u8>) -> RustBuffer {
        let mut v = std::mem::ManuallyDrop::new(v);
        if v.capacity() == 0 {
            v.reserve(1);
        }
        RustBuffer { capacity: v.capacity() as u64, len: v.len() as u64, data: v.as_mut_ptr() }
    }
    pub fn into_vec(self) -> Vec<u8> {
        if self.data.is_null() {
            return Vec::new();
        }
        unsafe { Vec::from_raw_parts(self.data, self.len as usize, self.capacity as usize) }
    }
}

#[repr(C)]
pub struct RustCallStatus {
    pub code: i8,
    pub error_buf: RustBuffer,
}

#[repr(C)]
pub struct ForeignBytes {
    pub len: i32,
    pub data: *const u8,
}

pub trait FfiDefault {
    fn ffi_default() -> Self;
}
impl FfiDefault for RustBuffer {
    fn ffi_default() -> Self { RustBuffer { capacity: 0, len: 0, data: std::ptr::null_mut() } }
}
impl FfiDefault for () { fn ffi_default() -> Self {} }
impl FfiDefault for i8 { fn ffi_default() -> Self { 0 } }
impl FfiDefault for i32 { fn ffi_default() -> Self { 0 } }
impl FfiDefault for i64 { fn ffi_default() -> Self { 0 } }
impl FfiDefault for *const c_void { fn ffi_default() -> Self { std::ptr::null() } }

/// Runs one exported call: a CoreError becomes status 1 with the serialized error, a panic status 2.
pub fn ffi_call<R: FfiDefault>(st: &mut RustCallStatus, f: impl FnOnce() -> Result<R, CoreError>) -> R {
    match catch_unwind(AssertUnwindSafe(f)) {
        Ok(Ok(r)) => r,
        Ok(Err(e)) => {
            let mut w = Vec::new();
            e.write(&mut w);
            st.code = 1;
            st.error_buf = RustBuffer::from_vec(w);
            R::ffi_default()
        }
        Err(p) => {
            let msg = p
                .downcast_ref::<String>()
                .cloned()
                .or_else(|| p.downcast_ref::<&str>().map(|s| s.to_string()))
                .unwrap_or_else(|| "Rust panic".into());
            st.code = 2;
            st.error_buf = RustBuffer::from_vec(msg.into_bytes());
            R::ffi_default()
        }
    }
}

/// Takes over the one reference the caller handed in with `ptr`.
pub fn take_handle<T>(ptr: *const c_void) -> Arc<T> {
    unsafe { Arc::from_raw(ptr as *const T) }
}

pub fn lift_str(b: RustBuffer) -> Result<String, CoreError> {
    String::from_utf8(b.into_vec()).map_err(|_| CoreError::InvalidInput)
}

pub fn lower_str(s: String) -> RustBuffer {
    RustBuffer::from_vec(s.into_bytes())
}

pub fn lift_wire<T: Wire>(b: RustBuffer) -> Result<T, CoreError> {
    let v = b.into_vec();
    let mut r = Reader::new(&v);
    let t = T::read(&mut r)?;
    if !r.done() {
        return Err(CoreError::InvalidInput);
    }
    Ok(t)
}

pub fn lower_wire<T: Wire>(t: &T) -> RustBuffer {
    let mut w = Vec::new();
    t.write(&mut w);
    RustBuffer::from_vec(w)
}

/// An argument the callers pass as `String?` where the interface declares `String`: accepts the
/// optional encoding (tag, length, bytes) and the raw string encoding alike.
pub fn lift_lenient(b: RustBuffer) -> Result<Option<String>, CoreError> {
    let v = b.into_vec();
    if v == [0u8] {
        return Ok(None);
    }
    if v.len() >= 5 && v[0] == 1 {
        let n = u32::from_be_bytes([v[1], v[2], v[3], v[4]]) as usize;
        if n == v.len() - 5 {
            return String::from_utf8(v[5..].to_vec()).map(Some).map_err(|_| CoreError::InvalidInput);
        }
    }
    String::from_utf8(v).map(Some).map_err(|_| CoreError::InvalidInput)
}

#[no_mangle]
pub extern "C" fn ffi_tasks_core_uniffi_contract_version() -> u32 {
    29
}

#[no_mangle]
pub extern "C" fn ffi_tasks_core_rustbuffer_alloc(size: u64, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, || Ok(RustBuffer::from_vec(vec![0u8; size as usize])))
}

#[no_mangle]
pub extern "C" fn ffi_tasks_core_rustbuffer_from_bytes(bytes: ForeignBytes, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, || {
        let v = if bytes.data.is_null() || bytes.len <= 0 {
            Vec::new()
        } else {
            unsafe { std::slice::from_raw_parts(bytes.data, bytes.len as usize) }.to_vec()
        };
        Ok(RustBuffer::from_vec(v))
    })
}

#[no_mangle]
pub extern "C" fn ffi_tasks_core_rustbuffer_free(buf: RustBuffer, st: &mut RustCallStatus) {
    ffi_call(st, || {
        drop(buf.into_vec());
        Ok(())
    })
}

#[no_mangle]
pub extern "C" fn ffi_tasks_core_rustbuffer_reserve(buf: RustBuffer, additional: u64, st: &mut RustCallStatus) -> RustBuffer {
    ffi_call(st, || {
        let mut v = buf.into_vec();
        v.reserve(additional as usize);
        Ok(RustBuffer::from_vec(v))
    })
}

macro_rules! handle_exports {
    ($t:ty, $clone:ident, $free:ident) => {
        #[no_mangle]
        pub extern "C" fn $clone(ptr: *const c_void, st: &mut RustCallStatus) -> *const c_void {
            ffi_call(st, || {
                unsafe { Arc::increment_strong_count(ptr as *const $t) };
                Ok(ptr)
            })
        }
        #[no_mangle]
        pub extern "C" fn $free(ptr: *const c_void, st: &mut RustCallStatus) {
            ffi_call(st, || {
                if !ptr.is_null() {
                    drop(take_handle::<$t>(ptr));
                }
                Ok(())
            })
        }
    };
}
handle_exports!(TasksCore, uniffi_tasks_core_fn_clone_taskscore, uniffi_tasks_core_fn_free_taskscore);
handle_exports!(InviteJoin, uniffi_tasks_core_fn_clone_invitejoin, uniffi_tasks_core_fn_free_invitejoin);
handle_exports!(JoiningList, uniffi_tasks_core_fn_clone_joininglist, uniffi_tasks_core_fn_free_joininglist);
