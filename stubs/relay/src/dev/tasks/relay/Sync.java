// Stand-in for the app's relay server: group sync routes (groups, blobs, log, snapshot, devices, members,
// roles, owner, revoke, erase, tombstone) and the recovery blobs.
package dev.tasks.relay;

import static dev.tasks.relay.Wire.stop;

import dev.tasks.relay.State.Device;
import dev.tasks.relay.State.Entry;
import dev.tasks.relay.State.Group;
import dev.tasks.relay.Wire.Json;
import dev.tasks.relay.Wire.Req;
import dev.tasks.relay.Wire.Res;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

final class Sync {
  private Sync() {}

  static final int PAGE_RECORDS = 200;
  static final int PAGE_BYTES = 8 << 20;

  static Res route(State st, Req r) throws IOException {
    var p = r.path();
    if (r.is("GET", "v1", "recovery", "*")) return getRecovery(st, r);
    if (p.size() < 2 || !p.get(1).equals("groups")) return null;
    if (r.is("POST", "v1", "groups")) return createGroup(st, r);
    if (p.size() < 3) return null;
    String gid = p.get(2);
    if (r.is("GET", "v1", "groups", "*", "tombstone")) {
      Group g = st.groups.get(gid);
      if (g == null || g.tombstone == null) return Res.json(404, "{}");
      return Res.json(410, "{\"account_deleted\":true,\"log\":" + Json.q(g.tombstone) + "}");
    }
    if (p.size() > 3 && (p.get(3).equals("mailboxes") || p.get(3).equals("files"))) return null;
    if (!(p.size() == 3 && r.method().equals("DELETE")) && p.size() < 4) return null;
    Group g = group(st, gid);
    Device me = device(r, g);
    if (r.is("DELETE", "v1", "groups", "*")) return erase(st, r, g, me);
    if (r.is("POST", "v1", "groups", "*", "blobs")) return post(g, r, false);
    if (r.is("POST", "v1", "groups", "*", "log")) return post(g, r, true);
    if (r.is("GET", "v1", "groups", "*", "blobs")) return page(g, r, false);
    if (r.is("GET", "v1", "groups", "*", "log")) return page(g, r, true);
    if (r.is("GET", "v1", "groups", "*", "snapshot")) {
      if (g.snapshot == null) return Res.json(404, "{}");
      return Res.bytes(g.snapshot.bytes).with("X-Snapshot-Covers", Long.toString(g.snapshot.covers))
          .with("X-Snapshot-At", Long.toString(g.snapshot.at));
    }
    if (r.is("PUT", "v1", "groups", "*", "snapshot")) return putSnapshot(g, r, me);
    if (r.is("POST", "v1", "groups", "*", "devices")) return addDevice(g, r, me);
    if (r.is("GET", "v1", "groups", "*", "members")) {
      StringBuilder sb = new StringBuilder("[");
      g.roles.forEach((m, role) -> sb.append(sb.length() > 1 ? "," : "")
          .append("{\"member\":").append(Json.q(m)).append(",\"role\":\"").append(role).append("\"}"));
      return Res.ok(sb.append(']').toString());
    }
    if (r.is("PUT", "v1", "groups", "*", "members", "*")) {
      String role = Wire.str(r.json(), "role");
      if (!role.equals("admin") && !role.equals("member")) throw new Wire.Bad("role must be admin or member");
      if (!"owner".equals(g.roles.get(me.member))) throw stop(403, "{\"authority\":true}");
      if (p.get(4).equals(me.member)) throw stop(403, "{\"authority\":true}");
      g.roles.put(p.get(4), role);
      return Res.ok("{}");
    }
    if (r.is("POST", "v1", "groups", "*", "owner")) {
      String to = Wire.str(r.json(), "member");
      if (!"owner".equals(g.roles.get(me.member))) throw stop(403, "{\"authority\":true}");
      if (!g.roles.containsKey(to)) return Res.json(404, "{}");
      if (!to.equals(me.member)) {
        g.roles.put(me.member, "admin");
        g.roles.put(to, "owner");
      }
      return Res.ok("{}");
    }
    if (r.is("POST", "v1", "groups", "*", "devices", "*", "revoke")) return revoke(g, me, p.get(4));
    if (r.is("PUT", "v1", "groups", "*", "recovery", "*") || r.is("DELETE", "v1", "groups", "*", "recovery", "*")) {
      String loc = p.get(4);
      State.Recovery old = st.recovery.get(loc);
      if (old != null && !old.group.equals(g.id)) throw stop(403, "{}");
      if (r.method().equals("DELETE")) {
        st.recovery.remove(loc);
      } else {
        State.Recovery rec = new State.Recovery();
        rec.group = g.id;
        rec.bytes = r.body();
        st.recovery.put(loc, rec);
      }
      return Res.ok("{}");
    }
    return null;
  }

  // ── auth ───────────────────────────────────────────────────────────────────────────────────
  /** The group, or 404 (unknown or erased), or 410 account_deleted (a finished account's vault). */
  static Group group(State st, String id) {
    Group g = st.groups.get(id);
    if (g == null) throw stop(404, "{}");
    if (g.tombstone != null) throw stop(410, "{\"account_deleted\":true}");
    return g;
  }

  /** The device whose token hash matches the bearer: 401, or 401 {"revoked":true}. */
  static Device device(Req r, Group g) { return device(g, r.bearer()); }

  static Device device(Group g, String token) {
    if (token == null) throw stop(401, "{}");
    String id = g.byHash.get(Wire.tokenHash(token));
    Device d = id == null ? null : g.devices.get(id);
    if (d == null) throw stop(401, "{}");
    if (d.revoked) throw stop(401, "{\"revoked\":true}");
    return d;
  }

  static String socketDevice(State st, String group, String token) { return device(group(st, group), token).id; }

  static int rank(String role) {
    return role == null ? 0 : switch (role) { case "owner" -> 3; case "admin" -> 2; default -> 1; };
  }

  // ── routes ─────────────────────────────────────────────────────────────────────────────────
  /** POST /v1/groups: a spendable `group` pass in X-Group-Pass is required. */
  static Res createGroup(State st, Req r) {
    Map<String, Object> b = r.json();
    String pass = r.header("X-Group-Pass");
    if (pass == null || !Accounts.passValid(st, pass, "group")) throw stop(401, "{\"signup\":true}");
    if (!Accounts.spend(st, pass)) throw stop(409, "{\"error\":\"pass spent\"}");
    Group g = new Group();
    g.id = Wire.randomHex(16);
    Device d = newDevice(b, null);
    g.roles.put(d.member, "owner");
    g.devices.put(d.id, d);
    g.byHash.put(d.hash, d.id);
    st.groups.put(g.id, g);
    return Res.json(201, "{\"group_id\":\"" + g.id + "\"}");
  }

  static Device newDevice(Map<String, Object> b, String addedBy) {
    Device d = new Device();
    d.id = Wire.str(b, "device_id");
    d.key = Wire.hex(Wire.key32(Wire.str(b, "device_key")));
    d.hash = Wire.str(b, "token_hash").toLowerCase();
    if (!d.hash.matches("[0-9a-f]{64}")) throw new Wire.Bad("token_hash must be 64 hex");
    d.member = Wire.str(b, "member");
    if (d.id.isEmpty() || d.member.isEmpty() || d.member.contains("\"") || d.member.contains("\\")) {
      throw new Wire.Bad("bad device_id or member");
    }
    d.addedBy = addedBy;
    return d;
  }

  static Res post(Group g, Req r, boolean log) {
    Entry e = new Entry();
    e.seq = ++g.seq;
    e.log = log;
    e.bytes = r.body();
    g.entries.add(e);
    RelayMain.notify(g.id, e.seq);
    return Res.ok("{\"seq\":" + e.seq + "}");
  }

  /** Records after `after`: u64 seq | u8 kind | u32 length | bytes (see crypto-profile.md). */
  static Res page(Group g, Req r, boolean logOnly) throws IOException {
    long after;
    try { after = Long.parseLong(r.query().getOrDefault("after", "0")); } catch (NumberFormatException e) { throw new Wire.Bad("after"); }
    if (!logOnly && after < g.pruned) throw stop(410, "{\"gone\":\"cursor\"}");
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buf);
    int n = 0;
    boolean more = false;
    for (Entry e : g.entries) {
      if (e.seq <= after || (logOnly && !e.log)) continue;
      if (n == PAGE_RECORDS || (n > 0 && buf.size() + e.bytes.length > PAGE_BYTES)) { more = true; break; }
      out.writeLong(e.seq);
      out.writeByte(e.log ? 1 : 0);
      out.writeInt(e.bytes.length);
      out.write(e.bytes);
      n++;
    }
    Res res = Res.bytes(buf.toByteArray());
    if (more) res.with("X-More", "1");
    if (g.snapshot != null && !logOnly) res.with("X-Snapshot-Covers", Long.toString(g.snapshot.covers));
    return res;
  }

  static Res putSnapshot(Group g, Req r, Device me) {
    long covers;
    try { covers = Long.parseLong(r.query().get("covers")); } catch (Exception e) { throw new Wire.Bad("covers"); }
    String sig = r.header("X-Snapshot-Signature");
    if (sig == null || !Wire.edVerify(Wire.unhex(me.key), r.body(), Wire.unb64(sig))) {
      throw stop(403, "{\"error\":\"bad signature\"}");
    }
    if ((g.snapshot != null && covers <= g.snapshot.covers) || covers > g.seq) throw stop(409, "{}");
    State.Snapshot s = new State.Snapshot();
    s.covers = covers;
    s.at = RelayMain.now();
    s.bytes = r.body();
    s.signature = sig;
    s.device = me.id;
    g.snapshot = s;
    // The snapshot stands for the blobs it covers; the log is kept for catch-up.
    g.entries.removeIf(e -> !e.log && e.seq <= covers);
    g.pruned = covers;
    return Res.ok("{}");
  }

  static Res addDevice(Group g, Req r, Device me) {
    Device d = newDevice(r.json(), me.member);
    Device old = g.devices.get(d.id);
    if (old != null) {
      boolean same = !old.revoked && old.key.equals(d.key) && old.hash.equals(d.hash) && old.member.equals(d.member);
      if (same) return Res.ok("{}");
      throw stop(409, "{\"error\":\"device exists\"}");
    }
    if (g.byHash.containsKey(d.hash)) throw stop(409, "{\"error\":\"token in use\"}");
    g.devices.put(d.id, d);
    g.byHash.put(d.hash, d.id);
    g.roles.putIfAbsent(d.member, "member");
    return Res.json(201, "{}");
  }

  /**
   * A device may revoke itself, its member's other devices, devices it registered, and devices of members
   * ranked below its own member. The member leaves the list when no live device is left.
   */
  static Res revoke(Group g, Device me, String target) {
    Device t = g.devices.get(target);
    if (t == null) return Res.json(404, "{}");
    boolean may = t.member.equals(me.member) || me.member.equals(t.addedBy)
        || rank(g.roles.get(me.member)) > rank(g.roles.get(t.member));
    if (!may) throw stop(403, "{\"authority\":true}");
    if (!t.revoked) {
      t.revoked = true;
      RelayMain.closeSockets(g.id, t.id);
      if (g.devices.values().stream().noneMatch(d -> !d.revoked && d.member.equals(t.member))) g.roles.remove(t.member);
    }
    return Res.ok("{}");
  }

  /** DELETE /v1/groups/{g}: only when the caller's member is the only one left; never a vault. */
  static Res erase(State st, Req r, Group g, Device me) {
    String only = Wire.str(r.json(), "only_member");
    if (st.accounts.values().stream().anyMatch(a -> g.id.equals(a.vaultGroup))) throw stop(403, "{\"vault\":true}");
    if (!only.equals(me.member)) throw stop(403, "{}");
    long others = g.roles.keySet().stream().filter(m -> !m.equals(only)).count();
    if (others > 0) throw stop(409, "{\"members\":" + others + "}");
    st.groups.remove(g.id);
    st.erasedGroups.add(g.id);
    st.mailboxes.values().removeIf(m -> m.group.equals(g.id));
    st.caps.values().removeIf(c -> c.group.equals(g.id));
    st.recovery.values().removeIf(c -> c.group.equals(g.id));
    RelayMain.closeSockets(g.id, null);
    return Res.ok("{}");
  }

  // ── recovery reads: by locator alone, at most 30 a minute per address ──────────────────────
  static final Map<String, Deque<Long>> reads = new HashMap<>();

  static Res getRecovery(State st, Req r) {
    long t = System.currentTimeMillis();
    Deque<Long> q = reads.computeIfAbsent(r.remote(), k -> new ArrayDeque<>());
    while (!q.isEmpty() && q.peekFirst() < t - 60_000) q.pollFirst();
    if (q.size() >= 30) return Res.json(429, "{}");
    q.addLast(t);
    State.Recovery rec = st.recovery.get(r.seg(2));
    return rec == null ? Res.json(404, "{}") : Res.bytes(rec.bytes);
  }
}
