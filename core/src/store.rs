// Storage at rest: the process-wide storage key set by unlock_storage, the key file, and the sealed
// `snapshot.bin` of every store (AES-256-GCM under the storage key, written atomically).
use std::fs;
use std::path::{Path, PathBuf};
use std::sync::Mutex;

use crate::crypto;
use crate::error::{CoreError, Res};

pub const SNAPSHOT: &str = "snapshot.bin";
const KEY_FILE: &str = "storage.key";
const MAGIC: &[u8] = b"TCS1";
/// Header: MAGIC, then 8 bytes of HMAC(key, "key check") so a wrong key (Locked) is told apart from
/// damaged bytes (Corrupt); then the AES-256-GCM box (AAD = MAGIC).
const HEAD: usize = 12;

fn key_check(key: &[u8]) -> Vec<u8> {
    crypto::hmac(key, b"tasks_core storage key check")[..8].to_vec()
}

static KEY: Mutex<Option<Vec<u8>>> = Mutex::new(None);
/// Every filesDir the app named.
static FILES_DIRS: Mutex<Vec<PathBuf>> = Mutex::new(Vec::new());
/// The key of each filesDir: unlock_storage gives its key to the filesDir named last (the app reads
/// or writes that dir's key file just before), so two filesDirs in one process keep their own keys.
static KEYS: Mutex<Vec<(PathBuf, Vec<u8>)>> = Mutex::new(Vec::new());
/// The filesDir whose key file was read or written last: the one the next unlock_storage is for.
static LAST_DIR: Mutex<Option<PathBuf>> = Mutex::new(None);

fn note_key_dir(dir: &Path) {
    *LAST_DIR.lock().unwrap() = Some(dir.to_path_buf());
    note_files_dir(dir);
}

pub fn note_files_dir(dir: &Path) {
    let mut d = FILES_DIRS.lock().unwrap();
    if !d.iter().any(|x| x == dir) {
        d.push(dir.to_path_buf());
    }
}

pub fn key() -> Res<Vec<u8>> {
    KEY.lock().unwrap().clone().ok_or(CoreError::Locked)
}

/// The key of the filesDir holding `dir` (the longest match), else the key unlocked last.
fn key_for(dir: &Path) -> Res<Vec<u8>> {
    let keys = KEYS.lock().unwrap();
    let best = keys.iter().filter(|(d, _)| dir.starts_with(d)).max_by_key(|(d, _)| d.as_os_str().len());
    match best {
        Some((_, k)) => Ok(k.clone()),
        None => key(),
    }
}

pub fn read_key_file(files_dir: &str) -> Res<Option<Vec<u8>>> {
    let dir = Path::new(files_dir);
    note_key_dir(dir);
    match fs::read(dir.join(KEY_FILE)) {
        Ok(b) => Ok(Some(b)),
        Err(e) if e.kind() == std::io::ErrorKind::NotFound => Ok(None),
        Err(e) => Err(e.into()),
    }
}

pub fn write_key_file(files_dir: &str, bytes: &[u8]) -> Res<()> {
    let dir = Path::new(files_dir);
    note_key_dir(dir);
    fs::create_dir_all(dir)?;
    write_atomic(&dir.join(KEY_FILE), bytes)
}

/// Every store snapshot under a filesDir: the vault, the lists, the legacy list and recovery hosts.
pub fn store_files(files_dir: &Path) -> Vec<PathBuf> {
    let mut out = Vec::new();
    for d in ["vault", "household"] {
        out.push(files_dir.join(d).join(SNAPSHOT));
    }
    for parent in ["lists", "recovery-host"] {
        if let Ok(rd) = fs::read_dir(files_dir.join(parent)) {
            for e in rd.flatten() {
                out.push(e.path().join(SNAPSHOT));
            }
        }
    }
    out.retain(|p| p.is_file());
    out
}

pub fn unlock_storage(key: Vec<u8>) -> Res<()> {
    if key.len() != 32 {
        return Err(CoreError::Locked);
    }
    // Only the filesDir whose key file was just read or written: a key given without one is checked
    // against no stores, and another filesDir of the process keeps its own key.
    let last = LAST_DIR.lock().unwrap().take();
    for d in last.iter() {
        for f in store_files(&d) {
            let b = fs::read(&f)?;
            if b.len() >= HEAD && &b[..MAGIC.len()] == MAGIC && b[MAGIC.len()..HEAD] != key_check(&key)[..] {
                return Err(CoreError::Locked);
            }
        }
    }
    if let Some(d) = last {
        let mut keys = KEYS.lock().unwrap();
        keys.retain(|(x, _)| *x != d);
        keys.push((d, key.clone()));
    }
    *KEY.lock().unwrap() = Some(key);
    Ok(())
}

pub fn write_atomic(path: &Path, bytes: &[u8]) -> Res<()> {
    let tmp = path.with_extension("tmp");
    {
        use std::io::Write;
        let mut f = fs::File::create(&tmp)?;
        f.write_all(bytes)?;
        f.sync_all()?;
    }
    fs::rename(&tmp, path)?;
    Ok(())
}

/// Seals `plain` with the storage key into `dir/snapshot.bin`.
pub fn save(dir: &Path, plain: &[u8]) -> Res<()> {
    let key = key_for(dir)?;
    fs::create_dir_all(dir)?;
    let mut out = MAGIC.to_vec();
    out.extend(key_check(&key));
    out.extend(crypto::seal(&key, MAGIC, plain)?);
    write_atomic(&dir.join(SNAPSHOT), &out)
}

/// Reads `dir/snapshot.bin`: None if absent, Locked if the storage key does not open it, Corrupt if it
/// is not a sealed store.
pub fn load(dir: &Path) -> Res<Option<Vec<u8>>> {
    let key = key_for(dir)?;
    let b = match fs::read(dir.join(SNAPSHOT)) {
        Ok(b) => b,
        Err(e) if e.kind() == std::io::ErrorKind::NotFound => return Ok(None),
        Err(e) => return Err(e.into()),
    };
    if b.len() < HEAD || &b[..MAGIC.len()] != MAGIC {
        return Err(CoreError::Corrupt("not a sealed store".into()));
    }
    if b[MAGIC.len()..HEAD] != key_check(&key)[..] {
        return Err(CoreError::Locked);
    }
    crypto::open(&key, MAGIC, &b[HEAD..]).map(Some).ok_or_else(|| CoreError::Corrupt("sealed store does not open".into()))
}
