// Stand-in for the Mivilor app server (the real one cannot be had): its data. Accounts, buddies,
// inboxes and collections live in memory and are saved to <clips>/server-state.properties; the
// clip catalogue is the clips folder itself (subfolders are categories).
package stubserver;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

final class Store {
    static final class Item {
        final int id, type; // 1 buddy request, 2 buddy added, 3 buddy removed, 4 request denied
        final long time;
        final String from, clip;

        Item(int id, int type, long time, String from, String clip) { this.id = id; this.type = type; this.time = time; this.from = from; this.clip = clip; }
    }

    static final class Account {
        final String id;
        String phone, name, pass, ownClip = "";
        final List<String> collection = new ArrayList<>(), pending = new ArrayList<>(), buddies = new ArrayList<>();
        final Map<String, String> personal = new LinkedHashMap<>(); // buddy id -> clip id
        final List<Item> inbox = new ArrayList<>();
        // not saved: pushes waiting for the next request, the socket, the last request's time
        final List<String> queue = new ArrayList<>();
        MivilorServer.Conn conn;
        long lastSeen;

        Account(String id) { this.id = id; }
    }

    static final class Clip {
        int id, cat;
        File file;
        String rel, title, price;
        long updated;
    }

    static final class Category {
        final int id;
        final String name;
        final List<Clip> clips = new ArrayList<>();

        Category(int id, String name) { this.id = id; this.name = name; }
    }

    static final String PRICED = "_priced", PRICE = "1.99";

    final File dir, file;
    final Map<String, Account> accounts = new LinkedHashMap<>(); // by user id
    final Map<String, List<String>> invites = new TreeMap<>(); // phone digits -> inviting user ids
    final Map<String, Integer> clipIds = new TreeMap<>(), catIds = new TreeMap<>(); // paths -> ids
    int nextUser = 5001, nextItem = 1, nextClip = 1001, nextCat = 2;
    List<Clip> clips = new ArrayList<>();
    List<Category> categories = new ArrayList<>();
    private final Map<String, Clip> scanned = new HashMap<>();
    private long scannedAt;
    private Properties saved = new Properties();

    Store(File dir) throws IOException {
        this.dir = dir;
        this.file = new File(dir, "server-state.properties");
        if (file.isFile()) try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) { saved.load(r); }
        load(saved);
    }

    // ---- accounts

    static String digits(String phone) { return phone == null ? "" : phone.replaceAll("\\D", ""); }

    /** Phone numbers with the same last 7 digits (all digits when shorter), as the phone's contacts match */
    static boolean samePhone(String a, String b) {
        a = digits(a); b = digits(b);
        return a.length() >= 7 && b.length() >= 7 ? a.endsWith(b.substring(b.length() - 7)) : a.equals(b) && !a.isEmpty();
    }

    /** By user id, or by phone: the same digits, else (if unique) the same last 7 digits */
    Account find(String idOrPhone) {
        if (idOrPhone == null) return null;
        if (accounts.containsKey(idOrPhone)) return accounts.get(idOrPhone);
        List<Account> similar = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (digits(a.phone).equals(digits(idOrPhone))) return a;
            if (samePhone(a.phone, idOrPhone)) similar.add(a);
        }
        return similar.size() == 1 ? similar.get(0) : null;
    }

    /** A new account: pending SMS invitations to its number become buddy requests */
    Account create(String phone, String name, String pass) {
        Account a = new Account(String.valueOf(nextUser++));
        a.phone = phone; a.name = name; a.pass = pass;
        accounts.put(a.id, a);
        for (Iterator<Map.Entry<String, List<String>>> it = invites.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, List<String>> e = it.next();
            if (!samePhone(e.getKey(), phone)) continue;
            for (String id : e.getValue()) if (accounts.containsKey(id)) addItem(a, 1, accounts.get(id));
            it.remove();
        }
        return a;
    }

    Item addItem(Account to, int type, Account from) {
        Item i = new Item(nextItem++, type, System.currentTimeMillis() / 1000, from.id, from.ownClip.isEmpty() ? "0" : from.ownClip);
        to.inbox.add(i);
        return i;
    }

    // ---- catalogue

    static boolean isClip(File f) {
        String n = f.getName().toLowerCase();
        return f.isFile() && !n.startsWith(".") && (n.endsWith(".3gp") || n.endsWith(".mp4"));
    }

    private static File[] list(File d) {
        File[] fs = d.listFiles();
        Arrays.sort(fs = fs == null ? new File[0] : fs);
        return fs;
    }

    /** Reads the folder again (at most once a second): new files and subfolders get new ids */
    synchronized void scan() {
        if (System.currentTimeMillis() - scannedAt < 1000) return;
        Category all = new Category(1, "All");
        List<Category> cats = new ArrayList<>(Collections.singletonList(all));
        Map<String, Integer> found = new TreeMap<>(); // rel path -> category id
        for (File f : list(dir)) {
            if (f.isDirectory() && !f.getName().startsWith(".")) {
                Category c = new Category(catIds.computeIfAbsent(f.getName(), k -> nextCat++), f.getName());
                cats.add(c);
                for (File g : list(f)) if (isClip(g)) found.put(f.getName() + "/" + g.getName(), c.id);
            } else if (isClip(f)) found.put(f.getName(), 1);
        }
        List<Clip> list = new ArrayList<>();
        for (Map.Entry<String, Integer> e : found.entrySet()) {
            File f = new File(dir, e.getKey());
            Clip c = scanned.get(e.getKey());
            if (c == null || c.updated != f.lastModified() / 1000) {
                scanned.put(e.getKey(), c = new Clip());
                String name = f.getName().substring(0, f.getName().lastIndexOf('.'));
                c.rel = e.getKey(); c.file = f; c.updated = f.lastModified() / 1000;
                c.price = name.contains(PRICED) ? PRICE : "0";
                c.title = name.replace(PRICED, "").trim();
            }
            c.id = clipIds.computeIfAbsent(c.rel, k -> nextClip++);
            c.cat = e.getValue();
            list.add(c);
            for (Category cat : cats) if (cat.id == c.cat && cat != all) cat.clips.add(c);
        }
        list.sort(Comparator.comparingInt(c -> c.id));
        all.clips.addAll(list);
        clips = list;
        categories = cats;
        scannedAt = System.currentTimeMillis();
    }

    Clip clip(String id) {
        scan();
        for (Clip c : clips) if (String.valueOf(c.id).equals(id)) return c;
        return null;
    }

    /** "<id>.<ext>" or a path relative to the clips folder */
    Clip clipByPath(String path) {
        scan();
        for (Clip c : clips) if (c.rel.equals(path) || (c.id + path.substring(Math.max(0, path.indexOf('.')))).equals(path)) return c;
        return null;
    }

    Category category(int id) {
        scan();
        for (Category c : categories) if (c.id == id) return c;
        return null;
    }

    long lastUpdate() {
        long t = 0;
        for (Clip c : clips) t = Math.max(t, c.updated);
        for (Category c : categories) t = Math.max(t, new File(dir, c.name).lastModified() / 1000);
        return t;
    }

    /** Stores uploaded bytes as a new clip file: in the category's folder, else in Uploads/ */
    Clip upload(byte[] data, String title, String fileName, String mime, String category) throws IOException {
        scan();
        Category cat = category == null ? null : category(parseInt(category, 0));
        File folder = new File(dir, cat == null || cat.id == 1 ? "Uploads" : cat.name);
        folder.mkdirs();
        String ext = fileName != null && fileName.toLowerCase().endsWith(".mp4") || mime != null && mime.contains("mp4") ? "mp4" : "3gp";
        String base = title != null ? title : fileName != null && fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
        base = base == null ? "" : base.replace(PRICED, "").replaceAll("[^\\w\\- ]", "_").trim();
        if (base.isEmpty()) base = "upload";
        File f = new File(folder, base + "." + ext);
        for (int n = 2; f.exists(); n++) f = new File(folder, base + "-" + n + "." + ext);
        Files.write(f.toPath(), data);
        scannedAt = 0;
        return clipByPath(folder.getName() + "/" + f.getName());
    }

    static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    // ---- persistence: one properties file; an account is one tab-separated line

    private static List<String> split(String s) {
        List<String> l = new ArrayList<>();
        for (String x : s.split(",")) if (!x.isEmpty()) l.add(x);
        return l;
    }

    private void load(Properties p) {
        int[] next = { nextUser, nextItem, nextClip, nextCat };
        String[] counters = p.getProperty("next", "").split(" ");
        for (int i = 0; i < counters.length && i < 4; i++) next[i] = parseInt(counters[i], next[i]);
        nextUser = next[0]; nextItem = next[1]; nextClip = next[2]; nextCat = next[3];
        List<String[]> items = new ArrayList<>();
        for (String k : new TreeSet<>(p.stringPropertyNames())) {
            String v = p.getProperty(k), key = k.substring(k.indexOf('.') + 1);
            if (k.startsWith("clip.")) clipIds.put(key, parseInt(v, 0));
            else if (k.startsWith("category.")) catIds.put(key, parseInt(v, 0));
            else if (k.startsWith("invite.")) invites.put(key, split(v));
            else if (k.startsWith("item.")) items.add((key + "," + v).split("[.,]")); // owner, id, type, time, from, clip
            else if (k.startsWith("user.")) { // phone, name, password, own clip, collection, pending, buddies, buddy:clip
                String[] f = (v + "\t\t\t\t\t\t\t").split("\t", -1);
                Account a = new Account(key);
                a.phone = f[0]; a.name = f[1]; a.pass = f[2]; a.ownClip = f[3];
                a.collection.addAll(split(f[4]));
                a.pending.addAll(split(f[5]));
                a.buddies.addAll(split(f[6]));
                for (String bc : split(f[7])) a.personal.put(bc.substring(0, bc.indexOf(':')), bc.substring(bc.indexOf(':') + 1));
                accounts.put(a.id, a);
            }
        }
        items.sort(Comparator.comparingInt(i -> parseInt(i[1], 0)));
        for (String[] i : items) {
            if (accounts.containsKey(i[0])) accounts.get(i[0]).inbox.add(new Item(parseInt(i[1], 0), parseInt(i[2], 0), Long.parseLong(i[3]), i[4], i[5]));
        }
    }

    /** Writes the state file when the state differs from what was last written */
    synchronized void save() {
        Properties p = new Properties();
        p.setProperty("next", nextUser + " " + nextItem + " " + nextClip + " " + nextCat);
        clipIds.forEach((path, id) -> p.setProperty("clip." + path, "" + id));
        catIds.forEach((name, id) -> p.setProperty("category." + name, "" + id));
        invites.forEach((phone, ids) -> p.setProperty("invite." + phone, String.join(",", ids)));
        for (Account a : accounts.values()) {
            List<String> personal = new ArrayList<>();
            a.personal.forEach((buddy, clip) -> personal.add(buddy + ":" + clip));
            p.setProperty("user." + a.id, String.join("\t", a.phone, a.name, a.pass, a.ownClip, String.join(",", a.collection),
                    String.join(",", a.pending), String.join(",", a.buddies), String.join(",", personal)));
            for (Item i : a.inbox) p.setProperty("item." + a.id + "." + i.id, i.type + "," + i.time + "," + i.from + "," + i.clip);
        }
        if (p.equals(saved)) return;
        File tmp = new File(dir, file.getName() + ".tmp");
        try {
            try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
                p.store(w, "Mivilor stand-in server: next = user item clip category; user.<id> = phone, name, password, own clip, "
                        + "collection, pending purchases, buddies, buddy:personal clip (tab-separated); item.<user>.<id> = type,time,from,clip");
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            saved = p;
        } catch (IOException e) {
            MivilorServer.log("cannot save " + file + ": " + e);
        }
    }
}
