// Stand-in for the company's cloud-disk server (cloudXml.cgi): the store of accounts, org tree,
// folders and files, stars, memos, log, shares, mails and notification settings, and the answer
// to every request, computed from that store.
package stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

final class Store {
    static final String TRASH = "316005";
    static final long QUOTA = 100L << 20;

    static final class Reply {
        final int code; final String result, type; final byte[] body;
        Reply(int code, String result, String type, byte[] body) { this.code = code; this.result = result; this.type = type; this.body = body; }
    }
    static final class Group {
        final String id, name; final Group parent;
        Group(String id, String name, Group parent) { this.id = id; this.name = name; this.parent = parent; }
    }
    static final class Account {
        final String id, pass, name; final Group group; Item my, share, trash, fav;
        final Set<String> stars = new LinkedHashSet<>();
        final Map<String, Integer> noti = new HashMap<>();
        final LinkedList<String> recent = new LinkedList<>();
        final List<String> outbox = new ArrayList<>();
        String pc = "Phone", token;
        Account(String id, String pass, String name, Group group) { this.id = id; this.pass = pass; this.name = name; this.group = group; }
    }
    static final class Grant {
        final String id, sub, priv; final boolean group;
        Grant(String id, boolean group, String sub, String priv) { this.id = id; this.group = group; this.sub = sub; this.priv = priv; }
    }
    static final class Item {
        final String key; final boolean dir; String name, kind = ""; int sync; long declared, time = System.currentTimeMillis();
        boolean complete = true, inTrash, trashTop; byte[] data = new byte[0];
        Item parent; Account owner, trashedBy;
        final List<Item> kids = new ArrayList<>(); List<Grant> shares = new ArrayList<>();
        Item(String key, String name, boolean dir) { this.key = key; this.name = name; this.dir = dir; }
    }
    static final class Memo {
        final int id; final String key, text; final Account author; final long time = System.currentTimeMillis();
        Memo(int id, String key, Account author, String text) { this.id = id; this.key = key; this.author = author; this.text = text; }
    }
    static final class Entry {
        final int id; final long time = System.currentTimeMillis(); final Account actor; final String type, key, msg;
        Entry(int id, Account actor, String type, String key, String msg) { this.id = id; this.actor = actor; this.type = type; this.key = key; this.msg = msg; }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, Item> items = new LinkedHashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final List<Memo> memos = new ArrayList<>();
    private final List<Entry> log = new ArrayList<>();
    private final Item org = new Item("org", "Company", true);
    private final SecureRandom rnd = new SecureRandom();
    private final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl", null);
    private int seq = 1000, memoSeq = 800, logSeq = 1000;

    Store() throws IOException {
        Group root = group("g0", "Company", null), sales = group("g1", "Sales", root), dev = group("g2", "Dev", root);
        Account a = account("alice", "secret1", "Alice", root), b = account("bob", "secret2", "Bob", sales), c = account("carol", "secret3", "Carol", dev);
        org.kind = "COMPANY";
        items.put(org.key, org);
        Item docs = add(a.my, "Documents", true, null), photos = add(a.my, "Photos", true, null);
        add(a.my, "readme.txt", false, bytes("Welcome to the cloud disk.\n"));
        add(photos, "red.jpg", false, image(Color.RED, "jpg"));
        add(photos, "blue.png", false, image(Color.BLUE, "png"));
        for (int i = 1; i <= 25; i++)
            add(docs, String.format("note%02d.txt", i), false, bytes("Note " + i + "\n"));
        add(add(org, "Announcements", true, null), "welcome.txt", false, bytes("Welcome to the company.\n"));
        add(org, "handbook.txt", false, bytes("Company handbook\n"));
        Item projects = add(b.my, "Projects", true, null);
        add(projects, "plan.txt", false, bytes("Project plan\n"));
        projects.shares.add(new Grant("alice", false, "", "DA"));
        add(c.my, "todo.txt", false, bytes("To do\n"));
    }

    private Group group(String id, String name, Group parent) {
        Group g = new Group(id, name, parent);
        groups.put(id, g);
        return g;
    }

    private Account account(String id, String pass, String name, Group g) {
        Account u = new Account(id, pass, name, g);
        u.my = root(u, "M" + id, "My folder", "MY");
        items.put(u.my.key, u.my);
        u.share = root(u, "share", "Shared with me", "PUBLIC");
        u.trash = root(u, TRASH, "Trash", "TRASH");
        u.fav = root(u, "favorite", "Favorites", "FAVORITE");
        accounts.put(id, u);
        return u;
    }

    private static Item root(Account u, String key, String name, String kind) {
        Item n = new Item(key, name, true);
        n.kind = kind;
        n.owner = u;
        return n;
    }

    private Item add(Item p, String name, boolean dir, byte[] data) {
        Item n = new Item("K" + (++seq) + Integer.toString(rnd.nextInt(1 << 20), 36).toUpperCase(), name, dir);
        if (data != null) n.data = data;
        n.declared = n.data.length;
        n.parent = p;
        p.kids.add(n);
        items.put(n.key, n);
        return n;
    }

    private static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    private static byte[] image(Color c, String format) throws IOException {
        BufferedImage i = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = i.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, 64, 48);
        g.setColor(Color.WHITE);
        g.fillRect(16, 12, 32, 24);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(i, format, b);
        return b.toByteArray();
    }

    // ---- accessors for tests

    synchronized String keyOf(String account, String path) {
        Account u = accounts.get(account);
        for (Item n : items.values())
            if (priv(n, u) != null && path(n, u).equals(path)) return out(n, u);
        return null;
    }

    synchronized byte[] content(String key) {
        Item n = items.get(key);
        return n == null || n.dir ? null : n.data.clone();
    }

    synchronized List<String> outbox(String account) { return new ArrayList<>(accounts.get(account).outbox); }
    synchronized String token(String account) { return accounts.get(account).token; }
    synchronized void endSessions() { sessions.clear(); }

    // ---- XML helpers

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** An element with attribute pairs kv; inner is raw XML, null gives an empty element. */
    static String el(String name, String inner, Object... kv) {
        StringBuilder b = new StringBuilder("<").append(name);
        for (int i = 0; i < kv.length; i += 2)
            b.append(' ').append(kv[i]).append("=\"").append(esc(String.valueOf(kv[i + 1]))).append('"');
        return inner == null ? b.append("/>").toString() : b.append('>').append(inner).append("</").append(name).append('>').toString();
    }

    static String xml(String inner) { return "<XML>" + inner + "</XML>"; }

    static List<Element> kids(Element e, String tag) {
        List<Element> l = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (tag == null || tag.equals(n.getNodeName()))) l.add((Element) n);
        return l;
    }

    static String text(Element e, String tag) {
        List<Element> l = kids(e, tag);
        return l.isEmpty() ? "" : l.get(0).getTextContent();
    }

    static int num(String s, int d) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return d; }
    }

    static String unquote(String s) {
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    static String ts(long t) { return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(t)); }

    static String yn(boolean b) { return b ? "Y" : "N"; }

    static String msg(int s) {
        switch (s) {
        case 1: return "";
        case -1: return "same name exists";
        case -2: return "no space";
        case 2: return "no permission";
        case 3: return "not found";
        default: return "invalid request";
        }
    }

    private static String md5(byte[] d) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(d)) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    // ---- rules on the tree

    private Item resolve(String k, Account u) {
        switch (k) {
        case "my": return u.my;
        case "share": return u.share;
        case TRASH: return u.trash;
        case "favorite": return u.fav;
        default: return items.get(k);
        }
    }

    private String out(Item n, Account u) { return n == u.my ? "my" : n.key; }

    private static Item top(Item n) {
        while (n.parent != null) n = n.parent;
        return n;
    }

    private boolean grants(Grant x, Account u) {
        if (!x.group) return x.id.equals(u.id);
        for (Group g = u.group; g != null; g = "1".equals(x.sub) ? g.parent : null)
            if (g.id.equals(x.id)) return true;
        return false;
    }

    /** The permission letters u has on n, or null when u cannot see n. */
    private String priv(Item n, Account u) {
        if (n.parent == null)
            return n == org ? "U" : n.owner != u ? null : n == u.my ? "U" : n == u.trash ? "X" : "";
        if (n.inTrash) {
            Item t = n;
            while (!t.trashTop) t = t.parent;
            return t.trashedBy == u ? "X" : null;
        }
        boolean shared = false;
        String g = "";
        Item a = n;
        for (; a.parent != null; a = a.parent)
            for (Grant x : a.shares)
                if (grants(x, u)) { shared = true; g += x.priv; }
        if (a == org) return "UDMX";
        if (a.owner == u) return "UDMXS";
        if (!shared) return null;
        StringBuilder p = new StringBuilder();
        for (char c : "UDMXS".toCharArray()) if (g.indexOf(c) >= 0) p.append(c);
        return p.toString();
    }

    private String pkey(Item n, Account u) {
        if (n.parent == null) return "";
        if (n.trashTop) return TRASH;
        return priv(n.parent, u) == null ? "share" : out(n.parent, u);
    }

    private String path(Item n, Account u) {
        if (n.parent == null) return "/" + n.name;
        if (n.trashTop) return "/" + u.trash.name + "/" + n.name;
        if (priv(n.parent, u) == null) return "/" + u.share.name + "/" + n.name;
        return path(n.parent, u) + "/" + n.name;
    }

    private List<Item> kidsOf(Item n, Account u) {
        List<Item> l = new ArrayList<>();
        if (n == u.share) {
            for (Item x : items.values())
                if (x.parent != null && !x.inTrash && priv(x.parent, u) == null && priv(x, u) != null) l.add(x);
        } else if (n == u.trash) {
            for (Item x : items.values()) if (x.trashTop && x.trashedBy == u) l.add(x);
        } else if (n == u.fav) {
            for (String k : u.stars) {
                Item x = items.get(k);
                if (x != null && !x.inTrash && priv(x, u) != null) l.add(x);
            }
        } else {
            for (Item x : n.kids)
                if (x.inTrash == n.inTrash && (x.dir || x.complete) && priv(x, u) != null) l.add(x);
        }
        return l;
    }

    private long size(Item n) {
        if (!n.dir) return n.data.length;
        long s = 0;
        for (Item x : n.kids) if (x.inTrash == n.inTrash && (x.dir || x.complete)) s += size(x);
        return s;
    }

    private long used(Item n) {
        long s = n.dir ? 0 : Math.max(n.data.length, n.declared);
        for (Item x : n.kids) s += used(x);
        return s;
    }

    private boolean watched(Item n, Account u) {
        for (Item x = n; x != null; x = x.parent)
            if (u.noti.getOrDefault(x.key, 0) > 0) return true;
        return false;
    }

    private String item(Item n, Account u, boolean withPath) {
        List<Object> a = new ArrayList<>(Arrays.asList("NAME", n.name, "TIME", ts(n.time), "SIZE", size(n), "KEY", out(n, u), "PKEY", pkey(n, u)));
        if (n.dir) a.addAll(Arrays.asList("KIND", n.kind, "SYNC", n.sync, "SHARE", n.shares.isEmpty() ? 0 : 1));
        else a.addAll(Arrays.asList("MD5", md5(n.data)));
        int memo = 0;
        for (Memo m : memos) if (m.key.equals(n.key)) memo++;
        a.addAll(Arrays.asList("MEMO", memo, "PRIV", priv(n, u), "NOTIFICATION", yn(u.noti.getOrDefault(n.key, 0) > 0),
                "INTRASH", yn(n.inTrash), "STAR", yn(u.stars.contains(n.key))));
        if (withPath) a.addAll(Arrays.asList("PATH", path(n, u)));
        return el(n.dir ? "DIR" : "FILE", null, a.toArray());
    }

    private String items(List<Item> l, Account u) {
        StringBuilder b = new StringBuilder();
        for (Item n : l) b.append(item(n, u, false));
        return b.toString();
    }

    private static Comparator<Item> order(String by, boolean desc) {
        Comparator<Item> c = Comparator.comparing((Item n) -> n.name.toLowerCase());
        if (by.equals("time")) c = Comparator.comparingLong((Item n) -> n.time).thenComparing(c);
        else if (by.equals("type")) c = Comparator.comparing((Item n) -> n.name.lastIndexOf('.') < 0 ? "" : n.name.substring(n.name.lastIndexOf('.') + 1).toLowerCase()).thenComparing(c);
        return Comparator.comparing((Item n) -> !n.dir).thenComparing(desc ? c.reversed() : c);
    }

    private Item sibling(Item p, String name, Item self) {
        for (Item x : p.kids) if (x != self && !x.inTrash && x.complete && x.name.equals(name)) return x;
        return null;
    }

    private String unique(Item p, String name) {
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "", n = name;
        for (int i = 1; sibling(p, n, null) != null; i++) n = base + "(" + i + ")" + ext;
        return n;
    }

    /** 1 when u may create name in p, else the result code. */
    private int check(Item p, Account u, String name, Item self) {
        String pp = p == null ? null : priv(p, u);
        if (pp == null || !p.dir) return 3;
        if (!pp.contains("U")) return 2;
        if (name.isEmpty() || name.contains("/")) return 4;
        return sibling(p, name, self) != null ? -1 : 1;
    }

    private void purge(Item n) {
        if (n.parent != null) n.parent.kids.remove(n);
        drop(n);
    }

    private void drop(Item n) {
        items.remove(n.key);
        memos.removeIf(m -> m.key.equals(n.key));
        for (Account a : accounts.values()) { a.stars.remove(n.key); a.noti.remove(n.key); }
        for (Item x : n.kids) drop(x);
    }

    private static void mark(Item n, boolean trash) {
        n.inTrash = trash;
        for (Item x : n.kids) mark(x, trash);
    }

    private void moveTo(Item n, Item p) {
        n.parent.kids.remove(n);
        n.name = unique(p, n.name);
        n.parent = p;
        p.kids.add(n);
    }

    private Item copy(Item s, Item p, String name) {
        Item c = add(p, name, s.dir, s.data.clone());
        c.sync = s.sync;
        for (Item x : new ArrayList<>(s.kids)) if (!x.inTrash && (x.dir || x.complete)) copy(x, c, x.name);
        return c;
    }

    private void log(Account u, String type, Item n, String msg) {
        log.add(new Entry(++logSeq, u, type, n.key, msg));
    }

    // ---- requests

    synchronized String handle(String body) {
        Element r;
        try {
            r = parse(body);
        } catch (Exception e) {
            return xml(el("ERROR", null, "RESULT", 4));
        }
        String op = r.getTagName();
        if (op.equals("LOGIN")) return login(r);
        Account u = sessions.get(r.getAttribute("SESSION"));
        if (u == null) return "-3";
        try {
            return answer(op, r, u);
        } catch (RuntimeException e) {
            return xml(el(op, null, "RESULT", 4, "MSG", String.valueOf(e)));
        }
    }

    private String answer(String op, Element r, Account u) {
        switch (op) {
        case "LIST": return list(r, u);
        case "THUMBNAIL": return thumbnail(r, u);
        case "DEL": return del(r, u);
        case "FAVORITE": return favorite(r, u);
        case "PUT": return put(r, u);
        case "EMPTYTRASH": return emptyTrash(u);
        case "RENAME": return rename(r, u);
        case "FIND": return find(r, u);
        case "INFO": return info(r, u);
        case "MEMOWRITE": return memoWrite(r, u);
        case "MEMODEL": return memoDel(r, u);
        case "MEMO": return memoList(r, u);
        case "LOG": return logList(r, u);
        case "COPY": case "MOVE": return copyMove(r, u, op.equals("MOVE"));
        case "RESTORE": return restore(r, u);
        case "SHAREGET": return shareGet(r, u);
        case "ORG": return orgList(r);
        case "SHARESET": return shareSet(r, u);
        case "RECENTMAIL": return recentMail(u);
        case "MAIL": return mail(r, u);
        case "SETNOTIFICATION": return setNotification(r, u);
        default: return xml(el(op, null, "RESULT", 4));
        }
    }

    /** The request element inside XML; unescaped ampersands from the client are mended first. */
    private Element parse(String s) throws Exception {
        org.w3c.dom.Document d;
        try {
            d = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(s)));
        } catch (SAXException e) {
            d = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(s.replaceAll("&(?!(amp|lt|gt|quot|apos|#\\d+);)", "&amp;"))));
        }
        return kids(d.getDocumentElement(), null).get(0);
    }

    private String login(Element r) {
        Account u = accounts.get(r.getAttribute("ID"));
        String pass = r.getAttribute("PASSWORD");
        if ("base64".equalsIgnoreCase(r.getAttribute("ENCODE")))
            pass = new String(Base64.getMimeDecoder().decode(pass.replaceAll("\\s", "")), StandardCharsets.UTF_8);
        if (u == null || !u.pass.equals(pass))
            return xml(el("LOGIN", null, "RESULT", -1, "MSG", "invalid id or password"));
        String s = String.format("%016x", rnd.nextLong());
        sessions.put(s, u);
        if (!r.getAttribute("PCNAME").isEmpty()) u.pc = r.getAttribute("PCNAME");
        u.token = r.getAttribute("TOKEN");
        return xml(el("LOGIN", null, "RESULT", 1, "SESSION", s, "NAME", u.name));
    }

    private String list(Element r, Account u) {
        Element d = kids(r, "DIRKEY").get(0);
        String key = d.getTextContent();
        int off = Math.max(0, num(d.getAttribute("OFFSET"), 0)), lim = num(d.getAttribute("LIMIT"), 0);
        List<Element> sort = kids(r, "SORT");
        Item n = key.isEmpty() ? null : resolve(key, u);
        String p = n == null ? null : priv(n, u);
        List<Item> l;
        if (key.isEmpty()) l = new ArrayList<>(Arrays.asList(u.my, org, u.share, u.trash));
        else if (p == null || !n.dir) return xml(el("LIST", null, "PRIV", ""));
        else {
            l = kidsOf(n, u);
            l.sort(order(sort.isEmpty() ? "name" : sort.get(0).getTextContent(), !sort.isEmpty() && "DESC".equalsIgnoreCase(sort.get(0).getAttribute("ORDER"))));
        }
        l = l.subList(Math.min(off, l.size()), lim <= 0 ? l.size() : Math.min(l.size(), off + lim));
        String fav = key.isEmpty() && off == 0 ? item(u.fav, u, false) : "";
        return key.isEmpty() ? xml(el("LIST", items(l, u) + fav, "PRIV", "")) : xml(el("LIST", items(l, u), "KEY", key, "PRIV", p));
    }

    private String thumbnail(Element r, Account u) {
        String k = text(r, "KEY"), t = "";
        Item n = resolve(k, u);
        if (n != null && !n.dir && priv(n, u) != null) {
            try {
                BufferedImage i = ImageIO.read(new ByteArrayInputStream(n.data));
                if (i != null) {
                    double s = Math.min(1, 100.0 / Math.max(i.getWidth(), i.getHeight()));
                    int w = Math.max(1, (int) Math.round(i.getWidth() * s)), h = Math.max(1, (int) Math.round(i.getHeight() * s));
                    BufferedImage o = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = o.createGraphics();
                    g.drawImage(i, 0, 0, w, h, Color.WHITE, null);
                    g.dispose();
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    ImageIO.write(o, "jpg", b);
                    t = Base64.getEncoder().encodeToString(b.toByteArray());
                }
            } catch (IOException e) {
                t = "";
            }
        }
        return xml(el("THUMBNAIL", t, "KEY", k));
    }

    private String del(Element r, Account u) {
        boolean perm = "Y".equalsIgnoreCase(r.getAttribute("PERMANENT"));
        StringBuilder b = new StringBuilder();
        for (Element k : kids(r, "KEY")) {
            String key = k.getTextContent();
            Item n = resolve(key, u);
            String p = n == null ? null : priv(n, u);
            int s = p == null ? 3 : n.parent == null || !p.contains("X") ? 2 : 1;
            if (s == 1 && (perm || n.inTrash)) {
                log(u, "DELETE", n, n.name + " deleted permanently");
                purge(n);
            } else if (s == 1) {
                log(u, "DELETE", n, n.name + " moved to trash");
                n.trashTop = true;
                n.trashedBy = u;
                mark(n, true);
            }
            b.append(el("RESULT", String.valueOf(s), "KEY", key, "MSG", msg(s)));
        }
        return xml(el("DEL", b.toString()));
    }

    private String favorite(Element r, Account u) {
        boolean add = "ADD".equalsIgnoreCase(r.getAttribute("MODE"));
        StringBuilder b = new StringBuilder();
        for (Element k : kids(r, "KEY")) {
            String key = k.getTextContent();
            Item n = resolve(key, u);
            int s = n == null || n.inTrash || priv(n, u) == null ? 3 : 1;
            if (s == 1 && add) u.stars.add(n.key);
            else if (s == 1) u.stars.remove(n.key);
            b.append(el("RESULT", msg(s), "RESULT", s, "KEY", key));
        }
        return xml(el("FAVORITE", b.toString()));
    }

    private String put(Element r, Account u) {
        if (!kids(r, "DIR").isEmpty()) {
            Element d = kids(r, "DIR").get(0);
            String pk = d.getAttribute("PKEY"), name = d.getAttribute("NAME"), key = "";
            Item p = resolve(pk, u);
            int s = check(p, u, name, null);
            if (s == 1) {
                Item n = add(p, name, true, null);
                key = n.key;
                log(u, "FOLDER", n, name + " folder created in " + p.name);
            }
            return xml(el("PUT", el("DIR", String.valueOf(s), "NAME", name, "KEY", key, "PKEY", pk, "MSG", msg(s))));
        }
        Element f = kids(r, "FILE").get(0);
        String name = f.getAttribute("NAME");
        long size = Math.max(0, num(f.getAttribute("SIZE"), 0));
        boolean camera = "SYNC".equals(f.getAttribute("KIND"));
        String pk = f.getAttribute("PKEY");
        Item p;
        if (camera) {
            String pc = r.getAttribute("PCNAME").isEmpty() ? u.pc : r.getAttribute("PCNAME");
            p = name.isEmpty() || name.contains("/") ? null : folder(folder(u.my, "Camera", u), pc, u);
            pk = p == null ? "" : p.key;
        } else p = resolve(pk, u);
        int s = check(p, u, name, null);
        Item n = s == -1 && camera ? sibling(p, name, null) : null;
        if (n != null && n.dir) n = null;
        else if (n != null) s = 1;
        if (s == 1 && n == null && used(top(p)) + size > QUOTA) s = -2;
        if (s == 1 && n == null) {
            for (Item x : new ArrayList<>(p.kids))
                if (!x.complete && x.name.equals(name)) purge(x);
            n = add(p, name, false, null);
            n.complete = false;
        }
        if (s != 1)
            return xml(el("PUT", el("FILE", null, "RESULT", s, "NAME", name, "PKEY", pk, "MSG", msg(s))));
        n.declared = size;
        return xml(el("PUT", el("FILE", null, "RESULT", 1, "NAME", name, "KEY", n.key, "PKEY", pk, "SIZE", 0)));
    }

    /** The folder name under p, made as a camera (SYNC) folder when missing. */
    private Item folder(Item p, String name, Account u) {
        for (Item x : p.kids) if (x.dir && !x.inTrash && x.name.equals(name)) return x;
        Item n = add(p, name, true, null);
        n.sync = 1;
        log(u, "FOLDER", n, name + " folder created in " + p.name);
        return n;
    }

    private String emptyTrash(Account u) {
        for (Item n : kidsOf(u.trash, u)) {
            log(u, "DELETE", n, n.name + " deleted permanently");
            purge(n);
        }
        return xml(el("EMPTYTRASH", "", "RESULT", 1));
    }

    private String rename(Element r, Account u) {
        Element k = kids(r, "KEY").get(0);
        String key = k.getTextContent(), name = k.getAttribute("NAME");
        Item n = resolve(key, u);
        String p = n == null ? null : priv(n, u);
        int s = p == null ? 3 : n.parent == null || !p.contains("M") ? 2 : name.isEmpty() || name.contains("/") ? 4 : sibling(n.parent, name, n) != null ? -1 : 1;
        if (s == 1) {
            log(u, "RENAME", n, n.name + " renamed to " + name);
            n.name = name;
        }
        return xml(el("RENAME", null, "RESULT", s, "KEY", key, "NAME", name, "MSG", msg(s)));
    }

    private String find(Element r, Account u) {
        String kw = r.getAttribute("KEYWORD").toLowerCase(), pk = r.getAttribute("PKEY");
        Item start = pk.isEmpty() ? null : resolve(pk, u);
        List<Item> starts = pk.isEmpty() ? Arrays.asList(u.my, org, u.share)
                : start != null && !start.inTrash && priv(start, u) != null ? Collections.singletonList(start) : Collections.<Item>emptyList();
        Set<Item> hits = new LinkedHashSet<>();
        for (Item s : starts) walk(s, u, kw, hits);
        List<Item> l = new ArrayList<>(hits);
        l.sort(order("name", false));
        return xml(el("LIST", items(l, u), "PRIV", ""));
    }

    private void walk(Item n, Account u, String kw, Set<Item> hits) {
        for (Item x : kidsOf(n, u)) {
            if (x.inTrash) continue;
            if (x.name.toLowerCase().contains(kw)) hits.add(x);
            if (x.dir) walk(x, u, kw, hits);
        }
    }

    private String info(Element r, Account u) {
        Item n = resolve(text(r, "KEY"), u);
        return n == null || priv(n, u) == null ? xml(el("INFO", null, "RESULT", 3)) : xml(el("INFO", item(n, u, true)));
    }

    private String memoWrite(Element r, Account u) {
        String key = r.getAttribute("KEY");
        Item n = resolve(key, u);
        if (n == null || priv(n, u) == null) return xml(el("MEMOWRITE", null, "RESULT", 3, "KEY", key));
        Memo m = new Memo(++memoSeq, n.key, u, r.getTextContent());
        memos.add(m);
        log(u, "COMMENT", n, "memo on " + n.name + ": " + m.text);
        return xml(el("MEMOWRITE", null, "RESULT", 1, "KEY", key, "ID", m.id));
    }

    private boolean mayDelete(Memo m, Account u) {
        Item n = items.get(m.key);
        return m.author == u || n != null && top(n).owner == u;
    }

    private String memoDel(Element r, Account u) {
        String id = r.getAttribute("KEY");
        Memo m = null;
        for (Memo x : memos) if (String.valueOf(x.id).equals(id)) m = x;
        int s = m == null ? 3 : mayDelete(m, u) ? 1 : 2;
        if (s == 1) {
            memos.remove(m);
            Item n = items.get(m.key);
            if (n != null) log(u, "COMMENT", n, "memo on " + n.name + " deleted");
        }
        return xml(el("MEMODEL", null, "RESULT", s, "KEY", id));
    }

    private String memoList(Element r, Account u) {
        String key = r.getAttribute("KEY");
        Item n = resolve(key, u);
        List<Memo> l = new ArrayList<>();
        if (n != null && priv(n, u) != null)
            for (Memo m : memos) if (m.key.equals(n.key)) l.add(0, m);
        int cur = num(r.getAttribute("ID"), 0), lim = num(r.getAttribute("LIMIT"), 0), c = 0;
        StringBuilder b = new StringBuilder();
        for (Memo m : l)
            if ((cur <= 0 || m.id < cur) && (lim <= 0 || c++ < lim))
                b.append(el("ITEM", esc(m.text), "ID", m.id, "USER", m.author.name, "TIME", ts(m.time), "PRIV", mayDelete(m, u) ? "D" : ""));
        return xml(el("MEMO", b.toString(), "KEY", key, "COUNT", l.size()));
    }

    private String logList(Element r, Account u) {
        boolean noti = "Y".equals(r.getAttribute("NOTI")), one = r.hasAttribute("KEY");
        Item item = one ? resolve(r.getAttribute("KEY"), u) : null;
        String type = r.getAttribute("TYPE"), kw = r.getAttribute("KEYWORD");
        String from = r.getAttribute("STARTTIME").replace("-", ""), to = r.getAttribute("ENDTIME").replace("-", "");
        int cur = num(r.getAttribute(noti ? "OFFSET" : "ID"), 0), lim = num(r.getAttribute("LIMIT"), 0), c = 0;
        List<Entry> hits = new ArrayList<>();
        for (int i = log.size() - 1; i >= 0; i--) {
            Entry e = log.get(i);
            Item n = items.get(e.key);
            String day = ts(e.time).substring(0, 8);
            boolean ok;
            if (noti) ok = e.actor != u && n != null && watched(n, u) && day.compareTo(from) >= 0 && (to.isEmpty() || day.compareTo(to) <= 0);
            else if (one) ok = item != null && priv(item, u) != null && e.key.equals(item.key);
            else ok = (n != null ? priv(n, u) != null : e.actor == u) && (type.isEmpty() || type.equals(e.type)) && e.msg.contains(kw);
            if (ok) hits.add(e);
        }
        StringBuilder b = new StringBuilder();
        for (Entry e : hits)
            if ((cur <= 0 || e.id < cur) && (lim <= 0 || c++ < lim))
                b.append(el("ITEM", esc(e.msg), "ID", e.id, "TIME", ts(e.time), "USER", e.actor.name, "TYPE", e.type, "KEY", e.key));
        return xml(el("LOG", b.toString(), "COUNT", hits.size()));
    }

    private String copyMove(Element r, Account u, boolean move) {
        StringBuilder b = new StringBuilder();
        for (Element k : kids(r, "KEY")) {
            String src = k.getAttribute("SRC");
            Item s = resolve(src, u), d = resolve(k.getAttribute("DEST"), u);
            String ps = s == null ? null : priv(s, u), pd = d == null ? null : priv(d, u);
            boolean inside = false;
            for (Item x = d; x != null && s != null; x = x.parent) inside |= x == s;
            int res = ps == null || pd == null || !d.dir ? 3
                    : s.parent == null || !ps.contains("D") || move && !ps.contains("X") || !pd.contains("U") ? 2 : d.inTrash || inside ? 4 : 1;
            if (res == 1 && move && s.parent != d) {
                moveTo(s, d);
                log(u, "MOVE", s, s.name + " moved to " + d.name);
            } else if (res == 1 && !move) {
                Item c = copy(s, d, unique(d, s.name));
                log(u, "COPY", c, s.name + " copied to " + d.name);
            }
            b.append(el("RESULT", msg(res), "RESULT", res, "KEY", src));
        }
        return xml(el(move ? "MOVE" : "COPY", b.toString()));
    }

    private String restore(Element r, Account u) {
        Element k = kids(r, "KEY").get(0);
        String key = k.getTextContent(), dst = k.getAttribute("DSTKEY");
        Item n = resolve(key, u), d = resolve(dst, u);
        String pd = d == null ? null : priv(d, u);
        int s = n == null || !n.trashTop || n.trashedBy != u || pd == null ? 3 : !pd.contains("U") ? 2 : !d.dir || d.inTrash ? 4 : 1;
        if (s == 1) {
            n.trashTop = false;
            n.trashedBy = null;
            mark(n, false);
            moveTo(n, d);
            log(u, "RECOVER", n, n.name + " restored to " + d.name);
        }
        return xml(el("RESTORE", el("RESULT", s == 3 ? "not in trash" : msg(s), "RESULT", s, "KEY", key, "PKEY", dst)));
    }

    private String shareGet(Element r, Account u) {
        String f = r.getAttribute("FOLDER");
        Item n = resolve(f, u);
        StringBuilder b = new StringBuilder();
        if (n != null && priv(n, u) != null)
            for (Grant g : n.shares)
                b.append(g.group ? el("GROUP", null, "ID", g.id, "NAME", groups.get(g.id).name, "PRIV", g.priv, "SUB", g.sub)
                        : el("USER", null, "ID", g.id, "NAME", accounts.get(g.id).name, "PRIV", g.priv));
        return xml(el("SHAREGET", b.toString(), "FOLDER", f));
    }

    private String orgList(Element r) {
        String id = r.getAttribute("ID");
        StringBuilder b = new StringBuilder();
        if (id.isEmpty() || id.equals("ID")) {
            for (Group g : groups.values()) if (g.parent == null) b.append(el("GROUP", null, "ID", g.id, "NAME", g.name));
        } else if (groups.containsKey(id)) {
            for (Group g : groups.values()) if (g.parent != null && g.parent.id.equals(id)) b.append(el("GROUP", null, "ID", g.id, "NAME", g.name));
            for (Account a : accounts.values()) if (a.group.id.equals(id)) b.append(el("USER", null, "ID", a.id, "NAME", a.name));
        } else return xml(el("ORG", null));
        return xml(el("ORG", b.toString(), "ID", id));
    }

    private String shareSet(Element r, Account u) {
        String f = r.getAttribute("FOLDER");
        Item n = resolve(f, u);
        String p = n == null ? null : priv(n, u);
        int s = p == null ? 3 : !p.contains("S") || n.parent == null ? 2 : !n.dir ? 4 : 1;
        if (s == 1) {
            List<Grant> l = new ArrayList<>();
            for (Element g : kids(r, null)) {
                String id = g.getAttribute("ID"), priv = g.getAttribute("PRIV");
                if (g.getTagName().equals("USER") && accounts.containsKey(id)) l.add(new Grant(id, false, "", priv));
                else if (g.getTagName().equals("GROUP") && groups.containsKey(id)) l.add(new Grant(id, true, "1".equals(g.getAttribute("SUB")) ? "1" : "0", priv));
            }
            n.shares = l;
            log(u, "SHARE", n, n.name + (l.isEmpty() ? " unshared" : " shared with " + l.size() + " contact(s)"));
        }
        return xml(el("SHARESET", null, "RESULT", s, "FOLDER", f, "MSG", msg(s)));
    }

    private String recentMail(Account u) {
        StringBuilder b = new StringBuilder();
        for (String a : u.recent) b.append(el("ITEM", null, "ADDRESS", a));
        return xml(el("RECENTMAIL", b.toString()));
    }

    private String mail(Element r, Account u) {
        String key = r.getAttribute("FILEKEY"), expire = r.getAttribute("EXPIRE");
        Item n = resolve(key, u);
        String p = n == null ? null : priv(n, u);
        List<String> to = new ArrayList<>();
        for (String a : r.getAttribute("ADDRESS").split("[;,|\\s]+")) if (!a.isEmpty()) to.add(a);
        int count = num(r.getAttribute("COUNT"), 0);
        boolean date;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
            f.setLenient(false);
            date = expire.length() == 8 && f.parse(expire) != null;
        } catch (Exception e) {
            date = false;
        }
        int s = p == null || n.dir || !n.complete || n.inTrash ? 3 : !p.contains("D") ? 2 : to.isEmpty() || count <= 0 || !date ? 4 : 1;
        if (s == 1) {
            String token = String.format("%016x", rnd.nextLong());
            u.outbox.add("From: " + u.name + "\nTo: " + String.join(", ", to) + "\nSubject: " + r.getAttribute("TITLE") + "\n\n"
                    + unquote(r.getTextContent()) + "\n\nFile: " + n.name + " (link " + token + ", " + count + " downloads, until " + expire + ")");
            for (String a : to) { u.recent.remove(a); u.recent.addFirst(a); }
            log(u, "LINK", n, "link to " + n.name + " mailed to " + String.join(", ", to));
        }
        return xml(el("MAIL", null, "RESULT", s, "FILEKEY", key));
    }

    private String setNotification(Element r, Account u) {
        String key = r.getAttribute("KEY");
        Item n = resolve(key, u);
        int v = num(r.getTextContent(), -1), s = n == null || priv(n, u) == null ? 3 : v < 0 ? 4 : 1;
        if (s == 1) {
            u.noti.put(n.key, v);
            log(u, "NOTIFICATION", n, "notification on " + n.name + (v > 0 ? " set to " + v : " off"));
        }
        return xml(el("SETNOTIFICATION", null, "RESULT", s, "KEY", key, "VALUE", v, "MSG", msg(s)));
    }

    // ---- transfers

    synchronized Reply download(Map<String, String> q) {
        Account u = sessions.get(q.get("session"));
        Item n = u == null ? null : resolve(q.getOrDefault("key", ""), u);
        String p = n == null || n.dir || !n.complete || n.inTrash ? null : priv(n, u);
        int s = u == null ? 1 : p == null ? 3 : !p.contains("D") ? 2 : 0;
        if (s != 0) return new Reply(200, String.valueOf(s), "text/plain", new byte[0]);
        log(u, "DOWNLOAD", n, n.name + " downloaded");
        int off = Math.min(Math.max(0, num(q.getOrDefault("offset", "0"), 0)), n.data.length);
        return new Reply(200, "0", "application/octet-stream", Arrays.copyOfRange(n.data, off, n.data.length));
    }

    /** whole is false when the client stopped before sending all it declared; the file then stays as it was. */
    synchronized Reply upload(Map<String, String> q, byte[] body, boolean whole) {
        Account u = sessions.get(q.get("session"));
        Item n = items.get(q.getOrDefault("key", ""));
        String p = u == null || n == null || n.dir || n.inTrash ? null : priv(n.parent, u);
        if (u == null) return new Reply(403, "1", "text/plain", new byte[0]);
        if (p == null) return new Reply(404, "3", "text/plain", new byte[0]);
        if (!p.contains("U")) return new Reply(403, "2", "text/plain", new byte[0]);
        if (!whole) return new Reply(400, "4", "text/plain", new byte[0]);
        int off = Math.min(Math.max(0, num(q.getOrDefault("offset", "0"), 0)), n.data.length);
        byte[] d = Arrays.copyOf(n.data, off + body.length);
        System.arraycopy(body, 0, d, off, body.length);
        n.data = d;
        n.time = System.currentTimeMillis();
        if (n.complete) {
            n.declared = d.length;
            log(u, "EDIT", n, n.name + " updated");
        } else if (d.length >= n.declared) {
            n.complete = true;
            log(u, "UPLOAD", n, n.name + " uploaded to " + n.parent.name);
        }
        return new Reply(200, "0", "text/xml; charset=UTF-8", bytes(xml(el("UPLOAD", null, "RESULT", 1, "KEY", n.key, "SIZE", d.length))));
    }
}
