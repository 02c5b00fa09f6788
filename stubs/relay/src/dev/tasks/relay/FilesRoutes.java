// Stand-in for the app's relay server: attachment files of a group (sealed chunks and a thumbnail),
// uploaded and downloaded through capability URLs /v1/chunks/{cap}; quotas answer 507.
package dev.tasks.relay;

import static dev.tasks.relay.Wire.stop;

import dev.tasks.relay.State.Cap;
import dev.tasks.relay.State.FileRec;
import dev.tasks.relay.State.Group;
import dev.tasks.relay.Wire.Json;
import dev.tasks.relay.Wire.Req;
import dev.tasks.relay.Wire.Res;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class FilesRoutes {
  private FilesRoutes() {}

  /** A sealed 4 MiB chunk plus room for nonce and tag; at most 100 MiB of plaintext per file. */
  static final long MAX_CHUNK = (4L << 20) + 1024, MAX_FILE = (100L << 20) + 64 * 1024;

  static Res route(State st, Req r) {
    var p = r.path();
    if (r.is("PUT", "v1", "chunks", "*") || r.is("GET", "v1", "chunks", "*")) return chunk(st, r);
    if (p.size() < 4 || !p.get(1).equals("groups") || !p.get(3).equals("files")) return null;
    Group g = Sync.group(st, p.get(2));
    Sync.device(r, g);
    if (r.is("POST", "v1", "groups", "*", "files")) return create(st, g, r);
    if (r.is("GET", "v1", "groups", "*", "files")) {
      StringBuilder sb = new StringBuilder("[");
      for (FileRec f : g.files.values()) {
        sb.append(sb.length() > 1 ? "," : "").append("{\"file_id\":").append(Json.q(f.id));
        if (f.finishedOn != null) sb.append(",\"finished_on\":\"").append(f.finishedOn).append('"');
        if (f.deleting) sb.append(",\"deleting\":true");
        sb.append('}');
      }
      return Res.ok(sb.append(']').toString());
    }
    if (p.size() < 5) return null;
    FileRec f = g.files.get(p.get(4));
    if (r.is("DELETE", "v1", "groups", "*", "files", "*")) {
      if (f == null) return Res.json(404, "{}");
      f.deleting = true;
      return Res.ok("{}");
    }
    if (r.is("POST", "v1", "groups", "*", "files", "*", "restore")) {
      if (f == null) return Res.json(404, "{}");
      f.deleting = false;
      return Res.ok("{}");
    }
    if (r.is("POST", "v1", "groups", "*", "files", "*", "urls")) return urls(f, r);
    if (r.is("POST", "v1", "groups", "*", "files", "*", "finish")) {
      if (f == null || f.deleting) return Res.json(404, "{}");
      List<String> missing = new ArrayList<>();
      for (int i = 0; i < f.chunks.length; i++) if (f.chunks[i] == null) missing.add(Integer.toString(i));
      boolean thumbMissing = f.thumbBytes >= 0 && f.thumb == null;
      if (!missing.isEmpty() || thumbMissing) {
        return Res.json(409, "{\"error\":\"incomplete\",\"missing\":[" + String.join(",", missing) + "]"
            + (thumbMissing ? ",\"thumb_missing\":true" : "") + "}");
      }
      if (f.finishedOn == null) f.finishedOn = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
      return Res.ok("{\"finished_on\":\"" + f.finishedOn + "\"}");
    }
    return null;
  }

  static Res create(State st, Group g, Req r) {
    Map<String, Object> b = r.json();
    String id = Wire.str(b, "file_id");
    if (!id.matches("[0-9a-f]{32}")) throw new Wire.Bad("file_id");
    List<Object> sizes = Wire.list(b, "chunk_bytes");
    if (sizes.size() != Wire.num(b, "chunks") || sizes.isEmpty()) throw new Wire.Bad("chunks");
    long[] chunkBytes = new long[sizes.size()];
    for (int i = 0; i < chunkBytes.length; i++) {
      if (!(sizes.get(i) instanceof Long n) || n < 0) throw new Wire.Bad("chunk_bytes");
      if (n > MAX_CHUNK) throw stop(413, "{\"error\":\"too_big\"}");
      chunkBytes[i] = n;
    }
    String thumbId = null;
    long thumbBytes = -1;
    if (b.get("thumb") instanceof Map<?, ?> t) {
      @SuppressWarnings("unchecked") Map<String, Object> tm = (Map<String, Object>) t;
      thumbId = Wire.str(tm, "file_id");
      thumbBytes = Wire.num(tm, "bytes");
      if (thumbBytes < 0 || thumbBytes > MAX_CHUNK) throw stop(413, "{\"error\":\"too_big\"}");
    }
    FileRec old = g.files.get(id);
    if (old != null) {
      boolean same = java.util.Arrays.equals(old.chunkBytes, chunkBytes) && old.thumbBytes == thumbBytes;
      if (!same) throw stop(409, "{\"error\":\"exists\"}");
      return Res.ok(created(old));
    }
    FileRec f = new FileRec();
    f.id = id;
    f.chunkBytes = chunkBytes;
    f.chunks = new byte[chunkBytes.length][];
    f.thumbId = thumbId;
    f.thumbBytes = thumbBytes;
    if (f.total() > MAX_FILE) throw stop(413, "{\"error\":\"too_big\"}");
    long list = g.files.values().stream().mapToLong(FileRec::total).sum();
    long all = st.groups.values().stream().flatMap(x -> x.files.values().stream()).mapToLong(FileRec::total).sum();
    if (all + f.total() > RelayMain.quota("server-quota", RelayMain.serverQuota)) throw stop(507, "{\"error\":\"server_full\"}");
    if (list + f.total() > RelayMain.quota("list-quota", RelayMain.listQuota)) throw stop(507, "{\"error\":\"list_full\"}");
    f.putCaps = new String[chunkBytes.length];
    f.getCaps = new String[chunkBytes.length];
    for (int i = 0; i < chunkBytes.length; i++) {
      f.putCaps[i] = cap(st, g, id, i, true);
      f.getCaps[i] = cap(st, g, id, i, false);
    }
    if (thumbBytes >= 0) {
      f.thumbPut = cap(st, g, id, -1, true);
      f.thumbGet = cap(st, g, id, -1, false);
    }
    g.files.put(id, f);
    return Res.json(201, created(f));
  }

  static String created(FileRec f) {
    List<String> put = new ArrayList<>();
    for (String c : f.putCaps) put.add(url(c));
    return "{\"put\":" + Json.arr(put) + (f.thumbPut != null ? ",\"thumb_put\":" + Json.q(url(f.thumbPut)) : "") + "}";
  }

  static String url(String cap) { return "/v1/chunks/" + cap; }

  static String cap(State st, Group g, String file, int part, boolean put) {
    Cap c = new Cap();
    c.group = g.id;
    c.file = file;
    c.part = part;
    c.put = put;
    String id = Wire.random(24);
    st.caps.put(id, c);
    return id;
  }

  static Res urls(FileRec f, Req r) {
    Map<String, Object> b = r.json();
    String op = Wire.str(b, "op");
    if (!op.equals("put") && !op.equals("get")) throw new Wire.Bad("op");
    boolean put = op.equals("put");
    if (f == null || (!put && f.deleting)) return Res.json(404, "{}");
    List<String> out = new ArrayList<>();
    for (Object o : Wire.list(b, "chunks")) {
      if (!(o instanceof Long i) || i < 0 || i >= f.chunks.length) throw new Wire.Bad("chunk index");
      out.add(url((put ? f.putCaps : f.getCaps)[(int) (long) i]));
    }
    String thumb = Boolean.TRUE.equals(b.get("thumb")) && f.thumbBytes >= 0 ? (put ? f.thumbPut : f.thumbGet) : null;
    return Res.ok("{\"urls\":" + Json.arr(out) + (thumb != null ? ",\"thumb\":" + Json.q(url(thumb)) : "") + "}");
  }

  /** PUT/GET /v1/chunks/{cap}: no Authorization; the capability names group, file and part. */
  static Res chunk(State st, Req r) {
    Cap c = st.caps.get(r.seg(2));
    boolean put = r.method().equals("PUT");
    if (c == null || c.put != put) return Res.json(404, "{\"error\":\"not_found\"}");
    Group g = st.groups.get(c.group);
    FileRec f = g == null ? null : g.files.get(c.file);
    if (f == null || (!put && f.deleting)) return Res.json(404, "{\"error\":\"not_found\"}");
    long want = c.part < 0 ? f.thumbBytes : f.chunkBytes[c.part];
    if (put) {
      if (r.body().length != want) return Res.json(400, "{\"error\":\"size\"}");
      if (c.part < 0) f.thumb = r.body(); else f.chunks[c.part] = r.body();
      return Res.ok("{}");
    }
    byte[] data = c.part < 0 ? f.thumb : f.chunks[c.part];
    return data == null ? Res.json(404, "{\"error\":\"not_found\"}") : Res.bytes(data);
  }
}
