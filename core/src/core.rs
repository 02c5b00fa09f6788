// The TasksCore object: one open store (a list or the vault). Two handles over one directory share
// one in-memory state, so their writes never overwrite each other.
use std::path::{Path, PathBuf};
use std::sync::{Arc, Mutex, Weak};

use crate::error::{CoreError, Res};
use crate::model::State;
use crate::store;

pub struct Shared {
    pub dir: PathBuf,
    pub state: Mutex<State>,
}

pub struct TasksCore {
    pub shared: Arc<Shared>,
}

static REGISTRY: Mutex<Vec<(PathBuf, Weak<Shared>)>> = Mutex::new(Vec::new());

fn decode(bytes: &[u8]) -> Res<State> {
    serde_json::from_slice(bytes).map_err(|e| CoreError::Corrupt(format!("saved state is unreadable: {e}")))
}

impl TasksCore {
    /// Opens the store in `dir`; with `fresh`, creates it there when it does not exist yet.
    pub fn open_dir(dir: &Path, fresh: Option<State>) -> Res<Arc<TasksCore>> {
        store::key()?;
        let mut reg = REGISTRY.lock().unwrap();
        reg.retain(|(_, w)| w.strong_count() > 0);
        if let Some(shared) = reg.iter().find(|(p, _)| p == dir).and_then(|(_, w)| w.upgrade()) {
            return Ok(Arc::new(TasksCore { shared }));
        }
        let state = match store::load(dir)? {
            Some(bytes) => decode(&bytes)?,
            None => match fresh {
                Some(s) => {
                    store::save(dir, &serde_json::to_vec(&s).expect("state json"))?;
                    s
                }
                None => return Err(CoreError::NotFound),
            },
        };
        let shared = Arc::new(Shared { dir: dir.to_path_buf(), state: Mutex::new(state) });
        reg.push((dir.to_path_buf(), Arc::downgrade(&shared)));
        Ok(Arc::new(TasksCore { shared }))
    }

    /// Creates the store in `dir` with `fresh`; a copy already stored there gets `fresh` in place only when
    /// `replaces` allows it, else ListExists.
    pub fn open_replacing(dir: &Path, fresh: State, replaces: impl FnOnce(&State) -> bool) -> Res<Arc<TasksCore>> {
        if !dir.join(store::SNAPSHOT).exists() {
            return TasksCore::open_dir(dir, Some(fresh));
        }
        let core = TasksCore::open_dir(dir, None)?;
        core.write(|s| {
            if !replaces(s) {
                return Err(CoreError::ListExists);
            }
            *s = fresh;
            Ok(())
        })?;
        Ok(core)
    }

    pub fn read<T>(&self, f: impl FnOnce(&State) -> Res<T>) -> Res<T> {
        let s = self.shared.state.lock().unwrap();
        f(&s)
    }

    /// Runs a change on a copy of the state, seals the result to disk, then makes it current. A failed
    /// change or a failed write leaves the state as it was.
    pub fn write<T>(&self, f: impl FnOnce(&mut State) -> Res<T>) -> Res<T> {
        let mut s = self.shared.state.lock().unwrap();
        let mut next = s.clone();
        let r = f(&mut next)?;
        // A store not synced yet keeps no outbox: configure_relay queues the whole state instead.
        if next.relay_url.is_none() {
            next.outbox.clear();
        }
        store::save(&self.shared.dir, &serde_json::to_vec(&next).expect("state json"))?;
        *s = next;
        Ok(r)
    }

    pub fn is_vault(&self) -> bool {
        self.shared.state.lock().unwrap().vault
    }

    pub fn list_only(&self) -> Res<()> {
        if self.is_vault() { Err(CoreError::WrongKind) } else { Ok(()) }
    }

    pub fn vault_only(&self) -> Res<()> {
        if self.is_vault() { Ok(()) } else { Err(CoreError::WrongKind) }
    }
}
