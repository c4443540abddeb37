/*
 * Stand-in for the vendor's OTA update server, its package download host and its compatibility
 * search service: a JDK HTTP server on 127.0.0.1 over a folder of update packages.
 *
 * Package folder convention:
 *   <name>.zip                 one update package; its target OTA version is <name> (four '_'
 *                              fields with a numeric third, e.g. PAFM00_11.A.06_0060_202101011200.zip)
 *   <name>.properties          optional sidecar: version (overrides the file name), product
 *                              (ro.product.name it is for; empty = any), versionName, extract
 *                              (what's new text), type (0 patch, 1 full; default 1), osVersion
 *                              and androidVersion (the new system's names, shown by the app),
 *                              silenceUpdate, noticeType and paramFlag (the install control the
 *                              server asks for; default 0)
 *   <version>.html             optional release notes of a version (else a package's extract)
 *   incompatible-apps.txt      optional, one package name a line, for compatibility/search
 *   appointments.txt           optional, one device guid a line: devices with an appointment
 *                              (Appointment answers result "1" for them, else "0")
 * The folder is read on every request, so adding or removing a package takes effect at once.
 *
 * Paths: POST /post/<Type> in the AesEncryptUtils envelope ({"params":enc+token} in,
 * {"resps":enc+token} out); GET /post/health/check and /post/urlFormal (200, empty);
 * GET /desc/<version> (release notes page); GET /pkg/<file> (bytes, honours "RANGE: bytes=n-");
 * POST /compatibility/search (plain JSON, also when reached as an http proxy).
 */
package stubs.server;

import com.oppo.ota.util.EncrypTools.AesEncryptUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServer {
    /** One decrypted request the server received. */
    public static class Received {
        public final String type;
        public final JSONObject body;

        Received(String type, JSONObject body) {
            this.type = type;
            this.body = body;
        }

        @Override
        public String toString() {
            return type + " " + body;
        }
    }

    /** One package of the folder. */
    static class Pkg {
        File file;
        String version;
        String product;
        String versionName;
        String extract;
        int type;
        Properties side;
    }

    private static final List<String> FEEDBACK_TYPES =
            Arrays.asList("Down_Feedback", "Result_Feedback", "Reback_Abandon");
    private final File mDir;
    private final HttpServer mServer;
    private final Map<String, String> mMd5Cache = new ConcurrentHashMap<>();
    /** Every decrypted request, in arrival order. */
    public final List<Received> received = new CopyOnWriteArrayList<>();
    /** The first byte of every package request (0, or the start its "RANGE: bytes=n-" asked for). */
    public final List<Long> packageStarts = new CopyOnWriteArrayList<>();

    /** Serves the packages in dir on 127.0.0.1:port (0 = any free port). */
    public UpdateServer(File dir, int port) throws IOException {
        mDir = dir;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "UpdateServer");
            t.setDaemon(true);
            return t;
        }));
        mServer.start();
        System.out.println("[UpdateServer] serving " + dir + " at " + baseUrl());
    }

    public String root() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    /** The value for the feature com.oplus.ota.component_update_url. */
    public String baseUrl() {
        return root() + "post/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The feedback requests received (download, install and abandon reports). */
    public List<Received> feedbacks() {
        List<Received> list = new ArrayList<>();
        for (Received r : received) {
            if (FEEDBACK_TYPES.contains(r.type)) {
                list.add(r);
            }
        }
        return list;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/pkg/")) {
                servePackage(ex, new File(mDir, new File(path.substring(5)).getName()));
            } else if (path.startsWith("/desc/")) {
                String notes = releaseNotes(path.substring(6));
                send(ex, notes == null ? 404 : 200, "text/html; charset=utf-8", notes == null ? null
                        : "<html><body><h3>" + path.substring(6) + "</h3><p>" + notes + "</p></body></html>");
            } else if (path.endsWith("/compatibility/search")) {
                send(ex, 200, "application/json", compatibility(new JSONObject(readBody(ex))).toString());
            } else if (path.equals("/post/health/check") || path.equals("/post/urlFormal")) {
                send(ex, 200, null, null);
            } else if (path.startsWith("/post/") && "POST".equals(ex.getRequestMethod())) {
                String type = path.substring(6);
                JSONObject request = new JSONObject(open(new JSONObject(readBody(ex)).getString("params")));
                received.add(new Received(type, request));
                System.out.println("[UpdateServer] " + type + " " + request);
                JSONObject reply = answer(type, request);
                if (reply == null) {
                    send(ex, 204, null, null);
                } else {
                    send(ex, 200, "application/json", new JSONObject().put("resps", seal(reply.toString())).toString());
                }
            } else {
                send(ex, 404, null, null);
            }
        } catch (Exception e) {
            System.out.println("[UpdateServer] " + ex.getRequestURI() + " failed: " + e);
            try {
                send(ex, 500, null, null);
            } catch (IOException ignored) {
                // the reply had already begun
            }
        } finally {
            ex.close();
        }
    }

    /** The decrypted reply to one API request; null means "no content" (204). */
    private JSONObject answer(String type, JSONObject rq) throws Exception {
        JSONObject ok = new JSONObject().put("resultCode", 1);
        switch (type) {
            case "Query_Update": {
                Pkg best = null;
                for (Pkg p : catalogue()) {
                    if ((p.product.isEmpty() || p.product.equals(rq.optString("productName")))
                            && newer(p.version, rq.optString("otaVersion"))
                            && (best == null || newer(p.version, best.version))) {
                        best = p;
                    }
                }
                return best == null ? null : ok.put("modules", new JSONArray().put(module(best)).toString());
            }
            case "CheckDown": {
                Object modules = rq.opt("modules");
                JSONArray asked = modules instanceof JSONArray ? (JSONArray) modules : new JSONArray(String.valueOf(modules));
                JSONArray results = new JSONArray();
                for (int i = 0; i < asked.length(); i++) {
                    String version = asked.getJSONObject(i).optString("version");
                    boolean offered = false;
                    for (Pkg p : catalogue()) {
                        offered |= p.version.equals(version);
                    }
                    results.put(new JSONObject().put("versionStatus", offered ? 1 : 0));
                }
                return ok.put("results", results.toString());
            }
            case "Query_Description": {
                String version = rq.optString("otaVersion");
                if (releaseNotes(version) == null) {
                    return new JSONObject().put("resultCode", 0).put("msg", "no release notes for " + version);
                }
                JSONObject m = new JSONObject().put("description", root() + "desc/" + version)
                        .put("recommend", "").put("share", "");
                return ok.put("modules", new JSONArray().put(m).toString());
            }
            case "Find_Rights":
                return ok.put("risk", "System modified")
                        .put("power", "This system was modified, so updates may not install.");
            case "Appointment": {
                File list = new File(mDir, "appointments.txt");
                boolean booked = list.exists() && Files.readAllLines(list.toPath()).contains(rq.optString("guid"));
                return ok.put("result", booked ? "1" : "0");
            }
            case "Down_Feedback":
                return ok.put("result", "1");
            case "Result_Feedback":
            case "Reback_Abandon":
                return ok.put("result", 1);
            default:
                return new JSONObject().put("resultCode", 0).put("msg", "unsupported " + type);
        }
    }

    /** The otaPkgType 1 module of ResponseParser.parseOTAUpdateResponse. */
    private JSONObject module(Pkg p) throws Exception {
        // the app turns http: into https: unless the URL already holds "https:"; the query keeps it plain
        String url = root() + "pkg/" + p.file.getName() + "?scheme=https:";
        return new JSONObject().put("otaPkgType", 1).put("type", p.type).put("wipe", 0)
                .put("new_version", p.version).put("version_name", p.versionName)
                .put("description", root() + "desc/" + p.version)
                .put("patch_size", String.valueOf(p.file.length())).put("patch_name", p.file.getName())
                .put("down_url", url).put("active_url", url).put("patch_md5", md5(p.file))
                .put("recommend", "").put("share", "").put("extract", p.extract)
                .put("silenceUpdate", Integer.parseInt(p.side.getProperty("silenceUpdate", "0")))
                .put("noticeType", Integer.parseInt(p.side.getProperty("noticeType", "0")))
                .put("paramFlag", Integer.parseInt(p.side.getProperty("paramFlag", "0")))
                .put("googlePatchLevel", 0).put("needDataSpace", 0).put("reminderType", 0)
                .putOpt("newColorOSVersion", p.side.getProperty("osVersion"))
                .putOpt("newAndroidVersion", p.side.getProperty("androidVersion"));
    }

    /** True if version a is newer than b: same prefix, higher third field, or same and later date. */
    static boolean newer(String a, String b) {
        String[] x = a.split("_");
        String[] y = b.split("_");
        if (x.length < 4 || y.length < 4 || !x[0].equalsIgnoreCase(y[0])) {
            return false;
        }
        try {
            int c = Integer.compare(Integer.parseInt(x[2]), Integer.parseInt(y[2]));
            return c > 0 || (c == 0 && x[3].compareTo(y[3]) > 0);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private List<Pkg> catalogue() throws IOException {
        List<Pkg> list = new ArrayList<>();
        File[] files = mDir.listFiles((d, n) -> n.endsWith(".zip"));
        for (File f : files == null ? new File[0] : files) {
            String base = f.getName().substring(0, f.getName().length() - 4);
            Properties side = new Properties();
            File sidecar = new File(mDir, base + ".properties");
            if (sidecar.exists()) {
                try (InputStream in = new FileInputStream(sidecar)) {
                    side.load(in);
                }
            }
            Pkg p = new Pkg();
            p.file = f;
            p.version = side.getProperty("version", base);
            p.product = side.getProperty("product", "");
            String[] parts = p.version.split("_");
            p.versionName = side.getProperty("versionName", parts.length > 1 ? parts[0] + "_" + parts[1] : p.version);
            p.extract = side.getProperty("extract", "System update " + p.versionName);
            p.type = Integer.parseInt(side.getProperty("type", "1"));
            p.side = side;
            list.add(p);
        }
        return list;
    }

    private String releaseNotes(String version) throws IOException {
        File html = new File(mDir, new File(version).getName() + ".html");
        if (html.exists()) {
            return new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8);
        }
        for (Pkg p : catalogue()) {
            if (p.version.equals(version)) {
                return p.extract;
            }
        }
        return null;
    }

    /** Marks each asked app incompatible (reason "1") if incompatible-apps.txt names it. */
    private JSONObject compatibility(JSONObject rq) throws Exception {
        File listFile = new File(mDir, "incompatible-apps.txt");
        List<String> bad = listFile.exists() ? Files.readAllLines(listFile.toPath()) : new ArrayList<>();
        JSONArray asked = rq.optJSONArray("pkgList");
        JSONArray out = new JSONArray();
        for (int i = 0; asked != null && i < asked.length(); i++) {
            JSONObject a = asked.getJSONObject(i);
            String name = a.optString("pkgName");
            out.put(new JSONObject().put("pkgName", name).put("versionCode", a.optString("versionCode"))
                    .put("versionName", a.optString("versionName"))
                    .put("compabilityReason", bad.contains(name) ? "1" : "0"));
        }
        System.out.println("[UpdateServer] compatibility/search " + out.length() + " apps");
        JSONObject data = new JSONObject().put("checkCycle", 24).put("randomOffset", 3600).put("pkgList", out);
        return new JSONObject().put("code", 0).put("msg", "ok").put("data", data);
    }

    /** The bytes from the RANGE start on; Content-Length is what remains. */
    private void servePackage(HttpExchange ex, File f) throws IOException {
        if (!f.isFile()) {
            send(ex, 404, null, null);
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        long start = range == null ? 0 : Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1").trim());
        long remaining = Math.max(0, f.length() - start);
        System.out.println("[UpdateServer] package " + f.getName() + " from byte " + start);
        packageStarts.add(start);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (range != null) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (f.length() - 1) + "/" + f.length());
        }
        ex.sendResponseHeaders(range == null ? 200 : 206, remaining == 0 ? -1 : remaining);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
    }

    private String md5(File f) throws Exception {
        String key = f.getPath() + ":" + f.length() + ":" + f.lastModified();
        String cached = mMd5Cache.get(key);
        if (cached == null) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            try (InputStream in = new FileInputStream(f)) {
                byte[] buf = new byte[64 * 1024];
                for (int n; (n = in.read(buf)) > 0; ) {
                    md.update(buf, 0, n);
                }
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b));
            }
            cached = sb.toString();
            mMd5Cache.put(key, cached);
        }
        return cached;
    }

    /** The envelope's text as the server sends it: encrypted under a fresh token, token at the end. */
    public static String seal(String text) {
        String token = AesEncryptUtils.generateToken();
        return AesEncryptUtils.encrypt(text, AesEncryptUtils.generateKey(token)) + token;
    }

    /** The text of an envelope: the last 15 characters are the token its key comes from. */
    public static String open(String sealed) {
        int cut = sealed.length() - 15;
        return AesEncryptUtils.decrypt(sealed.substring(0, cut), AesEncryptUtils.generateKey(sealed.substring(cut)));
    }

    private static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
    }

    /** Writes a small update package <dir>/<version>.zip (metadata and a payload) and returns it. */
    public static File writeSamplePackage(File dir, String version) throws IOException {
        dir.mkdirs();
        File zip = new File(dir, version + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("META-INF/com/android/metadata"));
            out.write(("ota-type=BLOCK\nota_version=" + version + "\n").getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("payload.bin"));
            byte[] payload = new byte[256 * 1024];
            new java.util.Random(version.hashCode()).nextBytes(payload);
            out.write(payload);
        }
        return zip;
    }

    /** Writes a small A/B update package <dir>/<version>.zip laid out as A/B packages are:
     *  payload.bin (with the "CrAU" magic), payload_metadata.bin (its head) and
     *  payload_properties.txt (FILE_HASH, FILE_SIZE) stored uncompressed, and metadata with
     *  ota-type=AB and ota-property-files naming each entry's offset and size in the zip. */
    public static File writeSampleABPackage(File dir, String version) throws Exception {
        byte[] payload = new byte[256 * 1024];
        new java.util.Random(version.hashCode()).nextBytes(payload);
        System.arraycopy("CrAU".getBytes(StandardCharsets.US_ASCII), 0, payload, 0, 4);
        String properties = "FILE_HASH=" + Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(payload)) + "\nFILE_SIZE=" + payload.length + "\n";
        dir.mkdirs();
        File zip = new File(dir, version + ".zip");
        try (FileOutputStream file = new FileOutputStream(zip); ZipOutputStream out = new ZipOutputStream(file)) {
            String files = stored(out, file, "payload_metadata.bin", Arrays.copyOf(payload, 4096)) + ","
                    + stored(out, file, "payload.bin", payload) + ","
                    + stored(out, file, "payload_properties.txt", properties.getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("META-INF/com/android/metadata"));
            out.write(("ota-type=AB\nota_version=" + version + "\nota-property-files=" + files + "\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        return zip;
    }

    /** Writes an uncompressed entry and returns "name:offset:size" of its data in the zip. */
    private static String stored(ZipOutputStream out, FileOutputStream file, String name, byte[] data) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        CRC32 crc = new CRC32();
        crc.update(data);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        entry.setCrc(crc.getValue());
        out.putNextEntry(entry);
        long offset = file.getChannel().position();
        out.write(data);
        out.closeEntry();
        return name + ":" + offset + ":" + data.length;
    }
}
