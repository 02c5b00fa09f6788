// Cryptographic primitives over OpenSSL: random bytes, SHA-256, AES-256-GCM, Ed25519, and the encodings
// (hex, base64url) used across devices. The choices are recorded in the shared crypto profile.
use openssl::hash::{hash, MessageDigest};
use openssl::pkey::{Id, PKey};
use openssl::rand::rand_bytes;
use openssl::sign::{Signer, Verifier};
use openssl::symm::{decrypt_aead, encrypt_aead, Cipher};

use crate::error::{CoreError, Res};

pub fn random(n: usize) -> Vec<u8> {
    let mut b = vec![0u8; n];
    rand_bytes(&mut b).expect("random bytes");
    b
}

pub fn hex(b: &[u8]) -> String {
    b.iter().map(|x| format!("{x:02x}")).collect()
}

pub fn unhex(s: &str) -> Option<Vec<u8>> {
    if s.len() % 2 != 0 {
        return None;
    }
    (0..s.len()).step_by(2).map(|i| u8::from_str_radix(s.get(i..i + 2)?, 16).ok()).collect()
}

/// A new 128-bit id as 32 lowercase hex characters (device, member, list, task and file ids).
pub fn new_id() -> String {
    hex(&random(16))
}

pub fn sha256(b: &[u8]) -> Vec<u8> {
    hash(MessageDigest::sha256(), b).expect("sha256").to_vec()
}

const B64: &[u8; 64] = b"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

/// base64url without padding.
pub fn b64url(b: &[u8]) -> String {
    let mut s = String::new();
    for c in b.chunks(3) {
        let n = (c[0] as u32) << 16 | (*c.get(1).unwrap_or(&0) as u32) << 8 | *c.get(2).unwrap_or(&0) as u32;
        for i in 0..=c.len() {
            s.push(B64[(n >> (18 - 6 * i) & 63) as usize] as char);
        }
    }
    s
}

/// Decodes base64 or base64url, padded or not.
pub fn unb64(s: &str) -> Option<Vec<u8>> {
    let mut out = Vec::new();
    let mut acc = 0u32;
    let mut bits = 0;
    for ch in s.trim().bytes() {
        let v = match ch {
            b'A'..=b'Z' => ch - b'A',
            b'a'..=b'z' => ch - b'a' + 26,
            b'0'..=b'9' => ch - b'0' + 52,
            b'-' | b'+' => 62,
            b'_' | b'/' => 63,
            b'=' => continue,
            _ => return None,
        };
        acc = acc << 6 | v as u32;
        bits += 6;
        if bits >= 8 {
            bits -= 8;
            out.push((acc >> bits) as u8);
        }
    }
    Some(out)
}

/// AES-256-GCM: nonce (12) || ciphertext || tag (16).
pub fn seal(key: &[u8], aad: &[u8], plain: &[u8]) -> Res<Vec<u8>> {
    let nonce = random(12);
    let mut tag = [0u8; 16];
    let ct = encrypt_aead(Cipher::aes_256_gcm(), key, Some(&nonce), aad, plain, &mut tag)?;
    let mut out = nonce;
    out.extend_from_slice(&ct);
    out.extend_from_slice(&tag);
    Ok(out)
}

/// Opens what [seal] made; None when the key, the AAD or the bytes do not match.
pub fn open(key: &[u8], aad: &[u8], sealed: &[u8]) -> Option<Vec<u8>> {
    if key.len() != 32 || sealed.len() < 28 {
        return None;
    }
    let (nonce, rest) = sealed.split_at(12);
    let (ct, tag) = rest.split_at(rest.len() - 16);
    decrypt_aead(Cipher::aes_256_gcm(), key, Some(nonce), aad, ct, tag).ok()
}

/// Ed25519 public key of a 32-byte seed.
pub fn ed25519_public(seed: &[u8]) -> Res<Vec<u8>> {
    let k = PKey::private_key_from_raw_bytes(seed, Id::ED25519)?;
    Ok(k.raw_public_key()?)
}

pub fn ed25519_sign(seed: &[u8], msg: &[u8]) -> Res<Vec<u8>> {
    let k = PKey::private_key_from_raw_bytes(seed, Id::ED25519)?;
    let mut s = Signer::new_without_digest(&k)?;
    Ok(s.sign_oneshot_to_vec(msg)?)
}

pub fn ed25519_verify(public: &[u8], msg: &[u8], sig: &[u8]) -> bool {
    let Ok(k) = PKey::public_key_from_raw_bytes(public, Id::ED25519) else { return false };
    let Ok(mut v) = Verifier::new_without_digest(&k) else { return false };
    v.verify_oneshot(sig, msg).unwrap_or(false)
}

/// HMAC-SHA256.
pub fn hmac(key: &[u8], msg: &[u8]) -> Vec<u8> {
    let k = PKey::hmac(key).expect("hmac key");
    let mut s = Signer::new(MessageDigest::sha256(), &k).expect("hmac");
    s.update(msg).expect("hmac");
    s.sign_to_vec().expect("hmac")
}

/// HKDF-SHA256 (RFC 5869) to `len` bytes.
pub fn hkdf(salt: &[u8], ikm: &[u8], info: &[u8], len: usize) -> Vec<u8> {
    let prk = hmac(salt, ikm);
    let mut out = Vec::new();
    let mut t = Vec::new();
    let mut i = 1u8;
    while out.len() < len {
        let mut m = t.clone();
        m.extend_from_slice(info);
        m.push(i);
        t = hmac(&prk, &m);
        out.extend_from_slice(&t);
        i += 1;
    }
    out.truncate(len);
    out
}

/// A new X25519 private key (raw 32 bytes).
pub fn x25519_new() -> Vec<u8> {
    PKey::generate_x25519().expect("x25519").raw_private_key().expect("x25519 raw")
}

pub fn x25519_public(private: &[u8]) -> Res<Vec<u8>> {
    Ok(PKey::private_key_from_raw_bytes(private, Id::X25519)?.raw_public_key()?)
}

pub fn x25519(private: &[u8], public: &[u8]) -> Res<Vec<u8>> {
    let me = PKey::private_key_from_raw_bytes(private, Id::X25519)?;
    let them = PKey::public_key_from_raw_bytes(public, Id::X25519).map_err(|_| CoreError::BadInvite)?;
    let mut d = openssl::derive::Deriver::new(&me)?;
    d.set_peer(&them)?;
    Ok(d.derive_to_vec()?)
}

pub fn check_key(key: &[u8]) -> Res<()> {
    if key.len() == 32 { Ok(()) } else { Err(CoreError::InvalidInput) }
}
