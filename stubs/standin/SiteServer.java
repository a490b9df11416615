/*
 * Stand-in for the upload site (www.file-upload.net, up.file-upload.net) and the message-of-the-day
 * host (apps.example), for tests and local runs. Plain JDK 17, one HttpsServer, dispatch by path.
 * Written from the client's code alone (FileUploadClient's requests, patterns and JSON parsing,
 * MotdApi/MotdMessage): it really keeps accounts, galleries, sessions and uploaded files (in memory).
 *
 * Command line:
 *   java -cp <classes> standin.SiteServer <keystore.p12> <accounts.txt> <motdDir> [port]
 * The keystore is PKCS12 with password "changeit" (or -Dstandin.storepass); its key's certificate
 * should name the three hosts. Port: the argument, else -Dstandin.port, else 443.
 * Prints "READY <port>" once listening; exits when its stdin closes (so a dead parent takes it down).
 *
 * Accounts file (UTF-8, one entry per line, blank lines and lines starting with '#' ignored):
 *   user <name> <password> <memberId>      starts an account (name and password without blanks)
 *   gallery <id> <name, may hold blanks>   a gallery of the account above it (id > 0)
 *
 * Endpoints:
 *   POST /login.php        form name, pw: known account -> new session cookie PHPSESSID; else the
 *                          session is ended. Always 200 (the client judges by the home page).
 *   GET  /                 in a session: <select name="type"> with option 0 (no gallery) and the
 *                          galleries, and the upload URL 'https://up.file-upload.net/upload.php?member=<id>';
 *                          without a session neither (a login form).
 *   POST /member.php       the session's files (of gallery "type" if given and > 0) as table rows.
 *   GET  /complete.php?id= link page: file name, download link, delete link with the delete key; for the
 *                          owner's session (anonymous files: anyone), else 404.
 *   POST /upload.php[?member=<id>]  multipart: part "file", fields "type", "filename", "down", "mail".
 *                          Answers JSON {"error":"ok","origname":..,"id":..,"p":<delete key>}; no file
 *                          part -> 400 {"error":"no file"}; an empty file, unknown member, a type not of that member,
 *                          or a type without member -> 200 with that error value.
 *   GET  /download-<id>/<name>.html  the stored bytes (counts a hit).
 *   GET  /delete-<id>/<key>.html     removes the file; unknown id or key -> 404.
 *   GET  /android/<package>/motd.json  <motdDir>/<package>/motd.json read on each request, 404 if missing.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SiteServer {
    /**
     * Sessions and stored files hold the very Account instance the constructor put in accounts,
     * and ownership checks compare with != rather than equals; galleries maps gallery id to
     * display name in file order.
     */
    record Account(String name, String password, String memberId, Map<Long, String> galleries) { }

    /**
     * Everything but hits is fixed at construction; time is the local time of the upload,
     * formatted day.month.year hours:minutes, and owner is null for an upload made without a
     * member id.
     */
    static final class StoredFile {
        final long id; final String name, deleteKey, contentType, time; final byte[] data;
        /**
         * hits is volatile because memberPage reads it without taking this object's lock.
         */
        final Account owner; final long gallery; volatile int hits;
        StoredFile(long id, String name, String deleteKey, String contentType, byte[] data, Account owner, long gallery) {
            this.id = id; this.name = name; this.deleteKey = deleteKey; this.contentType = contentType;
            this.data = data; this.owner = owner; this.gallery = gallery;
            this.time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
        }
        /**
         * Synchronized because hits++ is a read then a write, so two concurrent downloads could
         * otherwise count as one.
         */
        synchronized byte[] download() { hits++; return data; }
    }

    /**
     * filename is null for a plain form field and contentType is null when the part had no
     * Content-Type header; upload tells the file part from fields by filename alone.
     */
    record Part(String name, String filename, String contentType, byte[] data) { }

    private static final String SITE = "https://www.file-upload.net";
    /**
     * Only the id is captured; whatever follows the slash is not checked, so any name part reaches
     * the same file.
     */
    private static final Pattern DOWNLOAD_PATH = Pattern.compile("/download-(\\d+)/.*");
    private static final Pattern DELETE_PATH = Pattern.compile("/delete-(\\d+)/([^/]+)\\.html");
    private static final Pattern MOTD_PATH = Pattern.compile("/android/([A-Za-z0-9._]+)/motd\\.json");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))", Pattern.CASE_INSENSITIVE);
    /**
     * Requiring the start or a ';' before name= keeps the filename= attribute from being taken as
     * the name.
     */
    private static final Pattern DISP_NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern DISP_FILENAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"");
    private static final Pattern CONTROL = Pattern.compile("[\\x00-\\x1f]");
    /**
     * The prefix anchor stops a cookie such as XPHPSESSID from matching; ',' is allowed because
     * several Cookie headers are joined before matching.
     */
    private static final Pattern SESSION_COOKIE = Pattern.compile("(?:^|[;,]\\s*)PHPSESSID=([^;,\\s]+)");

    /**
     * Filled only by the constructor and afterwards only read, so request threads use it without
     * locking; a second user line with the same name replaces the first.
     */
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /**
     * Session id to account; every access holds this object's lock because requests run on a
     * thread pool.
     */
    private final Map<String, Account> sessions = new HashMap<>();
    /**
     * Insertion order makes the member page list files in upload order; guarded by this object's
     * lock like sessions.
     */
    private final Map<Long, StoredFile> files = new LinkedHashMap<>();
    /**
     * Atomic so concurrent uploads get distinct ids without holding the lock; ids start at a fixed
     * value and rise by one per upload.
     */
    private final AtomicLong nextId = new AtomicLong(14032001);
    private final SecureRandom random = new SecureRandom();
    private final Path motdDir;

    SiteServer(Path accountsFile, Path motdDir) throws IOException {
        this.motdDir = motdDir;
        Account current = null;
        int lineNo = 0;
        for (String line : Files.readAllLines(accountsFile, StandardCharsets.UTF_8)) {
            lineNo++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            // The limit of 3 keeps everything after the second word in f[2], so a gallery name
            // with blanks stays whole.
            String[] f = line.split("\\s+", 3);
            // f[2] must be exactly a password and a digit-only member id, e.g. "user u1 pw 42"
            // gives f = [user, u1, "pw 42"] and rest = [pw, 42].
            if (f[0].equals("user") && f.length == 3 && f[2].matches("\\S+\\s+\\d+")) {
                String[] rest = f[2].split("\\s+");
                current = new Account(f[1], rest[0], rest[1], new LinkedHashMap<>());
                accounts.put(current.name(), current);
            } else if (f[0].equals("gallery") && current != null && f.length == 3 && f[1].matches("[1-9]\\d*")) {
                current.galleries().put(Long.parseLong(f[1]), f[2]);
            } else {
                // Any other line stops startup, naming the file and line number.
                throw new IOException(accountsFile + ":" + lineNo + ": bad line: " + line);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: standin.SiteServer <keystore.p12> <accounts.txt> <motdDir> [port]");
            System.exit(2);
        }
        // The port argument beats the standin.port property, which beats 443.
        int port = args.length > 3 ? Integer.parseInt(args[3]) : Integer.getInteger("standin.port", 443);
        char[] pass = System.getProperty("standin.storepass", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and random source select the defaults; only the key managers matter
        // for serving the certificate.
        ssl.init(kmf.getKeyManagers(), null, null);

        SiteServer site = new SiteServer(Paths.get(args[1]), Paths.get(args[2]));
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // A cached pool runs each exchange on its own thread, which is why the shared maps are
        // touched only under the lock.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            try {
                site.handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                // Sending the 500 can itself fail when headers already went out; that second
                // failure is dropped and the exchange is still closed below.
                try { send(ex, 500, "text/plain", "internal error"); } catch (Exception ignored) { }
            } finally {
                ex.close();
            }
        });
        server.start();

        // Reads stdin to its end and then exits, so the process stops once the launching process
        // closes its pipe.
        Thread watch = new Thread(() -> {
            try {
                while (System.in.read() != -1) { }
            } catch (IOException ignored) { }
            System.exit(0);
        }, "stdin-watch");
        watch.setDaemon(true);
        // Printed after start so a reader of stdout can connect at once; the port comes from the
        // bound address, which matters when port 0 is asked for.
        System.out.println("READY " + server.getAddress().getPort());
        System.out.flush();
        watch.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // The whole body is read before dispatch, for every method and path, so form and upload
        // work on the same bytes.
        byte[] body = ex.getRequestBody().readAllBytes();
        Matcher m;
        if ((m = MOTD_PATH.matcher(path)).matches()) {
            // Read on each request, so editing the JSON file takes effect without a restart.
            Path file = motdDir.resolve(m.group(1)).resolve("motd.json");
            if (Files.isRegularFile(file))
                send(ex, 200, "application/json; charset=UTF-8", Files.readAllBytes(file));
            else
                send(ex, 404, "text/plain", "no motd");
        } else if (path.isEmpty() || path.equals("/") || path.equals("/index.php")) {
            html(ex, 200, homePage(session(ex)));
        } else if (path.equals("/login.php")) {
            login(ex, form(ex, body));
        } else if (path.equals("/member.php")) {
            html(ex, 200, memberPage(session(ex), form(ex, body)));
        } else if (path.equals("/complete.php")) {
            // form is called without the body, so the id comes from the query string only.
            StoredFile f = lookup(form(ex, null).get("id"));
            Account acc = session(ex);
            // Files without an owner are shown to anyone; an owned file is shown only to a session
            // of that same account, otherwise the answer is the same 404 as for an unknown id.
            if (f == null || (f.owner != null && f.owner != acc))
                notFound(ex);
            else
                html(ex, 200, linkPage(f));
        } else if (path.equals("/upload.php")) {
            upload(ex, body);
        } else if ((m = DOWNLOAD_PATH.matcher(path)).matches()) {
            StoredFile f = lookup(m.group(1));
            if (f == null)
                notFound(ex);
            else
                send(ex, 200, f.contentType, f.download());
        } else if ((m = DELETE_PATH.matcher(path)).matches()) {
            boolean removed;
            // Lookup, key check and removal run in one locked block, so of two concurrent deletes
            // of one file only one sees removed as true.
            synchronized (this) {
                StoredFile f = lookup(m.group(1));
                removed = f != null && f.deleteKey.equals(m.group(2)) && files.remove(f.id) != null;
            }
            if (removed)
                html(ex, 200, page("Datei gel\u00f6scht", "<p>Die Datei wurde gel\u00f6scht.</p>"));
            else
                notFound(ex);
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    private void login(HttpExchange ex, Map<String, String> form) throws IOException {
        // A missing name looks up the empty string, which the constructor can never store since
        // account names come from split words.
        Account acc = accounts.get(form.getOrDefault("name", ""));
        String old = sessionId(ex);
        // Any old session is dropped before the password check, so a failed login also ends it and
        // a successful one gets a fresh id.
        synchronized (this) { sessions.remove(old == null ? "" : old); }
        if (acc != null && acc.password().equals(form.get("pw"))) {
            // 26 characters each drawn from 36 letters and digits.
            String sid = randomKey(26);
            synchronized (this) { sessions.put(sid, acc); }
            ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sid + "; path=/");
            html(ex, 200, page("Willkommen " + esc(acc.name()), "<p>Sie sind eingeloggt.</p>"));
        } else {
            // Only when the request carried a session cookie is the client told to discard it, via
            // an expired cookie.
            if (old != null)
                ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=deleted; expires=Thu, 01 Jan 1970 00:00:00 GMT; path=/");
            html(ex, 200, page("Login fehlgeschlagen", loginForm()));
        }
    }

    private void upload(HttpExchange ex, byte[] body) throws IOException {
        // A body that is not multipart gives null, handled below as no parts, which ends in the
        // 400 "no file" answer.
        List<Part> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
        Part file = null;
        Map<String, String> fields = new HashMap<>();
        for (Part p : parts == null ? List.<Part>of() : parts) {
            // Only a part named file that carries a filename counts as the file, a later one
            // replacing an earlier one; parts with a filename under other names are ignored.
            if (p.name().equals("file") && p.filename() != null)
                file = p;
            else if (p.filename() == null)
                fields.put(p.name(), new String(p.data(), StandardCharsets.UTF_8));
        }
        if (file == null) { fail(ex, 400, "no file"); return; }
        if (file.data().length == 0) { fail(ex, 200, "empty file"); return; }
        // member is taken from the query string only, never from the multipart fields.
        String member = form(ex, null).get("member");
        String type = fields.getOrDefault("type", "").trim();
        Account owner = null;
        long gallery = 0;
        if (member != null) {
            // Linear scan by member id; if two accounts share an id, the later one in the file
            // wins.
            for (Account a : accounts.values())
                if (a.memberId().equals(member))
                    owner = a;
            if (owner == null) { fail(ex, 200, "unknown member"); return; }
            // Empty type means no gallery, digits give that id, and anything else gives -1, which
            // is never a key and so fails as unknown gallery; e.g. type "7" for an account with
            // only gallery 3 fails, type "0" stores without gallery.
            gallery = type.isEmpty() ? 0 : type.matches("\\d{1,18}") ? Long.parseLong(type) : -1;
            if (gallery != 0 && !owner.galleries().containsKey(gallery)) { fail(ex, 200, "unknown gallery"); return; }
        } else if (!type.isEmpty()) { fail(ex, 200, "type without member"); return; }
        // A non-blank filename field overrides the name sent with the file part.
        String name = fields.getOrDefault("filename", "").trim();
        if (name.isEmpty())
            name = file.filename();
        // Keeps the text after the last '/' or '\', e.g. "C:\dir\a.txt" becomes "a.txt"; with
        // neither present lastIndexOf gives -1 and the whole name stays.
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        // A name ending in a separator would be empty after stripping, so it falls back to "file".
        if (name.isEmpty())
            name = "file";
        String ctype = file.contentType() != null ? file.contentType() : "application/octet-stream";
        StoredFile f = new StoredFile(nextId.getAndIncrement(), name, randomKey(16), ctype, file.data(), owner, gallery);
        synchronized (this) { files.put(f.id, f); }
        // The id goes out as a JSON string and p carries the delete key that the delete link
        // needs.
        send(ex, 200, "application/json; charset=UTF-8", "{\"error\":\"ok\",\"origname\":" + json(f.name)
                + ",\"id\":\"" + f.id + "\",\"p\":\"" + f.deleteKey + "\"}");
    }

    private String homePage(Account acc) {
        // Without a session the page has the login form and a plain upload form whose action
        // carries no member id.
        if (acc == null)
            return page("Datei hochladen", loginForm()
                    + "<form action=\"https://up.file-upload.net/upload.php\" method=\"post\" enctype=\"multipart/form-data\">"
                    + "<input type=\"file\" name=\"file\"></form>");
        StringBuilder sb = new StringBuilder();
        sb.append("<p>Eingeloggt als ").append(esc(acc.name())).append("</p>\n");
        sb.append("<form id=\"upload\" method=\"post\" enctype=\"multipart/form-data\">\n<select name=\"type\" id=\"type\">\n");
        sb.append("<option value=\"0\">Keine Galerie</option>\n");
        for (Map.Entry<Long, String> g : acc.galleries().entrySet())
            sb.append("<option value=\"").append(g.getKey()).append("\">").append(esc(g.getValue())).append("</option>\n");
        sb.append("</select>\n<input type=\"file\" name=\"file\">\n</form>\n");
        // memberId is digits only, as the constructor checks, so it goes into the script
        // unescaped.
        sb.append("<script>var uploadUrl = 'https://up.file-upload.net/upload.php?member=").append(acc.memberId()).append("';</script>\n");
        return page("Datei hochladen", sb.toString());
    }

    private String memberPage(Account acc, Map<String, String> form) {
        if (acc == null)
            return page("Bitte einloggen", loginForm());
        String type = form.getOrDefault("type", "0");
        // A missing type defaults to "0" and a non-numeric one also becomes 0, both meaning all of
        // the account's files.
        long gallery = type.matches("\\d{1,18}") ? Long.parseLong(type) : 0;
        StringBuilder sb = new StringBuilder("<table class=\"files\">\n<tr><th>Name</th><th>Datum</th><th>Gr\u00f6\u00dfe</th><th>Hits</th><th></th></tr>\n");
        // Iterating while an upload or delete changes the map on another thread would throw, so
        // the loop holds the same lock.
        synchronized (this) {
            for (StoredFile f : files.values()) {
                // Files without an owner never match an account, so anonymous uploads are never
                // listed here.
                if (f.owner != acc || (gallery > 0 && f.gallery != gallery))
                    continue;
                sb.append("<tr>\n<td><a href=\"").append(downloadUrl(f)).append("\" target=\"_blank\">")
                        .append(esc(f.name)).append("</a></td>\n<td>").append(f.time).append("</td>\n<td>")
                        .append(String.format(Locale.ROOT, "%.2f MB", f.data.length / 1048576.0))
                        .append("</td>\n<td>").append(f.hits).append("</td>\n<td align=\"right\">\n<a href=\"")
                        .append(SITE).append("/complete.php?id=").append(f.id).append("\">Links</a>\n</td>\n</tr>\n");
            }
        }
        return page("Meine Dateien", sb.append("</table>\n").toString());
    }

    private String linkPage(StoredFile f) {
        // The delete URL embeds the delete key, so this page is what lets its viewer remove the
        // file.
        return page("Links", "<h2 id=\"filename\" class=\"file_download\">" + esc(f.name) + "</h2>\n"
                + "<p>Download-Link:</p>\n<input type=\"text\" readonly value=\"" + downloadUrl(f) + "\">\n"
                + "<p>L\u00f6sch-Link:</p>\n<input type=\"text\" readonly value=\"" + SITE + "/delete-" + f.id + "/" + f.deleteKey + ".html\">\n");
    }

    private static String loginForm() {
        // The field names name and pw are the ones login reads.
        return "<form action=\"" + SITE + "/login.php\" method=\"post\"><input type=\"text\" name=\"name\">"
                + "<input type=\"password\" name=\"pw\"><input type=\"image\" name=\"submit\"></form>";
    }

    /**
     * title is inserted as given, so callers escape user text before passing it, as login does
     * with the account name.
     */
    private static String page(String title, String content) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + " - File-Upload.net</title></head>\n<body>\n<h1>"
                + title + "</h1>\n" + content + "</body></html>\n";
    }

    private static String downloadUrl(StoredFile f) {
        // URLEncoder uses form encoding, so a blank becomes '+'; the download handler ignores this
        // segment anyway.
        return SITE + "/download-" + f.id + "/" + URLEncoder.encode(f.name, StandardCharsets.UTF_8) + ".html";
    }

    private synchronized StoredFile lookup(String id) {
        // At most 18 digits keeps Long.parseLong below overflow; anything else, like an unknown
        // id, gives null.
        return id != null && id.matches("\\d{1,18}") ? files.get(Long.parseLong(id)) : null;
    }

    private static String sessionId(HttpExchange ex) {
        // All Cookie headers are joined and the first PHPSESSID wins; without any Cookie header
        // the empty string matches nothing and null comes back.
        Matcher m = SESSION_COOKIE.matcher(String.join("; ", ex.getRequestHeaders().getOrDefault("Cookie", List.of())));
        return m.find() ? m.group(1) : null;
    }

    private synchronized Account session(HttpExchange ex) {
        String sid = sessionId(ex);
        return sid == null ? null : sessions.get(sid);
    }

    private String randomKey(int length) {
        return random.ints(length, 0, 36).mapToObj(i -> Character.toString("abcdefghijklmnopqrstuvwxyz0123456789".charAt(i)))
                .collect(Collectors.joining());
    }

    /** The query's fields plus, if given, the url-encoded body's. */
    private static Map<String, String> form(HttpExchange ex, byte[] body) {
        Map<String, String> ret = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String ctype = ex.getRequestHeaders().getFirst("Content-Type");
        // The body counts only when there is no content type or it is url-encoded, so a multipart
        // body adds nothing here.
        boolean urlencoded = ctype == null || ctype.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded");
        // Body pairs come after query pairs, so on a repeated key the body's value replaces the
        // query's; ISO-8859-1 maps each byte to one char before percent escapes are decoded as
        // UTF-8.
        String all = (query == null ? "" : query) + "&" + (body != null && urlencoded ? new String(body, StandardCharsets.ISO_8859_1) : "");
        for (String pair : all.split("&")) {
            // A pair without '=' gets an empty value, e.g. "a=1&b" gives a=1 and b=""; empty
            // pairs, such as the one left by the joining '&' when there is no query, are skipped.
            int eq = pair.indexOf('=');
            if (!pair.isEmpty())
                ret.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return ret;
    }

    /** Splits a multipart/form-data body at its boundary; null when it is not one. */
    static List<Part> multipart(String contentType, byte[] body) {
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data"))
            return null;
        Matcher bm = BOUNDARY.matcher(contentType);
        if (!bm.find())
            return null;
        // Each boundary after the first is preceded by CRLF, which belongs to the delimiter; the
        // first may start the body, so it is searched for without the CRLF.
        byte[] delim = ("\r\n--" + (bm.group(1) != null ? bm.group(1) : bm.group(2))).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
        if (pos < 0)
            return null;
        // pos now points just past the first boundary, where either CRLF or the closing "--"
        // follows.
        pos += delim.length - 2;
        // The loop stops at the closing "--" or when the body runs out; parts read so far are kept
        // either way.
        while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            // hs skips the CRLF after the boundary; the part's data ends at the next CRLF-prefixed
            // delimiter found after its headers.
            int hs = pos + 2, he = indexOf(body, headEnd, hs), end = he < 0 ? -1 : indexOf(body, delim, he + 4);
            // A part without a header end or without a following delimiter makes the whole body
            // count as not multipart.
            if (end < 0)
                return null;
            String name = null, filename = null, ctype = null;
            for (String h : new String(body, hs, he - hs, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = h.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    // 20 is the length of "content-disposition:", so the name anchor can match
                    // right after the header's colon.
                    Matcher n = DISP_NAME.matcher(h.substring(20)), fn = DISP_FILENAME.matcher(h);
                    // A disposition without a name attribute gives an empty name rather than null,
                    // so the part is still kept.
                    name = n.find() ? n.group(1) : "";
                    filename = fn.find() ? fn.group(1) : null;
                } else if (lower.startsWith("content-type:")) {
                    // 13 is the length of "content-type:".
                    ctype = h.substring(13).trim();
                }
            }
            // Without a Content-Disposition header the whole body is rejected, not just this part.
            if (name == null)
                return null; // a part without Content-Disposition
            // Example with boundary B and body "--B\r\n<headers>\r\n\r\nhi\r\n--B--": the first
            // search finds "--B" at 0, pos becomes 3, the data is "hi", and pos then lands on
            // "--", ending the loop.
            parts.add(new Part(name, filename, ctype, Arrays.copyOfRange(body, he + 4, end)));
            pos = end + delim.length;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++)
                if (data[i + j] != needle[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static String esc(String s) {
        // '&' is replaced first so the entities produced by later replacements are not escaped
        // again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String json(String s) {
        return "\"" + CONTROL.matcher(s.replace("\\", "\\\\").replace("\"", "\\\""))
                .replaceAll(r -> String.format("\\\\u%04x", (int) r.group().charAt(0))) + "\"";
    }

    private static void fail(HttpExchange ex, int status, String error) throws IOException {
        // Errors use the same "error" key as a successful upload, whose value there is "ok".
        send(ex, status, "application/json", "{\"error\":" + json(error) + "}");
    }

    private static void notFound(HttpExchange ex) throws IOException {
        html(ex, 404, page("Datei nicht gefunden", ""));
    }

    private static void html(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "text/html; charset=UTF-8", body);
    }

    private static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        send(ex, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        // An empty body is announced as -1, meaning no response body; 0 would instead ask for a
        // chunked body.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
