// Stand-in for the app's relay server: everything it remembers, kept in memory and, with --dir,
// saved to <dir>/state.bin (Java serialization) a moment after each change.
package dev.tasks.relay;

import java.io.Serializable;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class State implements Serializable {
  private static final long serialVersionUID = 1L;

  // ── groups (lists and vaults) ──────────────────────────────────────────────────────────────
  final Map<String, Group> groups = new HashMap<>();
  final Set<String> erasedGroups = new HashSet<>();
  /** Recovery blobs: locator → blob (written through a group's auth, read by locator alone). */
  final Map<String, Recovery> recovery = new HashMap<>();
  /** Chunk capability → the part it names. */
  final Map<String, Cap> caps = new HashMap<>();

  // ── mailboxes ──────────────────────────────────────────────────────────────────────────────
  final Map<String, Mailbox> mailboxes = new HashMap<>();
  /** Mailboxes that are gone: id → consumed | revoked | expired. */
  final Map<String, String> goneMailboxes = new HashMap<>();
  final Map<String, Nameplate> nameplates = new HashMap<>();

  // ── accounts and passes ────────────────────────────────────────────────────────────────────
  KeyPair passKey;
  /** SHA-256 hex of each spent pass message. */
  final Set<String> spentPasses = new HashSet<>();
  final Map<String, Account> accounts = new HashMap<>();
  final Map<String, String> emails = new HashMap<>();
  /** "email purpose" → the live emailed code. */
  final Map<String, Code> codes = new HashMap<>();
  final Map<String, Ticket> tickets = new HashMap<>();
  final Map<String, Challenge> challenges = new HashMap<>();
  /** SHA-256 hex of an account token → the token. */
  final Map<String, AccountToken> accountTokens = new HashMap<>();

  static final class Group implements Serializable {
    String id;
    long seq;
    final List<Entry> entries = new ArrayList<>();
    /** member → owner | admin | member, in joining order. */
    final Map<String, String> roles = new LinkedHashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    /** token hash → device id */
    final Map<String, String> byHash = new HashMap<>();
    Snapshot snapshot;
    /** Blobs (not log entries) up to this seq were pruned once a snapshot covered them: older cursors get 410. */
    long pruned;
    /** The final log (b64url) once the account whose vault this is finished deleting. */
    String tombstone;
    final Map<String, FileRec> files = new LinkedHashMap<>();
  }

  static final class Device implements Serializable {
    String id, member, key, hash, addedBy;
    boolean revoked;
  }

  static final class Entry implements Serializable {
    long seq;
    boolean log;
    byte[] bytes;
  }

  static final class Snapshot implements Serializable {
    long covers, at;
    byte[] bytes;
    String signature, device;
  }

  static final class Recovery implements Serializable {
    String group;
    byte[] bytes;
  }

  static final class FileRec implements Serializable {
    String id;
    long[] chunkBytes;
    byte[][] chunks;
    String thumbId;
    long thumbBytes = -1;
    byte[] thumb;
    String finishedOn;
    boolean deleting;
    /** Capabilities: per chunk for PUT and GET, and the thumbnail's. */
    String[] putCaps, getCaps;
    String thumbPut, thumbGet;

    long total() {
      long t = Math.max(thumbBytes, 0);
      for (long b : chunkBytes) t += b;
      return t;
    }
  }

  static final class Cap implements Serializable {
    String group, file;
    int part;        // -1 = the thumbnail
    boolean put;
  }

  static final class Mailbox implements Serializable {
    String id, group, writeHash, mode, nameplate;
    long expiresAt;  // epoch seconds
    final Map<String, byte[]> slots = new HashMap<>();
  }

  static final class Nameplate implements Serializable {
    String mailbox, writeToken;
  }

  static final class Account implements Serializable {
    String id, email, publicKey;           // publicKey: lowercase hex
    long generation;
    String phraseLocator, passwordLocator, vaultGroup, tokenHash;
    boolean deleting, deleted;
  }

  static final class Code implements Serializable {
    String code;
    long expires;
    int attempts;
  }

  static final class Ticket implements Serializable {
    String email, purpose;
    long expires;
  }

  static final class Challenge implements Serializable {
    String account;
    boolean viaEmail;
    long expires;
  }

  static final class AccountToken implements Serializable {
    String account;
    boolean viaEmail;
  }
}
