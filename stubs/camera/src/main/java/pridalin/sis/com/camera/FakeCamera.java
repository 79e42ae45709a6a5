/*
 * Stand-in for the Wi-Fi camera (a device that is not rebuilt), so the app's network code can run
 * against something on this machine. It speaks the camera's TCP protocol as the app uses it
 * (shared/NOTES.md): JSON commands on Conf.CMD_PORT, file bytes on Conf.DATA_PORT, bound to the
 * host in System property camera.ip (default 127.0.0.1). It serves a real folder as the SD card
 * root (the app's FileUtil.DR_ROOT) and takes its settings from a small JSON file.
 *
 * Usage (from the project folder):
 *   mvn -o -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=pridalin.sis.com.camera.FakeCamera \
 *       -Dexec.args="<sd-root folder> [settings file, default stubs/camera/settings.json]"
 * Tests: new FakeCamera(sdRoot, settingsFile).start(); ... camera.stop();
 */
package pridalin.sis.com.camera;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pridalin.sis.com.pridalin.network.Conf;
import pridalin.sis.com.pridalin.util.FileUtil;

public class FakeCamera {
    /** The SD card root as the camera names it: the app's FileUtil.DR_ROOT without its trailing "/". */
    public static final String ROOT = appRoot();
    public static final int OK = 0, WRONG_TOKEN = -4, ERROR = -1;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** One setting of the settings file. */
    static class Setting {
        String value;
        List<String> options = new ArrayList<>();
        Map<String, String> icons = new LinkedHashMap<>();
    }

    private final File sd;
    private final Map<String, Setting> settings = new LinkedHashMap<>();
    private volatile boolean advancedApp;
    private final Object writeLock = new Object();
    private final BlockingDeque<Socket> dataConnections = new LinkedBlockingDeque<>();
    private final List<String> userCommands = new CopyOnWriteArrayList<>();
    private final List<Integer> requests = new CopyOnWriteArrayList<>();
    private final Random random = new Random();
    private ServerSocket cmdServer, dataServer;
    private ScheduledExecutorService timer;
    private volatile boolean running;
    private volatile Socket client, lastData;
    private volatile Integer token;
    private volatile long recordStart = -1;
    private volatile String clock;
    private volatile AtomicBoolean transfer;
    private volatile int transferDelayMs;
    private String cwd = ROOT;
    private long heartBeatGeneration;
    private Runnable after;

    /**
     * FileUtil needs Android to load, as under Robolectric; run alone on a plain JVM, the camera
     * reads the same constant from the app's source in the project folder.
     */
    private static String appRoot() {
        String root;
        try {
            root = FileUtil.DR_ROOT;
        } catch (Throwable noAndroid) {
            try {
                Matcher m = Pattern.compile("DR_ROOT\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(
                        Path.of("src/main/java/pridalin/sis/com/pridalin/util/FileUtil.java")));
                root = m.find() ? m.group(1) : "/";
            } catch (IOException e) {
                throw new IllegalStateException("run from the project folder", e);
            }
        }
        return root.substring(0, root.length() - 1);
    }

    public FakeCamera(File sdRoot) throws IOException {
        this(sdRoot, new File("stubs/camera/settings.json"));
    }

    /** Reads the settings file and copies its missing icons from icons/ beside it into the SD root. */
    public FakeCamera(File sdRoot, File settingsFile) throws IOException {
        sd = sdRoot;
        if (!sd.isDirectory() && !sd.mkdirs()) throw new IOException("no SD root " + sd);
        JsonObject file;
        try (Reader in = Files.newBufferedReader(settingsFile.toPath())) {
            file = JsonParser.parseReader(in).getAsJsonObject(); // lenient: comments allowed
        }
        advancedApp = file.has("advanced_app") && "yes".equals(file.get("advanced_app").getAsString());
        for (Map.Entry<String, JsonElement> e : file.getAsJsonObject("settings").entrySet()) {
            Setting s = GSON.fromJson(e.getValue(), Setting.class);
            settings.put(e.getKey(), s);
            for (String icon : s.icons.values()) {
                File target = new File(sd, icon), source = new File(settingsFile.getAbsoluteFile().getParentFile(),
                        "icons/" + target.getName());
                if (!target.exists() && source.isFile() && (target.getParentFile().isDirectory() || target.getParentFile().mkdirs()))
                    Files.copy(source.toPath(), target.toPath());
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: FakeCamera <sd-root folder> [settings.json]");
            System.exit(2);
        }
        FakeCamera camera = args.length > 1 ? new FakeCamera(new File(args[0]), new File(args[1])) : new FakeCamera(new File(args[0]));
        camera.start();
        Runtime.getRuntime().addShutdownHook(new Thread(camera::stop));
        Thread.currentThread().join();
    }

    public synchronized FakeCamera start() throws IOException {
        InetAddress host = InetAddress.getByName(System.getProperty("camera.ip", "127.0.0.1"));
        cmdServer = bind(host, Conf.CMD_PORT);
        dataServer = bind(host, Conf.DATA_PORT);
        timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "camera-timer"));
        running = true;
        daemon(this::acceptCommands, "camera-cmd-accept").start();
        daemon(this::acceptData, "camera-data-accept").start();
        log("serving " + sd.getAbsolutePath() + " as " + ROOT + " on " + host.getHostAddress() + ":" + Conf.CMD_PORT + "/" + Conf.DATA_PORT);
        return this;
    }

    /** Closes every socket and thread, so another camera can start on the same ports. */
    public synchronized void stop() {
        running = false;
        AtomicBoolean t = transfer;
        if (t != null) t.set(true);
        close(cmdServer);
        close(dataServer);
        close(client);
        close(lastData);
        for (Socket s; (s = dataConnections.poll()) != null; ) close(s);
        if (timer != null) timer.shutdownNow();
        log("stopped");
    }

    // ---- read-only state for tests ----
    /** Token of the current session, null when none. */
    public Integer token() { return token; }
    /** Setting name -> current value, in file order. */
    public synchronized Map<String, String> settings() {
        Map<String, String> m = new LinkedHashMap<>();
        settings.forEach((k, v) -> m.put(k, v.value));
        return m;
    }
    public boolean isRecording() { return recordStart >= 0; }
    /** The last camera_clock text the app set, null before. */
    public String clock() { return clock; }
    /** Every param of user commands (2053) and preview/menu commands (2055), in order. */
    public List<String> userCommands() { return new ArrayList<>(userCommands); }
    /** msg_id of every request received, in order. */
    public List<Integer> requests() { return new ArrayList<>(requests); }
    public void setAdvancedApp(boolean yes) { advancedApp = yes; }
    /** Pause after each 4 KiB sent on the data port, so a test can cancel a running transfer. */
    public void setTransferDelay(int ms) { transferDelayMs = ms; }
    /** Ends the session now with the session-lost notice, as when the heartbeat time passes. */
    public synchronized void loseSession() { sessionLost(heartBeatGeneration); }
    /** Expects another token from now on, so the app's requests get rval -4 (wrong token). */
    public synchronized void changeToken() { token = token == null ? null : token + 1; }

    // ---- command port ----
    private void acceptCommands() {
        while (running) {
            try {
                Socket s = cmdServer.accept();
                s.setTcpNoDelay(true);
                Socket old = client;
                client = s; // a new connection replaces the old one
                close(old);
                log("client " + s.getRemoteSocketAddress());
                daemon(() -> readRequests(s), "camera-cmd").start();
            } catch (IOException e) {
                if (running) log("accept: " + e);
            }
        }
    }

    private void readRequests(Socket s) {
        try (Reader in = new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)) {
            for (String json; (json = nextJson(in)) != null; ) handle(s, json);
        } catch (IOException e) {
            // closed
        }
        log("client gone " + s.getRemoteSocketAddress());
    }

    /** Next JSON object on the stream, split by brace matching (braces inside strings aside); null at the end. */
    static String nextJson(Reader in) throws IOException {
        StringBuilder b = new StringBuilder();
        int depth = 0;
        boolean inString = false, escaped = false;
        for (int c; (c = in.read()) != -1; ) {
            if (depth == 0 && c != '{') continue;
            b.append((char) c);
            if (inString) {
                if (escaped) escaped = false;
                else if (c == '\\') escaped = true;
                else if (c == '"') inString = false;
            } else if (c == '"') inString = true;
            else if (c == '{') depth++;
            else if (c == '}' && --depth == 0) return b.toString();
        }
        return null;
    }

    private synchronized void handle(Socket s, String json) {
        log("-> " + json);
        JsonObject rq;
        try {
            rq = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            log("bad request: " + e.getMessage());
            return;
        }
        int id = (int) num(rq, "msg_id", -1);
        requests.add(id);
        JsonObject r = new JsonObject();
        r.addProperty("rval", OK);
        r.addProperty("msg_id", id);
        after = null;
        int rval;
        if (id != 257 && (token == null || num(rq, "token", 0) != token)) {
            rval = WRONG_TOKEN;
        } else {
            try {
                rval = command(id, rq, text(rq, "param"), r);
            } catch (Exception e) {
                log("error: " + e);
                rval = ERROR;
            }
        }
        r.addProperty("rval", rval);
        send(s, r);
        if (rval == OK && after != null) after.run();
    }

    private int command(int id, JsonObject rq, String param, JsonObject r) throws Exception {
        switch (id) {
            case 257: { // start session
                int t;
                do t = 1 + random.nextInt(Integer.MAX_VALUE - 1); while (token != null && t == token);
                token = t;
                cwd = ROOT;
                heartBeat(0);
                r.addProperty("param", t);
                return OK;
            }
            case 258: // stop session
                token = null;
                heartBeat(0);
                return OK;
            case 259: // reset view finder
            case 261: // client info (type TCP, param = phone address)
                return OK;
            case 513:
                if (isRecording()) return ERROR;
                recordStart = System.nanoTime();
                after = () -> notice("starting_video_record", null);
                return OK;
            case 514:
                if (!isRecording()) return ERROR;
                recordStart = -1;
                after = () -> notice("video_record_complete", null);
                return OK;
            case 515: { // recorded seconds
                long start = recordStart;
                if (start < 0) return ERROR;
                r.addProperty("param", (int) TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - start));
                return OK;
            }
            case 11: // device info
                r.addProperty("advanced_app", advancedApp ? "yes" : "no");
                return OK;
            case 2: // set setting: only the clock
                if (!"camera_clock".equals(text(rq, "type")) || param == null) return ERROR;
                LocalDateTime.parse(param, TIME); // refuses a malformed time
                clock = param;
                return OK;
            case 2049: { // all settings
                JsonArray list = new JsonArray();
                for (Map.Entry<String, Setting> e : settings.entrySet()) list.add(entry(e.getKey(), e.getValue().value));
                r.add("param", list);
                return OK;
            }
            case 2050: { // options of a setting
                Setting st = param == null ? null : settings.get(param);
                if (st == null) return ERROR;
                boolean icons = !st.icons.isEmpty();
                JsonArray items = new JsonArray();
                for (String o : st.options)
                    items.add(icons ? o + ":" + ROOT + "/" + st.icons.getOrDefault(o, ".icons/icon-no.png") : o);
                r.addProperty("param", param);
                r.addProperty("options", GSON.toJson(items));
                r.addProperty("have_icon", icons ? "yes" : "no");
                return OK;
            }
            case 2051: { // setting type: "Name:Value"
                Setting st = param == null ? null : settings.get(param);
                if (st == null) return ERROR;
                r.addProperty("param", param + ":" + st.value);
                return OK;
            }
            case 2052: { // set setting "name:value"
                int colon = param == null ? -1 : param.indexOf(':');
                Setting st = colon < 0 ? null : settings.get(param.substring(0, colon));
                String value = colon < 0 ? "" : param.substring(colon + 1);
                if (st == null || value.isEmpty() || (!st.options.isEmpty() && !st.options.contains(value))) return ERROR;
                st.value = value;
                return OK;
            }
            case 2053: // user command
                userCommands.add(String.valueOf(param));
                if (param != null && param.startsWith("Heart_Beat:")) {
                    heartBeat(Long.parseLong(param.substring(11).trim()));
                    return OK;
                }
                return param != null && param.matches("Adjust:(Up|Down|Left|Right)|Adjust_Continuous:(Up|Down|Left|Right|Stop)|(Enter|Exit)_Adjust:ok") ? OK : ERROR;
            case 2055: // folder list / menu mode
                userCommands.add(String.valueOf(param));
                return param != null && param.matches("(FolderList|Menu)_(Enter|Exit)") ? OK : ERROR;
            case 1283: { // cd
                String p = cameraPath(param);
                if (p == null || !file(p).isDirectory()) return ERROR;
                cwd = p;
                r.addProperty("pwd", p);
                return OK;
            }
            case 1282: { // ls "<path> -D -S"
                String[] words = param == null ? new String[0] : param.trim().split(" ");
                int n = words.length;
                while (n > 0 && words[n - 1].startsWith("-")) n--;
                String p = cameraPath(String.join(" ", Arrays.copyOf(words, n)));
                File[] files = p == null ? null : file(p).listFiles();
                if (files == null) return ERROR;
                Arrays.sort(files, Comparator.comparing(File::getName));
                JsonArray listing = new JsonArray();
                for (File f : files) {
                    if (f.getName().startsWith(".")) continue; // hidden, like the icons folder
                    long size = f.length();
                    if (f.isDirectory()) {
                        size = 0;
                        for (File c : f.listFiles()) size += c.isFile() ? c.length() : 0;
                    }
                    listing.add(entry(f.getName() + (f.isDirectory() ? "/" : ""), size + " bytes|"
                            + TIME.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(f.lastModified()), ZoneId.systemDefault()))));
                }
                r.add("listing", listing);
                return OK;
            }
            case 1281: { // delete a file
                String p = cameraPath(param);
                return p != null && file(p).isFile() && file(p).delete() ? OK : ERROR;
            }
            case 2056: { // delete a folder and all in it
                String p = cameraPath(param);
                if (p == null || p.equals(ROOT) || !file(p).isDirectory()) return ERROR;
                try (var walk = Files.walk(file(p).toPath())) {
                    for (var f : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
                }
                return OK;
            }
            case 1025: // get thumb (type IDR): the clip itself
            case 1285: { // get file
                String p = cameraPath(param);
                File f = p == null ? null : file(p);
                if (f == null || !f.isFile()) return ERROR;
                long length = f.length(), offset = id == 1285 ? Math.min(Math.max(0, num(rq, "offset", 0)), length) : 0;
                long fetch = num(rq, "fetch_size", 0), size = fetch > 0 ? Math.min(fetch, length - offset) : length - offset;
                Socket data = takeDataConnection();
                if (data == null) return ERROR;
                r.addProperty("size", size);
                if (id == 1285) r.addProperty("rem_size", length - offset - size);
                after = () -> startTransfer(data, f, offset, size, id == 1285 ? p : null);
                return OK;
            }
            case 1287: { // cancel transfer
                AtomicBoolean t = transfer;
                if (t != null) t.set(true);
                return OK;
            }
            default:
                return ERROR;
        }
    }

    /** Normalised absolute camera path for p (absolute, or relative to the current folder); null outside ROOT. */
    private String cameraPath(String p) {
        if (p == null) return null;
        Deque<String> parts = new ArrayDeque<>();
        for (String s : ((p.startsWith("/") ? "" : cwd + "/") + p).split("/")) {
            if (s.isEmpty() || s.equals(".")) continue;
            if (!s.equals("..")) parts.add(s);
            else if (parts.pollLast() == null) return null;
        }
        String abs = "/" + String.join("/", parts);
        return abs.equals(ROOT) || abs.startsWith(ROOT + "/") ? abs : null;
    }

    private File file(String cameraPath) {
        return new File(sd, cameraPath.substring(ROOT.length()));
    }

    /** Session lost ({"msg_id":1793}) after ms without another heartbeat; 0: never. */
    private void heartBeat(long ms) {
        long generation = ++heartBeatGeneration;
        if (ms > 0) timer.schedule(() -> sessionLost(generation), ms, TimeUnit.MILLISECONDS);
    }

    private synchronized void sessionLost(long generation) {
        if (generation != heartBeatGeneration || token == null) return;
        log("no heartbeat: session lost");
        token = null;
        JsonObject n = new JsonObject();
        n.addProperty("msg_id", 0x0701);
        send(client, n);
    }

    private void notice(String type, String param) {
        JsonObject n = new JsonObject();
        n.addProperty("msg_id", 7);
        n.addProperty("type", type);
        if (param != null) n.addProperty("param", param);
        send(client, n);
    }

    private void send(Socket s, JsonObject message) {
        String json = GSON.toJson(message);
        synchronized (writeLock) {
            try {
                if (s == null) throw new IOException("no client");
                OutputStream out = s.getOutputStream();
                out.write(json.getBytes(StandardCharsets.UTF_8));
                out.flush();
                log("<- " + json);
            } catch (IOException e) {
                log("<- (not sent: " + e.getMessage() + ") " + json);
            }
        }
    }

    // ---- data port ----
    private void acceptData() {
        while (running) {
            try {
                dataConnections.add(dataServer.accept());
            } catch (IOException e) {
                if (running) log("data accept: " + e);
            }
        }
    }

    /**
     * The newest open data connection (the app connects before it asks), waiting up to 3 s for it;
     * older ones are closed. Each connection carries one transfer.
     */
    private Socket takeDataConnection() throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        for (long wait; (wait = end - System.currentTimeMillis()) > 0; ) {
            Socket s = dataConnections.pollLast(wait, TimeUnit.MILLISECONDS);
            if (s == null) break;
            for (Socket old; (old = dataConnections.pollFirst()) != null; ) close(old);
            if (isOpen(s)) {
                close(lastData);
                lastData = s;
                return s;
            }
            close(s);
        }
        return null;
    }

    /** The app never writes on the data connection, so a read that ends means it has closed it. */
    private static boolean isOpen(Socket s) {
        try {
            s.setSoTimeout(1);
            return s.getInputStream().read() != -1;
        } catch (SocketTimeoutException e) {
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try { s.setSoTimeout(0); } catch (IOException ignored) { }
        }
    }

    /** Sends size bytes from offset on the data connection; then get_file_complete when completePath is set. */
    private void startTransfer(Socket data, File f, long offset, long size, String completePath) {
        AtomicBoolean cancelled = new AtomicBoolean(), previous = transfer;
        if (previous != null) previous.set(true);
        transfer = cancelled;
        daemon(() -> {
            long left = size;
            try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
                in.seek(offset);
                OutputStream out = data.getOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; left > 0 && !cancelled.get() && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0; left -= n) {
                    out.write(buffer, 0, n);
                    if (transferDelayMs > 0) Thread.sleep(transferDelayMs);
                }
                out.flush();
            } catch (IOException | InterruptedException e) {
                log("data: " + e);
            }
            log("data: " + (size - left) + "/" + size + " bytes of " + f.getName() + (cancelled.get() ? " (cancelled)" : ""));
            if (left == 0 && !cancelled.get() && completePath != null) notice("get_file_complete", completePath);
        }, "camera-data").start();
    }

    // ---- helpers ----
    private static JsonObject entry(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static long num(JsonObject o, String key, long fallback) {
        try {
            return o.get(key).getAsLong();
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static ServerSocket bind(InetAddress host, int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(host, port));
        return s;
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static void close(AutoCloseable c) {
        try {
            if (c != null) c.close();
        } catch (Exception ignored) {
        }
    }

    private static void log(String line) {
        System.out.println("[camera] " + (line.length() > 300 ? line.substring(0, 300) + "..." : line));
    }
}
