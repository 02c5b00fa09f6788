// tasks_core: the native core of the tasks app, loaded by the UniFFI Kotlin bindings in
// src/main/java/uniffi/tasks_core through JNA. The C ABI is exported by hand (ffi.rs, gen_*.rs).
mod account;
mod api;
mod core;
mod crypto;
mod dates;
mod enums;
mod error;
mod ffi;
mod gen_checksums;
mod gen_exports;
mod gen_types;
mod invite;
mod join;
mod joining;
mod model;
mod pake;
mod people;
mod recovery;
mod store;
mod sync;
mod tasks;
mod vault;
mod wire;
