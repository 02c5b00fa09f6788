// Account keys, recovery phrases, password bundles and blind-signed passes (core-spec 3.10). The
// phrase is the BIP-39 English encoding (words.txt) of the account's 16 bytes of entropy; the account
// key is derived from that entropy, so the phrase and the entropy give the same key.
use openssl::bn::{BigNum, BigNumContext};
use openssl::pkey::PKey;

use crate::api::account_seed;
use crate::crypto;
use crate::error::{CoreError, Res};
use crate::gen_types::{BlindRequest, PassPurpose};

const WORDS: &str = include_str!("words.txt");

fn words() -> Vec<&'static str> {
    WORDS.lines().map(str::trim).filter(|w| !w.is_empty() && !w.starts_with('#')).collect()
}

pub fn entropy_to_phrase(e: &[u8]) -> String {
    let list = words();
    let check = crypto::sha256(e)[0];
    let mut bits: Vec<bool> = e.iter().flat_map(|b| (0..8).rev().map(move |i| b >> i & 1 == 1)).collect();
    bits.extend((0..e.len() / 4).map(|i| check >> (7 - i) & 1 == 1));
    bits.chunks(11)
        .map(|c| list[c.iter().fold(0usize, |a, b| a << 1 | *b as usize)])
        .collect::<Vec<_>>()
        .join(" ")
}

/// The entropy of a 12-word phrase: RecoveryLength for another count, RecoveryWord for an unknown word
/// (0-based index), RecoveryUnlock when the checksum does not match.
pub fn phrase_to_entropy(phrase: &str) -> Res<Vec<u8>> {
    let list = words();
    let given: Vec<String> = phrase.split(|c: char| c.is_whitespace() || c == ',').filter(|w| !w.is_empty()).map(|w| w.to_lowercase()).collect();
    if given.len() != 12 {
        return Err(CoreError::RecoveryLength);
    }
    let mut bits = Vec::new();
    for (i, w) in given.iter().enumerate() {
        let n = list.iter().position(|x| x == w).ok_or_else(|| CoreError::RecoveryWord(i as u32, w.clone()))?;
        bits.extend((0..11).rev().map(|k| n >> k & 1 == 1));
    }
    let e: Vec<u8> = bits[..128].chunks(8).map(|c| c.iter().fold(0u8, |a, b| a << 1 | *b as u8)).collect();
    if entropy_to_phrase(&e).split(' ').collect::<Vec<_>>() != given.iter().map(|s| s.as_str()).collect::<Vec<_>>() {
        return Err(CoreError::RecoveryUnlock);
    }
    Ok(e)
}

fn phrase_seed(phrase: &str) -> Res<Vec<u8>> {
    account_seed(&crypto::b64url(&phrase_to_entropy(phrase)?))
}

pub fn account_public_key_from_phrase(phrase: String) -> Res<Vec<u8>> {
    crypto::ed25519_public(&phrase_seed(&phrase)?)
}

pub fn sign_account_nonce_with_phrase(phrase: String, nonce: Vec<u8>) -> Res<Vec<u8>> {
    crypto::ed25519_sign(&phrase_seed(&phrase)?, &nonce)
}

/// X-Account-Proof signature: over nonce || body.
pub fn sign_account_proof_with_phrase(phrase: String, nonce: Vec<u8>, body: Vec<u8>) -> Res<Vec<u8>> {
    let mut m = nonce;
    m.extend(body);
    crypto::ed25519_sign(&phrase_seed(&phrase)?, &m)
}

/// Where the phrase bundle lives on the relay: 32 hex of SHA-256("tasks_core phrase locator" || entropy).
pub fn phrase_locator(phrase: String) -> Res<String> {
    let e = phrase_to_entropy(&phrase)?;
    let mut m = b"tasks_core phrase locator".to_vec();
    m.extend(e);
    Ok(crypto::hex(&crypto::sha256(&m)[..16]))
}

pub fn password_locator(vault_id: String) -> Res<String> {
    let mut m = b"tasks_core password locator".to_vec();
    m.extend(vault_id.as_bytes());
    Ok(crypto::hex(&crypto::sha256(&m)[..16]))
}

pub fn password_key(locator: &str, password: &str) -> Res<Vec<u8>> {
    let mut k = vec![0u8; 32];
    openssl::pkcs5::scrypt(password.as_bytes(), locator.as_bytes(), 1 << 14, 8, 1, 64 * 1024 * 1024, &mut k)?;
    Ok(k)
}

/// A password bundle: "TPW1" || AES-256-GCM box (key = scrypt(password, salt = locator, N=2^14, r=8,
/// p=1), AAD = "TPW1" || locator) of the phrase.
pub fn seal_password_bundle(locator: &str, password: &str, phrase: &str) -> Res<Vec<u8>> {
    seal_password_bundle_with_key(locator, &password_key(locator, password)?, phrase)
}

/// The same bundle under a key already derived from the password.
pub fn seal_password_bundle_with_key(locator: &str, key: &[u8], phrase: &str) -> Res<Vec<u8>> {
    let mut aad = b"TPW1".to_vec();
    aad.extend(locator.as_bytes());
    let mut out = b"TPW1".to_vec();
    out.extend(crypto::seal(key, &aad, phrase.as_bytes())?);
    Ok(out)
}

pub fn open_password_entropy_at(locator: String, password: String, blob: Vec<u8>) -> Res<String> {
    if blob.len() < 4 || &blob[..4] != b"TPW1" {
        return Err(CoreError::RecoveryUnlock);
    }
    let mut aad = b"TPW1".to_vec();
    aad.extend(locator.as_bytes());
    let plain = crypto::open(&password_key(&locator, &password)?, &aad, &blob[4..]).ok_or(CoreError::RecoveryUnlock)?;
    String::from_utf8(plain).map_err(|_| CoreError::RecoveryUnlock)
}

pub fn open_password_entropy(vault_id: String, password: String, blob: Vec<u8>) -> Res<String> {
    open_password_entropy_at(password_locator(vault_id)?, password, blob)
}

// ---- passes: RSA blind signatures (crypto profile "Finished pass string") ----

fn rsa_parts(der: &[u8]) -> Res<(BigNum, BigNum)> {
    let key = PKey::public_key_from_der(der).map_err(|_| CoreError::InvalidInput)?;
    let rsa = key.rsa().map_err(|_| CoreError::InvalidInput)?;
    Ok((rsa.n().to_owned()?, rsa.e().to_owned()?))
}

fn purpose_name(p: PassPurpose) -> &'static str {
    match p {
        PassPurpose::Group => "group",
        PassPurpose::Signup => "signup",
    }
}

/// blinded = H(msg) * r^e mod n, H = SHA-256 as a big-endian integer; secret = u32 len || msg || r.
pub fn pass_blind(public_key_der: Vec<u8>, purpose: PassPurpose) -> Res<BlindRequest> {
    let (n, e) = rsa_parts(&public_key_der)?;
    let msg = format!("{}:{}", purpose_name(purpose), crypto::b64url(&crypto::random(32)));
    let mut ctx = BigNumContext::new()?;
    let h = BigNum::from_slice(&crypto::sha256(msg.as_bytes()))?;
    let one = BigNum::from_u32(1)?;
    let r = loop {
        let r = BigNum::from_slice(&crypto::random(n.num_bytes() as usize))?;
        let mut rr = BigNum::new()?;
        rr.nnmod(&r, &n, &mut ctx)?;
        let mut g = BigNum::new()?;
        g.gcd(&rr, &n, &mut ctx)?;
        if g == one && rr > one {
            break rr;
        }
    };
    let mut re = BigNum::new()?;
    re.mod_exp(&r, &e, &n, &mut ctx)?;
    let mut blinded = BigNum::new()?;
    blinded.mod_mul(&h, &re, &n, &mut ctx)?;
    let mut secret = (msg.len() as u32).to_be_bytes().to_vec();
    secret.extend(msg.as_bytes());
    secret.extend(r.to_vec());
    Ok(BlindRequest { blinded: blinded.to_vec_padded(n.num_bytes())?, secret })
}

/// Unblinds s = sig * r^-1 mod n, checks s^e == H(msg) and returns "b64url(msg).b64url(s)".
pub fn pass_finish(public_key_der: Vec<u8>, secret: Vec<u8>, blind_sig: Vec<u8>) -> Res<String> {
    let (n, e) = rsa_parts(&public_key_der)?;
    if secret.len() < 4 {
        return Err(CoreError::InvalidInput);
    }
    let ml = u32::from_be_bytes(secret[..4].try_into().unwrap()) as usize;
    if secret.len() < 4 + ml {
        return Err(CoreError::InvalidInput);
    }
    let msg = &secret[4..4 + ml];
    let r = BigNum::from_slice(&secret[4 + ml..])?;
    let mut ctx = BigNumContext::new()?;
    let mut rinv = BigNum::new()?;
    rinv.mod_inverse(&r, &n, &mut ctx)?;
    let mut s = BigNum::new()?;
    let bs = BigNum::from_slice(&blind_sig)?;
    s.mod_mul(&bs, &rinv, &n, &mut ctx)?;
    let mut check = BigNum::new()?;
    check.mod_exp(&s, &e, &n, &mut ctx)?;
    if check != BigNum::from_slice(&crypto::sha256(msg))? {
        return Err(CoreError::InvalidInput);
    }
    Ok(format!("{}.{}", crypto::b64url(msg), crypto::b64url(&s.to_vec_padded(n.num_bytes())?)))
}
