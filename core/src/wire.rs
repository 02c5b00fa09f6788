// The byte format inside RustBuffers, as the Kotlin FfiConverter*.kt files read and write it: big-endian
// integers, i32-length-prefixed strings and byte arrays, a tag byte for options, i32 counts for sequences
// and maps, objects as 8-byte handles.
use std::collections::BTreeMap;
use std::sync::Arc;

use crate::core::TasksCore;
use crate::error::CoreError;
use crate::join::{InviteJoin, JoiningList};

pub struct Reader<'a> {
    buf: &'a [u8],
    pos: usize,
}

impl<'a> Reader<'a> {
    pub fn new(buf: &'a [u8]) -> Self { Reader { buf, pos: 0 } }
    pub fn take(&mut self, n: usize) -> Result<&'a [u8], CoreError> {
        if self.buf.len() - self.pos < n {
            return Err(CoreError::InvalidInput);
        }
        let s = &self.buf[self.pos..self.pos + n];
        self.pos += n;
        Ok(s)
    }
    pub fn done(&self) -> bool { self.pos == self.buf.len() }
}

pub trait Wire: Sized {
    fn write(&self, w: &mut Vec<u8>);
    fn read(r: &mut Reader) -> Result<Self, CoreError>;
}

macro_rules! int_wire {
    ($($t:ty),*) => {$(
        impl Wire for $t {
            fn write(&self, w: &mut Vec<u8>) { w.extend_from_slice(&self.to_be_bytes()) }
            fn read(r: &mut Reader) -> Result<Self, CoreError> {
                let b = r.take(std::mem::size_of::<$t>())?;
                Ok(<$t>::from_be_bytes(b.try_into().unwrap()))
            }
        }
    )*};
}
int_wire!(u8, i8, u16, i16, u32, i32, u64, i64);

impl Wire for bool {
    fn write(&self, w: &mut Vec<u8>) { w.push(*self as u8) }
    fn read(r: &mut Reader) -> Result<Self, CoreError> { Ok(r.take(1)?[0] != 0) }
}

impl Wire for String {
    fn write(&self, w: &mut Vec<u8>) {
        (self.len() as i32).write(w);
        w.extend_from_slice(self.as_bytes());
    }
    fn read(r: &mut Reader) -> Result<Self, CoreError> {
        let n = i32::read(r)?;
        if n < 0 {
            return Err(CoreError::InvalidInput);
        }
        String::from_utf8(r.take(n as usize)?.to_vec()).map_err(|_| CoreError::InvalidInput)
    }
}

impl<T: Wire> Wire for Vec<T> {
    fn write(&self, w: &mut Vec<u8>) {
        (self.len() as i32).write(w);
        for t in self {
            t.write(w);
        }
    }
    fn read(r: &mut Reader) -> Result<Self, CoreError> {
        let n = i32::read(r)?;
        if n < 0 {
            return Err(CoreError::InvalidInput);
        }
        (0..n).map(|_| T::read(r)).collect()
    }
}

impl<T: Wire> Wire for Option<T> {
    fn write(&self, w: &mut Vec<u8>) {
        match self {
            None => w.push(0),
            Some(t) => {
                w.push(1);
                t.write(w);
            }
        }
    }
    fn read(r: &mut Reader) -> Result<Self, CoreError> {
        if r.take(1)?[0] == 0 { Ok(None) } else { Ok(Some(T::read(r)?)) }
    }
}

impl<K: Wire + Ord, V: Wire> Wire for BTreeMap<K, V> {
    fn write(&self, w: &mut Vec<u8>) {
        (self.len() as i32).write(w);
        for (k, v) in self {
            k.write(w);
            v.write(w);
        }
    }
    fn read(r: &mut Reader) -> Result<Self, CoreError> {
        let n = i32::read(r)?;
        let mut m = BTreeMap::new();
        for _ in 0..n.max(0) {
            let k = K::read(r)?;
            m.insert(k, V::read(r)?);
        }
        Ok(m)
    }
}

macro_rules! handle_wire {
    ($($t:ty),*) => {$(
        impl Wire for Arc<$t> {
            /// Writes a new reference owned by the reader.
            fn write(&self, w: &mut Vec<u8>) { (Arc::into_raw(self.clone()) as u64).write(w) }
            fn read(r: &mut Reader) -> Result<Self, CoreError> {
                let p = u64::read(r)?;
                Ok(unsafe { Arc::from_raw(p as usize as *const $t) })
            }
        }
    )*};
}
handle_wire!(TasksCore, InviteJoin, JoiningList);
