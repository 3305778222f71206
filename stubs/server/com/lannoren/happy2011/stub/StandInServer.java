package com.lannoren.happy2011.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the vendor's OwnSkin store and account server (android.lwpvendor.example), which can't be reached
 * from here. The start's manager mode and the tests run it on 127.0.0.1 at a free port and point the app at
 * baseUrl() through the store_base_url preference (AppConfig.storeBaseUrl).
 * <p>
 * It works from its data folder, seeded from stubs/server/data on the first start (catalogue.properties,
 * accounts.properties, notice.properties, and the package folders in lwp/ plus the app's src/main/lwp/happy2011,
 * zipped to lwp/ID.lwp there). Requests are GETs (publish is a POST of the package) answering
 * java.util.Properties text:
 * login (u,p), signup (u,p,e,dob), list (t: 0 newest 1 top rated 2 most used 3 featured 9 search; pg, w, h, q),
 * detail (k), comment (k,u,p,r,c), download (k: the package, Content-Length), md5 (k: one line), dlcount (k),
 * usage (k,s), publish (k,u,p,t,d,o), watch (k: HTML page), all as /lwp_phone_NAME.jsp; and /thumb/ID.png (an
 * image of the package, kept in thumb/). k may also name the archive, ID.lwp, as the standalone template's id does.
 * Accounts, ratings, comments, counts and published packages are written back to the data folder.
 */
public final class StandInServer implements HttpHandler {
    static final File SEED = new File("stubs/server/data");

    private final HttpServer http;
    private final File dir;
    private final Properties catalogue;
    private final Properties accounts;

    public static StandInServer start(File dataDir) throws IOException {
        StandInServer server = new StandInServer(dataDir);
        // other stand-ins on the same server register their handlers here:
        server.http.createContext(PhotoFeed.PATH, new PhotoFeed(new File("stubs/server/photos")));

        server.http.start();
        return server;
    }

    private StandInServer(File dataDir) throws IOException {
        dir = dataDir;
        boolean seed = !new File(dir, "catalogue.properties").exists();
        new File(dir, "thumb").mkdirs();
        if (seed) {
            new File(dir, "lwp").mkdirs();
            for (String name : new String[] {"catalogue.properties", "accounts.properties", "notice.properties"})
                Files.copy(new File(SEED, name).toPath(), new File(dir, name).toPath());
        }
        catalogue = load("catalogue.properties");
        accounts = load("accounts.properties");
        if (seed) {
            for (File folder : new File(SEED, "lwp").listFiles())
                addPackage(folder.getName(), zip(folder));
            addPackage("happy2011", zip(new File("src/main/lwp/happy2011")));
            save(catalogue, "catalogue.properties");
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String k = q.getOrDefault("k", "").replaceFirst("\\.lwp$", "");
            File pack = new File(dir, "lwp/" + k + ".lwp");
            boolean known = k.matches("\\w+") && catalogue.getProperty(k + ".title") != null;
            Properties r = new Properties();
            if (path.startsWith("/thumb/")) {
                File png = new File(dir, "thumb/" + path.substring(7));
                boolean found = path.matches("/thumb/\\w+\\.png") && png.exists();
                send(ex, found ? 200 : 404, "image/png", found ? Files.readAllBytes(png.toPath()) : new byte[0]);
                return;
            } else if (path.equals("/lwp_phone_login.jsp")) {
                r.setProperty("loginrsp", auth(q) ? "0" : "1");
            } else if (path.equals("/lwp_phone_signup.jsp")) {
                signup(q, r);
            } else if (path.equals("/lwp_phone_list.jsp")) {
                list(q, r, "http://" + ex.getRequestHeaders().getFirst("Host"));
            } else if (path.equals("/lwp_phone_detail.jsp")) {
                r.setProperty("rsp", known ? "0" : "1");
                if (known)
                    item(r, "", k, "http://" + ex.getRequestHeaders().getFirst("Host"));
            } else if (path.equals("/lwp_phone_comment.jsp") && known) {
                r.setProperty("commentrsp", auth(q) ? "0" : "1");
                if (auth(q))
                    comment(k, q);
            } else if (path.equals("/lwp_phone_download.jsp") && known && pack.exists()) {
                send(ex, 200, "application/zip", Files.readAllBytes(pack.toPath()));
                return;
            } else if (path.equals("/lwp_phone_md5.jsp") && known) {
                send(ex, 200, "text/plain", (catalogue.getProperty(k + ".md5") + "\n").getBytes(StandardCharsets.UTF_8));
                return;
            } else if (path.equals("/lwp_phone_dlcount.jsp") && known) {
                add(k + ".used", 1);
                r.setProperty("rsp", "0");
            } else if (path.equals("/lwp_phone_usage.jsp") && known) {
                add(k + ".seconds", number(q.get("s")));
                r.setProperty("rsp", "0");
            } else if (path.equals("/lwp_phone_publish.jsp")) {
                publish(k, q, ex.getRequestBody(), r);
            } else if (path.equals("/lwp_phone_watch.jsp") && known) {
                String title = catalogue.getProperty(k + ".title");
                send(ex, 200, "text/html; charset=utf-8", ("<html><head><title>Live preview - " + title
                        + "</title></head><body><h1>" + title + "</h1><img src=\"/thumb/" + k + ".png\" width=\""
                        + q.get("dw") + "\"></body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            } else {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            StringWriter out = new StringWriter();
            r.store(out, null);
            send(ex, 200, "text/plain; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private boolean auth(Map<String, String> q) {
        String u = q.getOrDefault("u", "");
        return u.matches("[\\p{L}\\p{N}]+") && q.getOrDefault("p", "").equals(accounts.getProperty(u));
    }

    private void signup(Map<String, String> q, Properties r) throws IOException {
        String u = q.getOrDefault("u", "");
        LocalDate dob;
        try {
            dob = LocalDate.parse(q.getOrDefault("dob", ""));
        } catch (RuntimeException e) {
            dob = null;
        }
        String code = "0";
        if (!u.matches("[\\p{L}\\p{N}]+") || accounts.getProperty(u) != null) {
            code = "9009";
            for (int i = 2; i < 10 && u.matches("[\\p{L}\\p{N}]+") && r.isEmpty(); i++)
                if (accounts.getProperty(u + i) == null)
                    r.setProperty("nicksugg", u + i);
        } else if (!q.getOrDefault("e", "").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            code = "9001";
        } else if (dob == null || dob.isAfter(LocalDate.now())) {
            code = "9008";
        } else if (dob.plusYears(13).isAfter(LocalDate.now())) {
            code = "9007";
        } else {
            accounts.setProperty(u, q.getOrDefault("p", ""));
            accounts.setProperty(u + ".email", q.get("e"));
            accounts.setProperty(u + ".dob", dob.toString());
            save(accounts, "accounts.properties");
        }
        r.setProperty("signuprsp", code);
    }

    // one page of the chosen list, for the screen size w x h (0: all sizes), with the notice
    private void list(Map<String, String> q, Properties r, String base) throws IOException {
        int t = number(q.get("t"));
        String size = q.get("w") + "x" + q.get("h");
        String text = q.getOrDefault("q", "").toLowerCase();
        List<String> ids = new ArrayList<String>();
        for (String name : new File(dir, "lwp").list()) {
            String id = name.replace(".lwp", "");
            String screen = catalogue.getProperty(id + ".screen", "any");
            String words = (catalogue.getProperty(id + ".title") + " " + catalogue.getProperty(id + ".desc") + " "
                    + catalogue.getProperty(id + ".author")).toLowerCase();
            if ((number(q.get("w")) == 0 || screen.equals("any") || screen.equals(size))
                    && (t != 3 || number(catalogue.getProperty(id + ".featured")) == 1)
                    && (t != 9 || words.contains(text)))
                ids.add(id);
        }
        Comparator<String> order = Comparator.comparingLong(id -> -number(catalogue.getProperty(id + ".added")));
        if (t == 1)
            order = Comparator.comparingDouble(id -> -number(catalogue.getProperty(id + ".ratesum"))
                    / (double) Math.max(1, number(catalogue.getProperty(id + ".ratecount"))));
        else if (t == 2)
            order = Comparator.comparingLong(id -> -number(catalogue.getProperty(id + ".used")));
        ids.sort(order);
        int pageSize = number(catalogue.getProperty("page.size"));
        int from = (Math.max(1, number(q.get("pg"))) - 1) * pageSize;
        int to = Math.min(ids.size(), from + pageSize);
        for (int i = from; i < to; i++)
            item(r, (i - from) + ".", ids.get(i), base);
        r.setProperty("count", String.valueOf(Math.max(0, to - from)));
        r.setProperty("more", to < ids.size() ? "1" : "0");
        r.putAll(load("notice.properties"));
    }

    // the catalogue entry of a package, with its age, thumbnail and size
    private void item(Properties r, String prefix, String id, String base) {
        for (String key : catalogue.stringPropertyNames())
            if (key.startsWith(id + ".") && (prefix.isEmpty() || !key.startsWith(id + ".c.")))
                r.setProperty(prefix + key.substring(id.length() + 1), catalogue.getProperty(key));
        r.setProperty(prefix + "id", id);
        r.setProperty(prefix + "age", String.valueOf(System.currentTimeMillis() / 1000
                - number(catalogue.getProperty(id + ".added"))));
        r.setProperty(prefix + "thumb", base + "/thumb/" + id + ".png");
        String[] screen = catalogue.getProperty(id + ".screen", "any").split("x");
        r.setProperty(prefix + "ww", screen.length == 2 ? screen[0] : "0");
        r.setProperty(prefix + "wh", screen.length == 2 ? screen[1] : "0");
        r.setProperty(prefix + "size", String.valueOf(new File(dir, "lwp/" + id + ".lwp").length()));
    }

    // a rating (r), with a comment row when c is not empty
    private void comment(String k, Map<String, String> q) throws IOException {
        int rate = Math.max(0, Math.min(5, number(q.get("r"))));
        add(k + ".ratecount", 1);
        add(k + ".ratesum", rate);
        String text = q.getOrDefault("c", "").trim();
        if (!text.isEmpty()) {
            String c = k + ".c." + number(catalogue.getProperty(k + ".ccount")) + ".";
            catalogue.setProperty(c + "user", q.get("u"));
            catalogue.setProperty(c + "date", LocalDate.now().toString());
            catalogue.setProperty(c + "text", text);
            catalogue.setProperty(c + "rate", String.valueOf(rate));
            add(k + ".ccount", 1);
        }
    }

    // a package uploaded by its author: title t, description d, screen size o
    private void publish(String k, Map<String, String> q, InputStream body, Properties r) throws IOException {
        boolean ok = auth(q) && k.matches("\\w+") && (catalogue.getProperty(k + ".author") == null
                || catalogue.getProperty(k + ".author").equals(q.get("u")));
        byte[] zip = body.readAllBytes();
        if (ok && zip.length > 0) {
            catalogue.setProperty(k + ".title", q.getOrDefault("t", k));
            catalogue.setProperty(k + ".desc", q.getOrDefault("d", ""));
            catalogue.setProperty(k + ".author", q.get("u"));
            catalogue.setProperty(k + ".added", String.valueOf(System.currentTimeMillis() / 1000));
            catalogue.setProperty(k + ".screen", q.getOrDefault("o", "any"));
            addPackage(k, zip);
            save(catalogue, "catalogue.properties");
        }
        r.setProperty("publishrsp", ok && zip.length > 0 ? "0" : "1");
    }

    // the package as lwp/ID.lwp, its bg.png (else its first PNG) as its thumbnail thumb/ID.png
    private void addPackage(String id, byte[] zip) throws IOException {
        Files.write(new File(dir, "lwp/" + id + ".lwp").toPath(), zip);
        byte[] png = null;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; )
                if (e.getName().equals("bg.png") || png == null && e.getName().endsWith(".png"))
                    png = in.readAllBytes();
        }
        if (png != null)
            Files.write(new File(dir, "thumb/" + id + ".png").toPath(), png);
        try {
            catalogue.setProperty(id + ".md5",
                    String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(zip))));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private void add(String key, long n) throws IOException {
        catalogue.setProperty(key, String.valueOf(number(catalogue.getProperty(key)) + n));
        save(catalogue, "catalogue.properties");
    }

    private static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder.toPath())) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                out.putNextEntry(new ZipEntry(folder.toPath().relativize(f).toString().replace('\\', '/')));
                out.write(Files.readAllBytes(f));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private Properties load(String name) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, name))) {
            p.load(in);
        }
        return p;
    }

    private void save(Properties p, String name) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            p.store(out, null);
        }
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        return q;
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
