// Stand-in for the Mivilor app server (the real one cannot be had): sessions and the answer to
// every request command, computed from the request and the Store.
package stubserver;

import java.util.*;
import stubserver.MivilorServer.Cmd;
import stubserver.MivilorServer.Conn;
import stubserver.MivilorServer.Msg;
import stubserver.Store.Account;
import stubserver.Store.Category;
import stubserver.Store.Clip;
import stubserver.Store.Item;

final class Commands {
    static final class Session {
        final String id;
        Account account;
        String[] formats = "3gp_176_144 png_70_60 jpg_176_144 3gp_176_144_pr4".split(" "); // the client's CLIP_FORMAT

        Session(String id) { this.id = id; }
    }

    private static final List<Integer> NONE = Collections.emptyList();

    final Store store;
    final String clipsUrl;
    int pollInterval = 3600; // seconds
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, List<String>> dialogs = new HashMap<>(); // dialog id -> button labels
    private final Random random = new Random();
    private int dialogCount;
    // the request being handled
    private Session session;
    private Conn conn;
    private Msg out;

    Commands(Store store, String clipsUrl) { this.store = store; this.clipsUrl = clipsUrl; }

    static long now() { return System.currentTimeMillis() / 1000; }

    /** Connected by socket, or a request within the poll interval (and a minute) */
    boolean online(Account a) { return a.conn != null || System.currentTimeMillis() - a.lastSeen < (pollInterval + 60) * 1000L; }

    /** Handles one request; returns the reply frame */
    synchronized byte[] handle(MivilorServer.Request r, String cookie, Conn conn, String via) {
        this.conn = conn;
        session = sessions.get(r.session);
        if (session == null) session = sessions.get(cookie);
        if (session == null && conn != null) session = conn.session;
        out = new Msg();
        Account before = session == null ? null : session.account;
        for (Cmd c : r.cmds) {
            MivilorServer.log(via + " " + who() + " -> " + c.name + " [ctx " + c.get("CONTEXT", "-") + "]"
                    + (c.content != null ? " " + c.content.length + " bytes" : ""));
            try {
                run(c, c.get("CONTEXT", "0"));
            } catch (RuntimeException e) {
                e.printStackTrace();
                error(c.get("CONTEXT", "0"), 500, "Server error in " + c.name + ": " + e);
            }
        }
        Account me = session == null || session.account == null ? before : session.account; // pushes go out after a LOGOUT too
        if (session != null && session.account != null) me.lastSeen = System.currentTimeMillis();
        if (me != null) {
            for (String q : me.queue) out.b.append(q);
            me.queue.clear();
        }
        store.save();
        String sid = session != null ? session.id : r.session == null || r.session.isEmpty() ? "0" : r.session;
        return MivilorServer.frame(sid, out.b, via + " " + who() + " <- ");
    }

    private String who() { return session == null ? "(no session)" : session.account == null ? "(" + session.id + ")" : session.account.phone; }

    /** A socket closed: its account is offline */
    synchronized void closed(Conn c) {
        for (Account a : store.accounts.values()) if (a.conn == c) { a.conn = null; a.lastSeen = 0; }
    }

    private Session newSession() {
        if (session != null && session.account == null) sessions.remove(session.id);
        session = new Session(Long.toString(random.nextLong() & Long.MAX_VALUE, 36));
        sessions.put(session.id, session);
        if (conn != null) conn.session = session;
        return session;
    }

    private void error(String ctx, int code, String message) { out.cmd("ERROR", ctx).f("CODE", code).f("MESSAGE", message).end(); }

    private void ack(String ctx) { out.cmd("ACK", ctx).f("POLL_INTERVAL", pollInterval).end(); }

    /** A push to another account: at once on its socket, else with the reply to its next request, which an SMS asks for */
    private void push(Account a, Msg m) {
        if (a.conn != null && a.conn.session != null && a.conn.session.account == a
                && a.conn.send(MivilorServer.frame(a.conn.session.id, m.b, "tcp " + a.phone + " <= "))) return;
        a.queue.add(m.b.toString());
        for (String name : MivilorServer.commandNames(m.b)) MivilorServer.log("queued for " + a.phone + ": " + name);
        MivilorServer.sms(a.phone);
    }

    /** The clip from shows to: the one it chose for to, else its own; "" when none */
    private static String shownClip(Account from, Account to) { return from.personal.getOrDefault(to.id, from.ownClip); }

    /** Appends RECEIVE_VIDEO_IM (from's clip for to) to m, unless from shows to no clip */
    private static Msg videoIm(Msg m, Account from, Account to) {
        String clip = shownClip(from, to);
        return clip.isEmpty() ? m : m.cmd("RECEIVE_VIDEO_IM", "0").f("FROM_BUDDY", from.id).f("MIVILOR", clip).text("TEXT", "").end();
    }

    /** Pushes to the account the clip from shows it, if any */
    private void sendClip(Account from, Account to) {
        Msg m = videoIm(new Msg(), from, to);
        if (m.b.length() > 0) push(to, m);
    }

    private static Msg changed(String ctx, List<Integer> deleted, int added) {
        Msg m = new Msg().cmd("INBOX_ITEMS_CHANGED", ctx).f("NUM_DELETED_ITEMS", deleted.size()).f("NUM_ADDED_ITEMS", added);
        for (Integer id : deleted) m.f("DELETED_ITEM", id);
        return m.end();
    }

    private Msg status(Msg m, String ctx, Account other, String relationship) {
        return m.cmd("BUDDY_STATUS", ctx).f("ID", other.id).f("RELATIONSHIP", relationship)
                .f("PRESENCE", online(other) ? "ONLINE" : "OFFLINE").end();
    }

    /** Removes the items of one type from one sender; returns their ids */
    private static List<Integer> removeItems(Account a, int type, String from) {
        List<Integer> ids = new ArrayList<>();
        for (Iterator<Item> it = a.inbox.iterator(); it.hasNext(); ) {
            Item i = it.next();
            if (i.type == type && i.from.equals(from)) { ids.add(i.id); it.remove(); }
        }
        return ids;
    }

    /** Adds an item to another account's inbox and tells it, with the items deleted there */
    private void deliver(Account to, int type, Account from, List<Integer> deleted, Msg more) {
        store.addItem(to, type, from);
        Msg m = changed("0", deleted, 1);
        if (more != null) m.b.append(more.b);
        push(to, m);
    }

    private static String itemText(int type, Account from) {
        String name = from.name + " (" + from.phone + ")";
        switch (type) {
            case 1: return name + " wants to add you as a buddy";
            case 2: return name + " accepted your buddy request";
            case 3: return name + " removed you from their buddies";
            default: return name + " declined your buddy request";
        }
    }

    private Msg clipsList(String ctx, List<Clip> clips) {
        out.cmd("CLIPS_LIST", ctx);
        for (Clip c : clips) out.f("CLIP", c.id + " " + c.updated);
        return out.end();
    }

    /** As the client reads it: 2 acquired (in the collection), -1 purchase pending, 0 not acquired */
    private static String acquisition(Account a, Clip c) {
        String id = String.valueOf(c.id);
        return a.collection.contains(id) ? "2" : a.pending.contains(id) ? "-1" : "0";
    }

    /** null when the account may use the clip (or clears it with "", "0", "-1"), else why not */
    private String unusable(Account a, String id) {
        if (orEmpty(id).isEmpty()) return null;
        Clip c = store.clip(id);
        return c == null ? "No clip " + id : acquisition(a, c).equals("2") || "0".equals(c.price) ? null : "Clip " + id + " (" + c.title + ") is not paid for";
    }

    private static String orEmpty(String id) { return id == null || id.equals("0") || id.equals("-1") ? "" : id; }

    private void run(Cmd c, String ctx) {
        if (c.name.equals("SET_SESSION_OPTIONS")) {
            newSession();
            if (c.get("CLIP_FORMAT") != null) session.formats = c.get("CLIP_FORMAT").split(" ", -1);
            MivilorServer.log("  client " + c.get("CLIENT_PLATFORM") + " " + c.get("CLIENT_VERSION") + " on " + c.get("DEVICE_INFO") + ", formats " + c.get("CLIP_FORMAT"));
            out.cmd("SESSION_OPTIONS_OK", ctx).f("TIMESTAMP", now()).f("HTTP_SESSION_ID", session.id).end();
            return;
        }
        if (c.name.equals("LOGIN")) {
            Account a = store.find(c.get("ID"));
            if (a == null || !a.pass.equals(c.get("PASSWORD", ""))) {
                out.cmd("LOGIN_FAILED", ctx).f("REASON", "INVALID_CREDENTIALS").f("MESSAGE", "Wrong phone number or password").end();
                return;
            }
            if (session == null) newSession();
            session.account = a;
            a.lastSeen = System.currentTimeMillis();
            if (conn != null) { closed(conn); a.conn = conn; }
            out.cmd("LOGIN_OK", ctx).f("USER_ID", a.id).f("USER_AGENT", "MivilorStandIn/1.0").end();
            return;
        }
        if (c.name.equals("CREATE_USER")) {
            String phone = c.get("PHONE_NUMBER", ""), pass = c.get("PASS", ""), name = c.get("DISPLAY_NAME", "");
            if (Store.digits(phone).length() < 3) error(ctx, 400, "Please enter your phone number");
            else if (pass.isEmpty()) error(ctx, 400, "Please choose a password");
            else if (store.accounts.values().stream().anyMatch(a -> Store.samePhone(a.phone, phone))) error(ctx, 409, "The phone number " + phone + " is already registered");
            else {
                Account a = store.create(phone, name.isEmpty() ? phone : name, pass);
                MivilorServer.log("  new account " + a.id + " " + a.phone + " \"" + a.name + "\"");
                out.cmd("CREATE_USER_OK", ctx).f("USER_ID", a.id).end();
            }
            return;
        }
        Account me = session == null ? null : session.account;
        if (me == null) {
            error(ctx, 401, session == null ? "Unknown session: please log in again" : "Please log in before " + c.name);
            return;
        }
        switch (c.name) {
            case "LOGOUT":
                session.account = null;
                if (me.conn == conn) me.conn = null;
                me.lastSeen = 0;
                out.cmd("LOGOUT_OK", ctx).end();
                break;
            case "POLL": ack(ctx); break;
            case "GET_CONFIGURATION":
                out.cmd("CONFIGURATION", ctx).f("PROPERTY", "POLL_INTERVAL " + pollInterval + " SECONDS")
                        .f("PROPERTY", "SERVER_TIME " + now() + " SECONDS").f("PROPERTY", "CLIPS_URL " + clipsUrl + " URL")
                        .f("PROPERTY", "LOG_URL " + clipsUrl.replace("/clips/", "/logs") + " URL");
                store.scan();
                out.f("PROPERTY", "CATALOGUE_CLIPS " + store.clips.size() + " COUNT").end();
                break;
            case "CONFIGURATION": // the device's settings: shown, not kept
                MivilorServer.log("  " + me.phone + " device settings (" + c.get("TYPE", "") + "): " + c.all("PROPERTY"));
                ack(ctx);
                break;
            case "SEND_INVITATION": invite(ctx, me, c.get("TO_PHONE_NUMBER", "")); break;
            case "GET_INBOX_ITEMS": inbox(ctx, me, Store.parseInt(c.get("PAGING_OFFSET", "0"), 0), Store.parseInt(c.get("PAGING_MAX", "30"), 30)); break;
            case "ADD_BUDDY_APPROVED":
            case "ADD_BUDDY_DENIED":
                answerRequest(ctx, me, store.accounts.get(c.get("REQUESTOR_ID", "")), c.name.equals("ADD_BUDDY_APPROVED"));
                break;
            case "DELETE_INBOX_ITEMS":
                for (String id : c.all("ITEM_ID")) me.inbox.removeIf(i -> String.valueOf(i.id).equals(id));
                ack(ctx);
                break;
            case "REMOVE_BUDDY_REQUEST": removeBuddy(ctx, me, store.accounts.get(c.get("ID", ""))); break;
            case "BUDDY_LIST_REQUEST":
                out.cmd("BUDDY_LIST_RESULT", ctx).f("NUM_BUDDIES", me.buddies.size()).end();
                for (String id : me.buddies) status(out, ctx, store.accounts.get(id), "BUDDY");
                break;
            case "GET_USERS_DETAILS":
                List<String> ids = new ArrayList<>(c.all("USER_ID"));
                ids.addAll(c.all("ID"));
                for (String id : ids) userDetails(ctx, store.accounts.get(id), id);
                break;
            case "GET_CATEGORIES": categories(ctx, Store.parseInt(c.get("CATEGORY_ID", "0"), 0), Store.parseInt(c.get("LAST_UPDATE", "0"), 0)); break;
            case "GET_CLIPS_COLLECTION":
                List<Clip> mine = new ArrayList<>();
                for (String id : me.collection) if (store.clip(id) != null) mine.add(store.clip(id));
                clipsList(ctx, mine);
                break;
            case "GET_SPECIAL_CLIPS": store.scan(); clipsList(ctx, store.clips); break;
            case "SEARCH_CLIPS": search(ctx, c); break;
            case "GET_CLIPS_DETAILS": for (String id : c.all("CLIP_ID")) clipDetails(ctx, me, id); break;
            case "INSERT_COLLECTION_CLIP": insert(ctx, me, c.get("CLIP_ID", ""), c.get("BEFORE_CLIP_ID", "-1")); break;
            case "SET_USER_DETAILS":
                String clip = c.get("FORWARD_CLIP_ID"), why = unusable(me, clip), pass = c.get("PASSWORD");
                if (why != null) { error(ctx, 402, why); break; }
                String oldClip = me.ownClip;
                if (clip != null) me.ownClip = orEmpty(clip);
                if (!me.ownClip.equals(oldClip)) for (String id : me.buddies) if (!me.personal.containsKey(id)) sendClip(me, store.accounts.get(id));
                if (c.get("DISPLAY_NAME") != null && !c.get("DISPLAY_NAME").isEmpty()) me.name = c.get("DISPLAY_NAME");
                if (pass != null && !pass.isEmpty()) me.pass = pass;
                ack(ctx);
                break;
            case "SET_PERSONAL_BUDDY_CLIPS":
                String buddy = c.get("BUDDY_ID", ""), personal = c.get("FORWARD_CLIP_ID", "");
                String problem = !me.buddies.contains(buddy) ? "User " + buddy + " is not your buddy" : unusable(me, personal);
                if (problem != null) { error(ctx, problem.startsWith("User") ? 404 : 402, problem); break; }
                Account other = store.accounts.get(buddy);
                String shown = shownClip(me, other);
                if (orEmpty(personal).isEmpty()) me.personal.remove(buddy);
                else me.personal.put(buddy, personal);
                if (!shownClip(me, other).equals(shown)) sendClip(me, other);
                ack(ctx);
                break;
            case "UPLOAD_CLIP": upload(ctx, me, c); break;
            case "DIALOG_RESULT":
                String dialog = c.get("DIALOG_ID", "?");
                int choice = Store.parseInt(c.get("SELECTION", "-1"), -1);
                List<String> buttons = dialogs.get(dialog);
                MivilorServer.log("dialog " + dialog + " answered: " + choice
                        + (buttons != null && choice >= 0 && choice < buttons.size() ? " (" + buttons.get(choice) + ")" : "") + " by " + me.phone);
                ack(ctx);
                break;
            default: error(ctx, 400, "Unknown command " + c.name);
        }
    }

    private void invite(String ctx, Account me, String phone) {
        Account to = store.find(phone);
        if (Store.digits(phone).length() < 3) { error(ctx, 400, "No phone number to invite"); return; }
        if (to == me) { error(ctx, 400, "You cannot invite yourself"); return; }
        if (to == null) {
            List<String> l = store.invites.computeIfAbsent(Store.digits(phone), k -> new ArrayList<>());
            if (!l.contains(me.id)) l.add(me.id);
            MivilorServer.log("  SMS to " + phone + ": " + me.name + " invites you to Mivilor");
            out.cmd("SEND_INVITATION_OK", ctx).f("METHOD", "SMS").end();
            return;
        }
        out.cmd("SEND_INVITATION_OK", ctx).f("METHOD", "INBOX").end();
        boolean asked = false;
        for (Item i : to.inbox) asked |= i.type == 1 && i.from.equals(me.id);
        if (!me.buddies.contains(to.id) && !asked) deliver(to, 1, me, NONE, null);
    }

    private void inbox(String ctx, Account me, int offset, int max) {
        List<Item> items = new ArrayList<>(me.inbox);
        Collections.reverse(items); // newest first
        List<Item> page = items.subList(Math.min(offset, items.size()), Math.min(items.size(), offset + (max > 0 ? max : items.size())));
        out.cmd("INBOX_CONTENTS", ctx).f("TOTAL_ITEMS", items.size()).f("NUM_ITEMS", page.size()).end();
        for (Item i : page) {
            Account from = store.accounts.get(i.from);
            out.cmd("INBOX_ITEM_DETAILS", ctx).f("ITEM_ID", i.id).f("TYPE", i.type).f("TIME_ADDED", i.time).f("FROM", i.from)
                    .text("TEXT", from == null ? "" : itemText(i.type, from)).f("CLIP_ID", i.clip)
                    .f("FROM_DISPLAY_NAME", from == null ? "" : from.name).end();
        }
    }

    private void answerRequest(String ctx, Account me, Account requestor, boolean approved) {
        List<Integer> gone = requestor == null ? NONE : removeItems(me, 1, requestor.id);
        if (gone.isEmpty()) { error(ctx, 404, "No buddy request from that user"); return; }
        out.b.append(changed(ctx, gone, 0).b);
        if (!approved) { deliver(requestor, 4, me, NONE, null); return; }
        if (!me.buddies.contains(requestor.id)) me.buddies.add(requestor.id);
        if (!requestor.buddies.contains(me.id)) requestor.buddies.add(me.id);
        List<Integer> crossed = removeItems(requestor, 1, me.id); // a request the other way is answered too
        videoIm(status(out, ctx, requestor, "BUDDY"), requestor, me);
        deliver(requestor, 2, me, crossed, videoIm(status(new Msg(), "0", me, "BUDDY"), me, requestor));
    }

    private void removeBuddy(String ctx, Account me, Account other) {
        if (other == null) { error(ctx, 404, "No such user"); return; }
        List<Integer> withdrawn = removeItems(other, 1, me.id);
        if (!me.buddies.remove(other.id) && withdrawn.isEmpty()) { error(ctx, 404, other.name + " is not your buddy"); return; }
        other.buddies.remove(me.id);
        me.personal.remove(other.id);
        other.personal.remove(me.id);
        status(out, ctx, other, "REMOVED");
        if (!withdrawn.isEmpty()) push(other, changed("0", withdrawn, 0));
        else deliver(other, 3, me, NONE, status(new Msg(), "0", me, "REMOVED"));
    }

    private void userDetails(String ctx, Account a, String id) {
        if (a == null) { error(ctx, 404, "No user " + id); return; }
        int space = a.name.indexOf(' ');
        out.cmd("USER_DETAILS", ctx).f("ID", a.id).f("FIRST_NAME", space < 0 ? a.name : a.name.substring(0, space))
                .f("LAST_NAME", space < 0 ? "" : a.name.substring(space + 1)).f("PHONE_NUMBER", a.phone)
                .f("DISPLAY_NAME", a.name).f("PASSWORD_SET", "1").f("PLACEHOLDER_ACCOUNT", "0").end();
    }

    private void categories(String ctx, int parent, int since) {
        store.scan();
        List<Category> cats = parent == 0 ? store.categories : Collections.<Category>emptyList(); // one level
        long last = store.lastUpdate();
        out.cmd("CATEGORIES_LIST", ctx).f("CATEGORY_ID", parent).f("NUM_CATEGORIES", cats.size());
        for (Category cat : cats) out.f("CATEGORY", cat.id + " " + cat.clips.size() + " " + cat.name);
        out.f("LAST_UPDATE", last).f("CHANGED", last > since ? "1" : "0").end();
    }

    private void search(String ctx, Cmd c) {
        Category cat = store.category(Math.max(1, Store.parseInt(c.get("CATEGORY", "1"), 1)));
        String text = c.get("QUERY", "").toLowerCase();
        List<Clip> hits = new ArrayList<>();
        if (cat != null) for (Clip clip : cat.clips) if (clip.title.toLowerCase().contains(text)) hits.add(clip);
        int offset = Math.min(Math.max(0, Store.parseInt(c.get("PAGING_OFFSET", "0"), 0)), hits.size());
        int max = Store.parseInt(c.get("PAGING_MAX", "0"), 0);
        List<Clip> page = hits.subList(offset, max > 0 ? Math.min(hits.size(), offset + max) : hits.size());
        out.cmd("SEARCH_CLIPS_RESULT", ctx).f("TOTAL_RESULTS", hits.size()).f("NUM_CLIPS", page.size()).end();
        clipsList(ctx, page);
    }

    private void clipDetails(String ctx, Account me, String id) {
        Clip c = store.clip(id);
        if (c == null) { error(ctx, 404, "No clip " + id); return; }
        String url = clipsUrl + c.id + c.rel.substring(c.rel.lastIndexOf('.')) + "?acct=";
        out.cmd("CLIP_DETAILS", ctx).f("CLIP_ID", c.id).f("LAST_UPDATE", c.updated).f("ACQUISITION_STATUS", acquisition(me, c))
                .f("PRICE", c.price).f("TITLE", c.title);
        // FILE_URL n: the file in the n-th format of the client's CLIP_FORMAT, the clip or, for an image format, its picture
        for (String f : session.formats)
            out.f("FILE_URL", f.matches("(png|jpg|gif)_\\d+_\\d+.*") ? clipsUrl + c.id + ".png?format=" + f + "&acct=" : url);
        out.end();
    }

    private void insert(String ctx, Account me, String id, String before) {
        Clip c = store.clip(id);
        if (c == null) { error(ctx, 404, "No clip " + id); return; }
        if (me.collection.contains(id)) {
            out.cmd("INSERT_COLLECTION_CLIP_RESULT", ctx).f("MESSAGE", c.title + " is already in your collection").end();
        } else if (!"0".equals(c.price)) {
            if (!me.pending.contains(id)) me.pending.add(id);
            out.cmd("INSERT_COLLECTION_CLIP_RESULT", ctx).f("MESSAGE", "Purchase of " + c.title + " (" + c.price
                    + ") is pending: it joins your collection once it is paid for").end();
        } else {
            int at = me.collection.indexOf(before);
            me.collection.add(at < 0 ? me.collection.size() : at, id);
            out.cmd("INSERT_COLLECTION_CLIP_RESULT", ctx).f("MESSAGE", c.title + " was added to your collection").end();
            out.cmd("COLLECTION_CLIP_ADDED", ctx).f("CLIP_ID", id).f("BEFORE_CLIP_ID", at < 0 ? "" : before).end();
        }
    }

    private void upload(String ctx, Account me, Cmd c) {
        if (c.content == null || c.content.length == 0) { error(ctx, 400, "UPLOAD_CLIP without CONTENT bytes"); return; }
        try {
            Clip clip = store.upload(c.content, c.get("TITLE"), c.get("FILENAME"), c.get("MIME_TYPE"), c.get("CATEGORY"));
            me.collection.add(String.valueOf(clip.id));
            MivilorServer.log("  stored " + clip.rel + " as clip " + clip.id + " for " + me.phone);
            out.cmd("UPLOAD_ACK", ctx).f("CLIP_ID", clip.id).end();
        } catch (java.io.IOException e) {
            error(ctx, 500, "Cannot store the clip: " + e.getMessage());
        }
    }

    /** Console: dialog <phone> <title>|<text>|<button>=<action>|... */
    synchronized String dialog(String phone, String spec) {
        Account a = store.find(phone);
        if (a == null) return "no account with phone " + phone;
        String[] parts = spec.split("\\|", -1);
        List<String> labels = new ArrayList<>(), actions = new ArrayList<>();
        for (int i = 2; i < parts.length; i++) {
            int last = actions.size() - 1;
            if (last >= 0 && actions.get(last).equals("LAUNCH_URL")) actions.set(last, "LAUNCH_URL|" + parts[i]);
            else if (!parts[i].trim().isEmpty()) {
                int eq = parts[i].indexOf('=');
                labels.add((eq < 0 ? parts[i] : parts[i].substring(0, eq)).trim());
                actions.add(eq < 0 ? "NONE" : parts[i].substring(eq + 1).trim());
            }
        }
        if (labels.isEmpty()) { labels.add("OK"); actions.add("NONE"); }
        String id = "Console-" + ++dialogCount;
        dialogs.put(id, labels);
        Msg m = new Msg().cmd("SHOW_DIALOG", null).f("DIALOG_ID", id).f("TITLE", parts[0].trim())
                .text("TEXT", parts.length > 1 ? parts[1].replace("\\n", "\n") : "");
        for (String l : labels) m.f("BUTTON", l);
        for (String l : actions) m.f("ACTION", l);
        push(a, m.end());
        return id + " for " + a.phone + (a.conn != null ? " (sent)" : " (queued until its next request)");
    }

    synchronized String users() {
        StringBuilder b = new StringBuilder();
        for (Account a : store.accounts.values()) {
            b.append(String.format("%s %s \"%s\" %s buddies=%s collection=%s pending=%s inbox=%d queued=%d%n", a.id, a.phone, a.name,
                    a.conn != null ? "tcp" : online(a) ? "online" : "offline", a.buddies, a.collection, a.pending, a.inbox.size(), a.queue.size()));
        }
        return b.length() == 0 ? "no accounts\n" : b.toString();
    }
}
