// Stand-in for the app's relay server: account routes (email codes, tickets, sign-up with permission,
// Ed25519 challenge and token, RSA blind-signed passes, password bundle, credentials, email change,
// deletion) and the legacy-window flag. Codes are not mailed: RelayMain.mail prints them and writes the outbox.
package dev.tasks.relay;

import static dev.tasks.relay.Wire.stop;

import dev.tasks.relay.State.Account;
import dev.tasks.relay.State.Group;
import dev.tasks.relay.State.Ticket;
import dev.tasks.relay.Wire.Json;
import dev.tasks.relay.Wire.Req;
import dev.tasks.relay.Wire.Res;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Accounts {
  private Accounts() {}

  static final long CODE_SECONDS = 15 * 60, TICKET_SECONDS = 30 * 60, CHALLENGE_SECONDS = 5 * 60;
  static final int CODE_TRIES = 5, MAX_BLINDED = 64;
  static final Set<String> ACCOUNT_PURPOSES = Set.of("delete", "change-email", "credentials");
  static final String LOGIN = "login";

  /** The account behind a request: token or key proof, plus the vault device and its bearer. */
  record Auth(Account account, boolean viaEmail) {}

  static Res route(State st, Req r) {
    if (r.is("GET", "v1", "legacy-window")) return Res.ok("{\"open\":" + RelayMain.legacyWindow + "}");
    if (r.is("GET", "v1", "passes", "key")) {
      return Res.ok("{\"key\":\"" + Wire.b64(st.passKey.getPublic().getEncoded()) + "\"}");
    }
    if (r.is("POST", "v1", "accounts")) return create(st, r);
    if (r.path().size() != 3 || !r.seg(1).equals("account")) return null;
    long now = RelayMain.now();
    st.challenges.values().removeIf(c -> c.expires < now);
    st.tickets.values().removeIf(t -> t.expires < now);
    switch (r.method() + " " + r.seg(2)) {
      case "POST codes": return codes(st, r);
      case "POST tickets": return tickets(st, r);
      case "POST challenge": return challenge(st, r);
      case "POST token": return token(st, r);
      case "GET password-bundle": return passwordBundle(st, r);
      case "POST passes": {
        live(auth(st, r));
        Map<String, Object> b = r.json();
        String purpose = Wire.str(b, "purpose");
        if (!purpose.equals("group") && !purpose.equals("signup")) throw new Wire.Bad("purpose");
        return Res.ok("{\"signatures\":" + Json.arr(blindSign(st, Wire.list(b, "blinded"))) + "}");
      }
      case "PUT credentials": return credentials(st, r);
      case "POST email": return email(st, r);
      case "POST deleting": {
        Account a = live(auth(st, r)).account();
        Ticket t = ticket(st, Wire.str(r.json(), "ticket"), "delete");
        if (t == null || !t.email.equals(a.email)) throw stop(401, "{\"ticket\":\"refused\"}");
        a.deleting = true;
        return Res.ok("{}");
      }
      case "GET deleting": return Res.ok("{\"deleting\":" + auth(st, r).account().deleting + "}");
      case "POST finish-delete": {
        Account a = auth(st, r).account();
        String log = Wire.str(r.json(), "final_log");
        Wire.unb64(log);
        if (!a.deleting) throw stop(409, "{\"error\":\"not deleting\"}");
        a.deleted = true;
        st.emails.remove(a.email);
        st.accountTokens.values().removeIf(t -> t.account.equals(a.id));
        Group g = a.vaultGroup == null ? null : st.groups.get(a.vaultGroup);
        if (g != null) {
          g.tombstone = log;
          RelayMain.closeSockets(g.id, null);
        }
        return Res.ok("{}");
      }
      default: return null;
    }
  }

  static String email(String raw) { return raw.trim().toLowerCase(); }

  // ── codes and tickets ──────────────────────────────────────────────────────────────────────
  static Res codes(State st, Req r) {
    Map<String, Object> b = r.json();
    String email = email(Wire.str(b, "email"));
    if (email.isEmpty() || !email.contains("@") || email.contains(" ")) throw new Wire.Bad("email");
    String purpose = LOGIN;
    if (b.containsKey("purpose")) {
      purpose = Wire.str(b, "purpose");
      if (!ACCOUNT_PURPOSES.contains(purpose)) throw new Wire.Bad("purpose");
      live(auth(st, r));
    }
    State.Code c = new State.Code();
    c.code = String.format("%06d", Wire.RNG.nextInt(1_000_000));
    c.expires = RelayMain.now() + CODE_SECONDS;
    st.codes.put(email + " " + purpose, c);
    RelayMain.mail(email, purpose, c.code);
    return Res.ok("{}");
  }

  /** 400 for a wrong, expired or unknown code; 429 once a code had too many wrong tries. */
  static Res tickets(State st, Req r) {
    Map<String, Object> b = r.json();
    String email = email(Wire.str(b, "email"));
    String purpose = b.containsKey("purpose") ? Wire.str(b, "purpose") : LOGIN;
    String key = email + " " + purpose;
    State.Code c = st.codes.get(key);
    if (c == null || c.expires < RelayMain.now()) {
      st.codes.remove(key);
      return Res.json(400, "{\"error\":\"code\"}");
    }
    if (c.attempts >= CODE_TRIES) return Res.json(429, "{}");
    if (!c.code.equals(Wire.str(b, "code").replaceAll("\\s", ""))) {
      c.attempts++;
      return Res.json(c.attempts >= CODE_TRIES ? 429 : 400, "{\"error\":\"code\"}");
    }
    st.codes.remove(key);
    Ticket t = new Ticket();
    t.email = email;
    t.purpose = purpose;
    t.expires = RelayMain.now() + TICKET_SECONDS;
    String id = Wire.random(24);
    st.tickets.put(id, t);
    return Res.ok("{\"ticket\":\"" + id + "\"}");
  }

  /** A live ticket of [purpose], or null. */
  static Ticket ticket(State st, String id, String purpose) {
    Ticket t = id == null ? null : st.tickets.get(id);
    return t != null && t.purpose.equals(purpose) && t.expires >= RelayMain.now() ? t : null;
  }

  static Account byEmail(State st, String email) {
    String id = st.emails.get(email);
    return id == null ? null : st.accounts.get(id);
  }

  // ── sign-up ────────────────────────────────────────────────────────────────────────────────
  /**
   * POST /v1/accounts. With --signup-code options the relay needs a permission: one of those codes or a
   * spendable `signup` pass. Without them it is open, but a pass that is given is still checked and spent.
   */
  static Res create(State st, Req r) {
    Map<String, Object> b = r.json();
    Ticket t = ticket(st, Wire.str(b, "ticket"), LOGIN);
    if (t == null) throw stop(401, "{}");
    if (byEmail(st, t.email) != null) throw stop(409, "{\"exists\":true}");
    String key = Wire.hex(Wire.key32(Wire.str(b, "public_key")));
    List<Object> blinded = Wire.list(b, "blinded");
    String pass = null;
    if (b.get("permission") instanceof Map<?, ?> perm) {
      if (perm.get("pass") instanceof String p) {
        if (!passValid(st, p, "signup") || st.spentPasses.contains(passId(p))) throw stop(401, "{\"signup\":true}");
        pass = p;
      } else if (!(perm.get("code") instanceof String code)
          || (!RelayMain.signupCodes.isEmpty() && !RelayMain.signupCodes.contains(code.trim()))) {
        throw stop(401, "{\"signup\":true}");
      }
    } else if (!RelayMain.signupCodes.isEmpty()) {
      throw stop(401, "{\"signup\":true}");
    }
    List<String> sigs = blindSign(st, blinded);
    if (pass != null) spend(st, pass);
    Account a = new Account();
    a.id = Wire.randomHex(16);
    a.email = t.email;
    a.publicKey = key;
    st.accounts.put(a.id, a);
    st.emails.put(a.email, a.id);
    return Res.json(201, "{\"signatures\":" + Json.arr(sigs) + "}");
  }

  // ── challenge, token, auth ─────────────────────────────────────────────────────────────────
  static Res challenge(State st, Req r) {
    Map<String, Object> b = r.json();
    Account a;
    boolean viaEmail;
    if (b.containsKey("ticket")) {
      Ticket t = ticket(st, Wire.str(b, "ticket"), LOGIN);
      if (t == null) throw stop(401, "{}");
      a = byEmail(st, t.email);
      viaEmail = true;
    } else {
      String loc = Wire.str(b, "locator");
      a = st.accounts.values().stream().filter(x -> !x.deleted && loc.equals(x.phraseLocator)).findFirst().orElse(null);
      viaEmail = false;
    }
    if (a == null) throw stop(404, "{}");
    State.Challenge c = new State.Challenge();
    c.account = a.id;
    c.viaEmail = viaEmail;
    c.expires = RelayMain.now() + CHALLENGE_SECONDS;
    String nonce = Wire.random(32);
    st.challenges.put(nonce, c);
    return Res.ok("{\"nonce\":\"" + nonce + "\"}");
  }

  /** POST token: the nonce must be live, and signed by the account key (Ed25519). */
  static Res token(State st, Req r) {
    Map<String, Object> b = r.json();
    String nonce = Wire.str(b, "nonce");
    State.Challenge c = st.challenges.get(nonce);
    if (c == null) throw stop(401, "{}");
    Account a = st.accounts.get(c.account);
    if (a == null || a.deleted) throw stop(410, "{\"account_deleted\":true}");
    if (!signed(a, nonce, new byte[0], Wire.unb64(Wire.str(b, "signature")))) throw stop(401, "{}");
    st.challenges.remove(nonce);
    String token = Wire.random(32);
    State.AccountToken t = new State.AccountToken();
    t.account = a.id;
    t.viaEmail = c.viaEmail;
    st.accountTokens.put(Wire.tokenHash(token), t);
    return Res.ok("{\"token\":\"" + token + "\"}");
  }

  /** Ed25519 over the nonce (its b64url text, or its raw bytes) followed by [tail]. */
  static boolean signed(Account a, String nonce, byte[] tail, byte[] sig) {
    byte[] key = Wire.unhex(a.publicKey);
    return Wire.edVerify(key, Wire.concat(Wire.utf8(nonce), tail), sig)
        || Wire.edVerify(key, Wire.concat(Wire.unb64(nonce), tail), sig);
  }

  /**
   * X-Vault-Device `<group>:<device>` with that device's bearer, plus X-Account-Token or
   * X-Account-Proof `<nonce>.<signature>` (over nonce then body; the nonce a live challenge of the account).
   */
  static Auth auth(State st, Req r) {
    String vd = r.header("X-Vault-Device");
    int colon = vd == null ? -1 : vd.indexOf(':');
    if (colon < 0) throw stop(401, "{}");
    String gid = vd.substring(0, colon);
    Group g = Sync.group(st, gid);
    if (!Sync.device(r, g).id.equals(vd.substring(colon + 1))) throw stop(401, "{}");
    Account a;
    boolean viaEmail;
    String token = r.header("X-Account-Token"), proof = r.header("X-Account-Proof");
    if (token != null) {
      State.AccountToken t = st.accountTokens.get(Wire.tokenHash(token));
      if (t == null) throw stop(401, "{}");
      a = st.accounts.get(t.account);
      viaEmail = t.viaEmail;
    } else if (proof != null && proof.indexOf('.') > 0) {
      String nonce = proof.substring(0, proof.indexOf('.'));
      State.Challenge c = st.challenges.get(nonce);
      if (c == null) throw stop(401, "{}");
      a = st.accounts.get(c.account);
      if (!signed(a, nonce, r.body(), Wire.unb64(proof.substring(proof.indexOf('.') + 1)))) throw stop(401, "{}");
      viaEmail = false;
    } else {
      throw stop(401, "{}");
    }
    if (a == null || a.deleted) throw stop(410, "{\"account_deleted\":true}");
    if (a.vaultGroup != null && !a.vaultGroup.equals(gid)) throw stop(401, "{}");
    return new Auth(a, viaEmail);
  }

  /** Writes of a deleting account answer 403 {"deleting":true}. */
  static Auth live(Auth a) {
    if (a.account().deleting) throw stop(403, "{\"deleting\":true}");
    return a;
  }

  // ── password bundle, credentials, email ────────────────────────────────────────────────────
  static Res passwordBundle(State st, Req r) {
    Ticket t = ticket(st, r.header("X-Ticket"), LOGIN);
    if (t == null) throw stop(401, "{}");
    Account a = byEmail(st, t.email);
    State.Recovery blob = a == null || a.passwordLocator == null ? null : st.recovery.get(a.passwordLocator);
    if (blob == null) return Res.json(404, "{}");
    return Res.bytes(blob.bytes).with("X-Password-Locator", a.passwordLocator);
  }

  /**
   * PUT credentials: generation must be current+1 (409 {"generation":current}); an identical re-PUT is fine.
   * Changing key or locators of set credentials needs an emailed `credentials` ticket (428) unless the
   * account token came from an email ticket.
   */
  static Res credentials(State st, Req r) {
    Auth auth = auth(st, r);
    Account a = auth.account();
    Map<String, Object> b = r.json();
    long gen = Wire.num(b, "generation");
    String key = Wire.hex(Wire.key32(Wire.str(b, "public_key")));
    String phrase = Wire.str(b, "phrase_locator"), password = Wire.str(b, "password_locator");
    String vault = Wire.str(b, "vault_group"), tokenHash = Wire.str(b, "token_hash");
    boolean same = key.equals(a.publicKey) && phrase.equals(a.phraseLocator) && password.equals(a.passwordLocator)
        && vault.equals(a.vaultGroup) && tokenHash.equals(a.tokenHash);
    if (gen == a.generation && same) return Res.ok("{}");
    boolean changes = a.generation > 0
        && !(key.equals(a.publicKey) && phrase.equals(a.phraseLocator) && password.equals(a.passwordLocator));
    if (changes && !auth.viaEmail()) {
      Ticket t = ticket(st, r.header("X-Ticket"), "credentials");
      if (t == null || !t.email.equals(a.email)) throw stop(428, "{}");
    }
    live(auth);
    if (gen != a.generation + 1) throw stop(409, "{\"generation\":" + a.generation + "}");
    if (!st.groups.containsKey(vault)) throw new Wire.Bad("vault_group unknown");
    a.generation = gen;
    a.publicKey = key;
    a.phraseLocator = phrase;
    a.passwordLocator = password;
    a.vaultGroup = vault;
    a.tokenHash = tokenHash;
    return Res.ok("{}");
  }

  static Res email(State st, Req r) {
    Account a = live(auth(st, r)).account();
    Map<String, Object> b = r.json();
    Ticket cur = ticket(st, Wire.str(b, "current_ticket"), "change-email");
    // The new address proves itself with a plain emailed code, as a sign-in does.
    Ticket next = ticket(st, Wire.str(b, "ticket"), LOGIN);
    if (cur == null || next == null || !cur.email.equals(a.email) || next.email.equals(a.email)) throw stop(401, "{}");
    if (byEmail(st, next.email) != null) throw stop(409, "{}");
    st.emails.remove(a.email);
    a.email = next.email;
    st.emails.put(a.email, a.id);
    st.tickets.values().removeIf(t -> t == cur || t == next);
    return Res.ok("{}");
  }

  // ── passes (crypto-profile.md) ─────────────────────────────────────────────────────────────
  /** s = m^d mod n for each blinded item, 256 bytes, unpadded base64url. */
  static List<String> blindSign(State st, List<Object> blinded) {
    if (blinded.size() > MAX_BLINDED) throw new Wire.Bad("too many blinded");
    RSAPrivateKey priv = (RSAPrivateKey) st.passKey.getPrivate();
    int len = (priv.getModulus().bitLength() + 7) / 8;
    List<String> out = new ArrayList<>();
    for (Object o : blinded) {
      if (!(o instanceof String s)) throw new Wire.Bad("blinded");
      BigInteger m = Wire.os2ip(Wire.unb64(s));
      if (m.signum() == 0 || m.compareTo(priv.getModulus()) >= 0) throw new Wire.Bad("blinded out of range");
      out.add(Wire.b64(Wire.i2osp(m.modPow(priv.getPrivateExponent(), priv.getModulus()), len)));
    }
    return out;
  }

  /** `<b64url(msg)>.<b64url(sig)>`: msg starts with "<purpose>:" and sig^e mod n = SHA-256(msg). */
  static boolean passValid(State st, String pass, String purpose) {
    try {
      int dot = pass.indexOf('.');
      if (dot <= 0) return false;
      byte[] msg = Wire.unb64(pass.substring(0, dot)), sig = Wire.unb64(pass.substring(dot + 1));
      if (!new String(msg, StandardCharsets.UTF_8).startsWith(purpose + ":")) return false;
      RSAPublicKey pub = (RSAPublicKey) st.passKey.getPublic();
      BigInteger s = Wire.os2ip(sig);
      if (s.compareTo(pub.getModulus()) >= 0) return false;
      return s.modPow(pub.getPublicExponent(), pub.getModulus()).equals(Wire.os2ip(Wire.sha256(msg)));
    } catch (Wire.Bad e) {
      return false;
    }
  }

  static String passId(String pass) { return Wire.hex(Wire.sha256(Wire.unb64(pass.substring(0, pass.indexOf('.'))))); }

  /** Marks a valid pass spent; false when it already was. */
  static boolean spend(State st, String pass) { return st.spentPasses.add(passId(pass)); }
}
