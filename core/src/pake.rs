// SPAKE2 over P-256 for typed pairing codes (core-spec 3.7): the host picks 3 secret digits, the code
// the user types is the 3-digit nameplate followed by them. M and N are points found by hashing
// "tasks_core spake2 M"/"... N" with a counter to an x coordinate (even y). w = SHA-256(digits ||
// mailbox id) mod the group order. Host: T = x·G + w·M; joiner: S = y·G + w·N; both get
// K = x·(S − w·N) = y·(T − w·M), and the handshake's link secret is SHA-256("tasks_core pake" || T || S || K).
use openssl::bn::{BigNum, BigNumContext};
use openssl::ec::{EcGroup, EcPoint, PointConversionForm};
use openssl::nid::Nid;

use crate::crypto;
use crate::error::{CoreError, Res};

fn group() -> Res<EcGroup> {
    Ok(EcGroup::from_curve_name(Nid::X9_62_PRIME256V1)?)
}

fn fixed_point(g: &EcGroup, label: &str, ctx: &mut BigNumContext) -> Res<EcPoint> {
    for i in 0u32.. {
        let mut b = vec![2u8];
        b.extend(crypto::sha256(format!("{label}:{i}").as_bytes()));
        if let Ok(p) = EcPoint::from_bytes(g, &b, ctx) {
            return Ok(p);
        }
    }
    unreachable!()
}

fn scalar(g: &EcGroup, bytes: &[u8], ctx: &mut BigNumContext) -> Res<BigNum> {
    let mut order = BigNum::new()?;
    g.order(&mut order, ctx)?;
    let mut out = BigNum::new()?;
    let v = BigNum::from_slice(bytes)?;
    out.nnmod(&v, &order, ctx)?;
    Ok(out)
}

fn password(g: &EcGroup, digits: &str, mailbox_id: &str, ctx: &mut BigNumContext) -> Res<BigNum> {
    scalar(g, &crypto::sha256(format!("{digits}|{mailbox_id}").as_bytes()), ctx)
}

/// One side's message: secret scalar (32 bytes) and the public point (33 bytes, compressed).
pub fn start(host: bool, digits: &str, mailbox_id: &str) -> Res<(Vec<u8>, Vec<u8>)> {
    let g = group()?;
    let mut ctx = BigNumContext::new()?;
    let w = password(&g, digits, mailbox_id, &mut ctx)?;
    let mask = fixed_point(&g, if host { "tasks_core spake2 M" } else { "tasks_core spake2 N" }, &mut ctx)?;
    let x = scalar(&g, &crypto::random(48), &mut ctx)?;
    let mut xg = EcPoint::new(&g)?;
    xg.mul_generator(&g, &x, &ctx)?;
    let mut wm = EcPoint::new(&g)?;
    wm.mul(&g, &mask, &w, &ctx)?;
    let mut t = EcPoint::new(&g)?;
    t.add(&g, &xg, &wm, &mut ctx)?;
    Ok((x.to_vec_padded(32)?, t.to_bytes(&g, PointConversionForm::COMPRESSED, &mut ctx)?))
}

/// The shared secret from this side's scalar and the other side's point.
pub fn finish(host: bool, digits: &str, mailbox_id: &str, mine: &[u8], my_point: &[u8], theirs: &[u8]) -> Res<Vec<u8>> {
    let g = group()?;
    let mut ctx = BigNumContext::new()?;
    let w = password(&g, digits, mailbox_id, &mut ctx)?;
    let their_mask = fixed_point(&g, if host { "tasks_core spake2 N" } else { "tasks_core spake2 M" }, &mut ctx)?;
    let other = EcPoint::from_bytes(&g, theirs, &mut ctx).map_err(|_| CoreError::BadInvite)?;
    let mut wm = EcPoint::new(&g)?;
    wm.mul(&g, &their_mask, &w, &ctx)?;
    wm.invert(&g, &ctx)?;
    let mut base = EcPoint::new(&g)?;
    base.add(&g, &other, &wm, &mut ctx)?;
    let mut k = EcPoint::new(&g)?;
    let x = BigNum::from_slice(mine)?;
    k.mul(&g, &base, &x, &ctx)?;
    let k = k.to_bytes(&g, PointConversionForm::COMPRESSED, &mut ctx)?;
    let (t, s) = if host { (my_point, theirs) } else { (theirs, my_point) };
    let mut m = b"tasks_core pake".to_vec();
    m.extend_from_slice(t);
    m.extend_from_slice(s);
    m.extend(k);
    Ok(crypto::sha256(&m))
}
