// Stand-in for the app's relay server: invite/pairing mailboxes and 3-digit nameplates. A mailbox answers
// 410 {"gone":"consumed"} after the joiner deleted it, "revoked" after the host did, "expired" after its time.
package dev.tasks.relay;

import static dev.tasks.relay.Wire.stop;

import dev.tasks.relay.State.Group;
import dev.tasks.relay.State.Mailbox;
import dev.tasks.relay.Wire.Json;
import dev.tasks.relay.Wire.Req;
import dev.tasks.relay.Wire.Res;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Mailboxes {
  private Mailboxes() {}

  static final long LINK_SECONDS = 48 * 3600, CODE_SECONDS = 10 * 60, HOLD_SECONDS = 30 * 60;
  static final int MAX_SLOT = 64 * 1024;
  static final List<String> SLOTS = List.of("commit", "key", "reveal", "payload", "pake_host", "pake_join", "signup");
  static final Set<String> JOINER_SLOTS = Set.of("commit", "reveal", "pake_join");

  static Res route(State st, Req r) {
    var p = r.path();
    expire(st);
    if (r.is("POST", "v1", "groups", "*", "mailboxes")) return create(st, r);
    if (r.is("POST", "v1", "nameplates", "*", "claim")) return claim(st, p.get(2));
    if (p.size() < 3 || !p.get(1).equals("mailboxes")) return null;
    String id = p.get(2);
    String gone = st.goneMailboxes.get(id);
    if (gone != null) throw stop(410, "{\"gone\":\"" + gone + "\"}");
    Mailbox m = st.mailboxes.get(id);
    if (m == null) throw stop(404, "{}");
    boolean host = isHost(st, r, m);
    if (r.is("GET", "v1", "mailboxes", "*")) {
      StringBuilder sb = new StringBuilder("{\"expires_at\":" + m.expiresAt);
      for (String s : SLOTS) {
        byte[] v = m.slots.get(s);
        sb.append(",\"").append(s).append("\":").append(v == null ? "null" : "\"" + Wire.b64(v) + "\"");
      }
      return Res.ok(sb.append('}').toString());
    }
    if (r.is("PUT", "v1", "mailboxes", "*", "slots", "*")) {
      String slot = p.get(4);
      if (!SLOTS.contains(slot)) return Res.json(404, "{}");
      if (host == JOINER_SLOTS.contains(slot)) throw stop(403, "{}");
      if (r.body().length > MAX_SLOT) throw stop(413, "{}");
      byte[] old = m.slots.get(slot);
      if (old != null && !java.util.Arrays.equals(old, r.body())) throw stop(409, "{}");
      m.slots.put(slot, r.body());
      return Res.ok("{}");
    }
    if (r.is("POST", "v1", "mailboxes", "*", "hold")) {
      if (!host) throw stop(403, "{}");
      m.expiresAt = Math.max(m.expiresAt, RelayMain.now() + HOLD_SECONDS);
      return Res.ok("{\"expires_at\":" + m.expiresAt + "}");
    }
    if (r.is("DELETE", "v1", "mailboxes", "*")) {
      end(st, m, host ? "revoked" : "consumed");
      return Res.ok("{}");
    }
    if (r.is("POST", "v1", "mailboxes", "*", "nameplate")) return nameplate(st, r, m, host);
    return null;
  }

  /** The group token of a live device of the mailbox's group (host), or the write token (joiner); else 401. */
  static boolean isHost(State st, Req r, Mailbox m) {
    String token = r.bearer();
    if (token == null) throw stop(401, "{}");
    if (Wire.tokenHash(token).equals(m.writeHash)) return false;
    Group g = st.groups.get(m.group);
    if (g == null) throw stop(401, "{}");
    Sync.device(g, token);
    return true;
  }

  static Res create(State st, Req r) {
    Group g = Sync.group(st, r.seg(2));
    Sync.device(r, g);
    Map<String, Object> b = r.json();
    String id = Wire.str(b, "mailbox_id");
    String hash = Wire.str(b, "write_hash").toLowerCase();
    String mode = b.containsKey("mode") ? Wire.str(b, "mode") : "link";
    if (id.isEmpty() || !hash.matches("[0-9a-f]{64}") || !(mode.equals("link") || mode.equals("code"))) {
      throw new Wire.Bad("bad mailbox");
    }
    String gone = st.goneMailboxes.get(id);
    if (gone != null) throw stop(410, "{\"gone\":\"" + gone + "\"}");
    Mailbox old = st.mailboxes.get(id);
    if (old != null) {
      if (old.group.equals(g.id) && old.writeHash.equals(hash) && old.mode.equals(mode)) return Res.ok("{}");
      throw stop(409, "{}");
    }
    Mailbox m = new Mailbox();
    m.id = id;
    m.group = g.id;
    m.writeHash = hash;
    m.mode = mode;
    m.expiresAt = RelayMain.now() + (mode.equals("code") ? CODE_SECONDS : LINK_SECONDS);
    st.mailboxes.put(id, m);
    return Res.json(201, "{\"expires_at\":" + m.expiresAt + "}");
  }

  /** POST nameplate: host only, code mode, and the write token must be the mailbox's (hash check). */
  static Res nameplate(State st, Req r, Mailbox m, boolean host) {
    if (!host) throw stop(403, "{}");
    String writeToken = Wire.str(r.json(), "write_token");
    if (!Wire.tokenHash(writeToken).equals(m.writeHash)) throw stop(403, "{}");
    if (!m.mode.equals("code")) throw stop(409, "{}");
    if (m.nameplate == null) {
      if (st.nameplates.size() >= 1000) return Res.json(503, "{}");
      String n;
      do { n = String.format("%03d", Wire.RNG.nextInt(1000)); } while (st.nameplates.containsKey(n));
      State.Nameplate np = new State.Nameplate();
      np.mailbox = m.id;
      np.writeToken = writeToken;
      st.nameplates.put(n, np);
      m.nameplate = n;
    }
    return Res.ok("{\"nameplate\":\"" + m.nameplate + "\"}");
  }

  /** POST /v1/nameplates/{n}/claim: public and single-use. */
  static Res claim(State st, String n) {
    State.Nameplate np = st.nameplates.remove(n);
    if (np == null) throw stop(404, "{}");
    String gone = st.goneMailboxes.get(np.mailbox);
    if (gone != null) throw stop(410, "{\"gone\":\"" + gone + "\"}");
    return Res.ok("{\"mailbox_id\":" + Json.q(np.mailbox) + ",\"write_token\":" + Json.q(np.writeToken) + "}");
  }

  static void end(State st, Mailbox m, String reason) {
    st.mailboxes.remove(m.id);
    st.goneMailboxes.put(m.id, reason);
    if (m.nameplate != null) st.nameplates.remove(m.nameplate);
  }

  static void expire(State st) {
    long now = RelayMain.now();
    for (Mailbox m : List.copyOf(st.mailboxes.values())) if (m.expiresAt < now) end(st, m, "expired");
  }
}
