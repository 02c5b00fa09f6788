// ISO calendar dates (yyyy-MM-dd) as day numbers, and the repeat arithmetic on them.
use crate::error::{CoreError, Res};
use crate::gen_types::Repeat;

/// Days since 1970-01-01 of a civil date.
pub fn days_from_civil(y: i64, m: u32, d: u32) -> i64 {
    let y = if m <= 2 { y - 1 } else { y };
    let era = if y >= 0 { y } else { y - 399 } / 400;
    let yoe = y - era * 400;
    let mp = (m as i64 + 9) % 12;
    let doy = (153 * mp + 2) / 5 + d as i64 - 1;
    let doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
    era * 146097 + doe - 719468
}

pub fn civil_from_days(z: i64) -> (i64, u32, u32) {
    let z = z + 719468;
    let era = if z >= 0 { z } else { z - 146096 } / 146097;
    let doe = z - era * 146097;
    let yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
    let y = yoe + era * 400;
    let doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
    let mp = (5 * doy + 2) / 153;
    let d = (doy - (153 * mp + 2) / 5 + 1) as u32;
    let m = if mp < 10 { mp + 3 } else { mp - 9 } as u32;
    (if m <= 2 { y + 1 } else { y }, m, d)
}

pub fn days_in_month(y: i64, m: u32) -> u32 {
    match m {
        1 | 3 | 5 | 7 | 8 | 10 | 12 => 31,
        4 | 6 | 9 | 11 => 30,
        _ if (y % 4 == 0 && y % 100 != 0) || y % 400 == 0 => 29,
        _ => 28,
    }
}

pub fn parse(s: &str) -> Res<i64> {
    let b = s.as_bytes();
    if !s.is_ascii() || b.len() != 10 || b[4] != b'-' || b[7] != b'-' {
        return Err(CoreError::InvalidDate);
    }
    let num = |r: std::ops::Range<usize>| s[r].parse::<u32>().map_err(|_| CoreError::InvalidDate);
    let (y, m, d) = (num(0..4)? as i64, num(5..7)?, num(8..10)?);
    if !(1..=12).contains(&m) || d == 0 || d > days_in_month(y, m) {
        return Err(CoreError::InvalidDate);
    }
    Ok(days_from_civil(y, m, d))
}

pub fn format(z: i64) -> String {
    let (y, m, d) = civil_from_days(z);
    format!("{y:04}-{m:02}-{d:02}")
}

/// An optional due date as the callers send it: None or "" mean no date.
pub fn normalize(due: Option<String>) -> Res<Option<String>> {
    match due {
        None => Ok(None),
        Some(s) if s.trim().is_empty() => Ok(None),
        Some(s) => Ok(Some(format(parse(s.trim())?))),
    }
}

fn add_months(z: i64, n: i64) -> i64 {
    let (y, m, d) = civil_from_days(z);
    let total = y * 12 + (m as i64 - 1) + n;
    let (ny, nm) = (total.div_euclid(12), (total.rem_euclid(12) + 1) as u32);
    days_from_civil(ny, nm, d.min(days_in_month(ny, nm)))
}

/// The `k`-th occurrence after `z` for a repeat rule, counted from `z` so that a month's end (the 31st,
/// the 29th of February) does not drift to an earlier day after a shorter month.
pub fn nth(z: i64, r: Repeat, k: i64) -> i64 {
    match r {
        Repeat::None => z,
        Repeat::Daily => z + k,
        Repeat::Weekly => z + 7 * k,
        Repeat::Monthly => add_months(z, k),
        Repeat::Yearly => add_months(z, 12 * k),
    }
}
