// Stand-in for the Mivilor app server (the real one cannot be had): the start class, the wire
// format, the HTTP and TCP transports, the clip file and thumbnail downloads, the SMS pushes and the
// console.
//
//   java -cp target/classes stubserver.MivilorServer <clipsFolder> [httpPort=8480] [tcpPort=8481] [smsPort=16100]
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public final class MivilorServer {
    /** One parsed client request */
    static final class Request {
        String session;
        final List<Cmd> cmds = new ArrayList<>();
    }

    /** One CMD block of a request; keys may repeat */
    static final class Cmd {
        final String name;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        byte[] content; // UPLOAD_CLIP's CONTENT bytes

        Cmd(String name) { this.name = name; }

        String get(String key) { return get(key, null); }

        String get(String key, String fallback) { return params.containsKey(key) ? params.get(key).get(0) : fallback; }

        List<String> all(String key) { return params.getOrDefault(key, Collections.<String>emptyList()); }
    }

    /** Reply commands in the server's format: "KEY: value", length-prefixed TEXT */
    static final class Msg {
        final StringBuilder b = new StringBuilder();

        Msg cmd(String name, String ctx) {
            b.append("CMD: ").append(name).append('\n');
            return ctx == null ? this : f("CONTEXT", ctx);
        }

        Msg f(String key, Object value) {
            b.append(key).append(": ").append(String.valueOf(value).replaceAll("[\t\r\n]", " ")).append('\n');
            return this;
        }

        Msg text(String key, String value) {
            value = value.replaceAll("^[\t\r\n]+", ""); // the client skips line breaks before the text
            b.append(key).append(": ").append(value.length()).append('\n').append(value).append('\n');
            return this;
        }

        Msg end() { b.append("END_CMD\n"); return this; }
    }

    /** A client's socket */
    static final class Conn {
        final Socket socket;
        Commands.Session session;

        Conn(Socket socket) { this.socket = socket; }

        synchronized boolean send(byte[] frame) {
            try {
                socket.getOutputStream().write(frame);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    static Commands commands;
    static Store store;
    static int smsPort; // the phones' SMS port on this machine (the JAD's SmsPort)

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubserver.MivilorServer <clipsFolder> [httpPort=8480] [tcpPort=8481] [smsPort=16100]");
            System.exit(2);
        }
        File dir = new File(args[0]).getAbsoluteFile();
        dir.mkdirs();
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8480, tcpPort = args.length > 2 ? Integer.parseInt(args[2]) : 8481;
        smsPort = args.length > 3 ? Integer.parseInt(args[3]) : 16100;
        // loaded now, so that a rebuild of target/classes while the server runs cannot take them away
        Class<?>[] preload = { Request.class, Cmd.class, Msg.class, Conn.class, Commands.Session.class, Store.Account.class, Store.Item.class };
        store = new Store(dir);
        commands = new Commands(store, "http://127.0.0.1:" + httpPort + "/clips/");
        store.scan();
        store.save();
        InetAddress local = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        http.createContext("/AppServer/WebApi", MivilorServer::webApi);
        http.createContext("/clips/", MivilorServer::clipFile);
        http.createContext("/logs", MivilorServer::usageLog);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        ServerSocket tcp = new ServerSocket(tcpPort, 50, local);
        new Thread(() -> accept(tcp), "tcp-accept").start();
        log("Mivilor stand-in server: " + store.clips.size() + " clips in " + dir + ", " + store.accounts.size() + " accounts");
        log("HTTP http://127.0.0.1:" + httpPort + "/AppServer/WebApi and /clips/, TCP 127.0.0.1:" + tcpPort + ", SMS pushes to 127.0.0.1:" + smsPort + "; type help");
        console();
    }

    static synchronized void log(String line) {
        System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + line);
    }

    // ---- wire format

    static List<String> commandNames(CharSequence body) {
        List<String> names = new ArrayList<>();
        for (String line : body.toString().split("\n")) if (line.startsWith("CMD: ")) names.add(line.substring(5));
        return names;
    }

    /**
     * "<length>\n<body>": the body's UTF-8 length, then the body; each command is logged. The
     * client's parser stops one character short of the end, hence the blank line at the end.
     */
    static byte[] frame(String session, CharSequence cmds, String label) {
        for (String name : commandNames(cmds)) log(label + name);
        byte[] body = ("MIVILOR_VERSION: 1\nSESSION_ID: " + session + "\n" + cmds + "END_MIVILOR\n\n").getBytes(StandardCharsets.UTF_8);
        byte[] head = (body.length + "\n").getBytes(StandardCharsets.US_ASCII), frame = Arrays.copyOf(head, head.length + body.length);
        System.arraycopy(body, 0, frame, head.length, body.length);
        return frame;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') b.write(c);
        return c == -1 && b.size() == 0 ? null : new String(b.toByteArray(), StandardCharsets.UTF_8).replace("\r", "");
    }

    private static byte[] readBytes(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        new DataInputStream(in).readFully(b);
        return b;
    }

    /** n characters of UTF-8 (the client counts a length-prefixed value in characters) */
    private static String readChars(InputStream in, int n) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0, c; i < n && (c = in.read()) >= 0; i++) {
            b.write(c);
            for (int more = c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0; more > 0; more--) b.write(in.read());
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The request text up to END_MIVILOR (or the end of the stream): "KEY:value" lines; CONTENT:n
     * is followed by n raw bytes, DESCRIPTION/TEXT/CONTENT_STR:n by n characters.
     */
    static Request parse(InputStream in) throws IOException {
        Request r = new Request();
        Cmd cmd = null;
        boolean any = false;
        for (String line; (line = readLine(in)) != null; ) {
            if (line.trim().isEmpty()) continue;
            any = true;
            int colon = line.indexOf(':');
            String key = (colon < 0 ? line : line.substring(0, colon)).trim(), value = colon < 0 ? "" : line.substring(colon + 1).trim();
            if (key.equals("END_MIVILOR")) break;
            if (key.equals("SESSION_ID")) r.session = value;
            else if (key.equals("CMD")) r.cmds.add(cmd = new Cmd(value));
            else if (key.equals("END_CMD") || key.equals("MIVILOR_VERSION")) cmd = null;
            else if (cmd == null) log("ignored line outside a CMD: " + line);
            else if (key.equals("CONTENT")) cmd.content = readBytes(in, Store.parseInt(value, 0));
            else {
                if (key.matches("DESCRIPTION|TEXT|CONTENT_STR")) value = readChars(in, Store.parseInt(value, 0));
                cmd.params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }
        return any ? r : null;
    }

    /** An HTTP POST body: one request, maybe inside a multipart/form-data part, maybe after "<length>\n" */
    static Request parseBody(byte[] b) throws IOException {
        String s = new String(b, StandardCharsets.ISO_8859_1); // one char a byte, to find offsets
        int start = 0, end = b.length;
        if (s.startsWith("--") && s.indexOf("\r\n") > 0) {
            int from = s.indexOf("\r\n\r\n") + 4, to = s.lastIndexOf("\r\n" + s.substring(0, s.indexOf("\r\n")));
            if (from >= 4 && to >= from) { start = from; end = to; }
        }
        for (int i = start; i < end && Character.isDigit(b[i]); i++) start = i + 2; // the length and the "\n" after it
        return parse(new ByteArrayInputStream(b, start, Math.max(0, end - start)));
    }

    /**
     * The next request on a socket: "<length>\n<body>" (when the body holds CONTENT bytes past the
     * length, the rest is read on from the socket), or a request without a length prefix.
     */
    static Request readFrame(InputStream in) throws IOException {
        int c;
        do c = in.read(); while (c == '\n' || c == '\r' || c == ' ');
        if (c < 0) return null;
        if (c < '0' || c > '9') return parse(new SequenceInputStream(new ByteArrayInputStream(new byte[] { (byte) c }), in));
        int len = c - '0';
        while ((c = in.read()) >= '0' && c <= '9') len = len * 10 + c - '0';
        return c < 0 ? null : parse(new SequenceInputStream(new ByteArrayInputStream(readBytes(in, len)), in));
    }

    // ---- transports

    private static void webApi(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            Request r = ex.getRequestMethod().equals("POST") ? parseBody(body.toByteArray()) : null;
            if (r == null) {
                log("http " + ex.getRequestMethod() + " without a request -> 400");
                ex.sendResponseHeaders(400, -1);
                return;
            }
            String cookie = null;
            for (String h : ex.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList())) {
                for (String part : h.split(";")) if (part.trim().startsWith("JSESSIONID=")) cookie = part.trim().substring(11);
            }
            byte[] reply = commands.handle(r, cookie, null, "http");
            ex.getResponseHeaders().set("Content-Type", "application/x-mivilor-text; charset=UTF-8");
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    /**
     * GET (or POST, or HEAD) /clips/<id>.<ext> or /clips/<path in the clips folder>, with any query;
     * /clips/<id>.png is the clip's picture (thumbnail or still) at the size of the query's
     * format=<png|jpg|gif>_<width>_<height>: the PNG beside it with its name, else a blank PNG
     */
    private static void clipFile(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring("/clips/".length()), query = ex.getRequestURI().getRawQuery();
            Store.Clip clip = store.clipByPath(path);
            File png = clip == null || !path.endsWith(".png") ? null : new File(clip.file.getPath().replaceFirst("\\.\\w+$", ".png"));
            byte[] image = png == null ? null : sizedPng(png, String.valueOf(query));
            String served = clip == null ? null : png == null ? clip.rel : png.isFile() ? png.getName() : "a blank PNG";
            long length = image != null ? image.length : clip == null ? 0 : clip.file.length();
            boolean body = !ex.getRequestMethod().equals("HEAD");
            log("http " + ex.getRequestMethod() + " /clips/" + path + (query != null ? "?" + query : "")
                    + (clip == null ? " -> 404" : " -> " + served + ", " + length + " bytes"));
            if (clip == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", image != null ? "image/png" : clip.rel.endsWith(".mp4") ? "video/mp4" : "video/3gpp");
            ex.sendResponseHeaders(200, body ? length : -1);
            if (body && image != null) ex.getResponseBody().write(image);
            else if (body) Files.copy(clip.file.toPath(), ex.getResponseBody());
        } finally {
            ex.close();
        }
    }

    /**
     * The picture drawn at the size in the first png|jpg|gif_<width>_<height> of the text, else 70x60,
     * as a PNG; a blank one where there is no picture
     */
    private static byte[] sizedPng(File picture, String text) throws IOException {
        java.util.regex.Matcher size = java.util.regex.Pattern.compile("(?:png|jpg|gif)_(\\d+)_(\\d+)").matcher(text + " png_70_60");
        size.find();
        BufferedImage image = new BufferedImage(Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2)), BufferedImage.TYPE_INT_RGB);
        if (picture.isFile()) image.getGraphics().drawImage(ImageIO.read(picture), 0, 0, image.getWidth(), image.getHeight(), null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** POST /logs?user=<id>&start=<time>: a usage log, kept as <clipsFolder>/logs/<user>-<start>.txt */
    private static void usageLog(HttpExchange ex) throws IOException {
        try {
            String query = String.valueOf(ex.getRequestURI().getQuery());
            File file = new File(store.dir, "logs/" + query.replaceAll("[^0-9A-Za-z_-]+", "-") + ".txt");
            file.getParentFile().mkdirs();
            Files.copy(ex.getRequestBody(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            log("http usage log " + query + ": " + file.length() + " bytes");
            ex.sendResponseHeaders(200, -1);
        } finally {
            ex.close();
        }
    }

    private static void accept(ServerSocket server) {
        while (true) {
            try {
                Socket s = server.accept();
                new Thread(() -> serve(new Conn(s)), "tcp-" + s.getPort()).start();
            } catch (IOException e) {
                log("tcp accept: " + e);
            }
        }
    }

    /** An SMS push, on its own thread: the line "sync" to the SMS port, as echo sync > /dev/tcp/127.0.0.1/16100 sends it */
    static void sms(String phone) {
        new Thread(() -> {
            try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), smsPort)) {
                s.getOutputStream().write("sync\n".getBytes(StandardCharsets.US_ASCII));
                log("SMS push to " + phone + " on port " + smsPort);
            } catch (IOException e) {
                log("SMS push to " + phone + " on port " + smsPort + " failed: " + e);
            }
        }, "sms-" + phone).start();
    }

    private static void serve(Conn conn) {
        log("tcp connection from port " + conn.socket.getPort());
        try (Socket s = conn.socket) {
            s.setTcpNoDelay(true);
            InputStream in = new BufferedInputStream(s.getInputStream());
            for (Request r; (r = readFrame(in)) != null; ) if (!conn.send(commands.handle(r, null, conn, "tcp"))) break;
        } catch (IOException | RuntimeException e) {
            log("tcp connection: " + e);
        }
        commands.closed(conn);
        log("tcp connection from port " + conn.socket.getPort() + " closed");
    }

    // ---- console

    private static void console() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+", 3);
            if (w[0].equals("dialog") && w.length == 3) System.out.println(commands.dialog(w[1], w[2]));
            else if (w[0].equals("users")) System.out.print(commands.users());
            else if (w[0].equals("poll")) {
                if (w.length > 1) commands.pollInterval = Math.max(1, Store.parseInt(w[1], commands.pollInterval));
                System.out.println("POLL_INTERVAL " + commands.pollInterval + " s");
            } else if (w[0].equals("quit")) System.exit(0);
            else if (!w[0].isEmpty()) {
                System.out.println("dialog <phone> <title>|<text>|<button1>=<action1>|<button2>=<action2>\n"
                        + "         action: NONE or LAUNCH_URL|http://...; \\n in the text is a line break\n"
                        + "users    the accounts\npoll [s] show or set the POLL_INTERVAL sent to clients\nquit");
            }
        }
    }
}
