// STAND-IN, not the panel: a plain replacement for the LED panel's Wi-Fi HTTP API, so the app's
// Wi-Fi jobs run on this machine. It keeps what it is sent (frame, card files, message lists) and
// answers commands with the reply lines the app parses. Tests start it in-process and may feed
// answer(...) back over Robolectric's Bluetooth shadows as notifications.
//
// Run by itself:  java stubs/PanelStub.java [address] [token] [ssid:rssi:open|secure ...]
// (address defaults to 127.0.0.2, port 80; a token is made up and printed when none is given.)

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PanelStub {

    public final String address;
    public final String token;
    private HttpServer server;

    // What the panel holds.
    public final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    public final List<String> networks = new ArrayList<>();   // "ssid:rssi:open|secure"
    public final Map<String, byte[]> card = new LinkedHashMap<>();
    public final Map<String, Long> cardTimes = new LinkedHashMap<>();
    public List<String> msgs = new ArrayList<>();
    public List<String> hiddenMsgs = new ArrayList<>();
    public boolean hiddenSupport = true;
    public byte[] frame;
    public int brightness = 40;
    public boolean bold;
    public boolean on = true;
    public boolean mirrored;
    public int rotation;
    public String rgb = "255,165,0";
    public String wifi = "ap TheDisplay";
    public String startup = "none";
    public long time;

    public PanelStub(String address, String token) {
        this.address = address;
        this.token = token;
    }

    public static void main(String[] args) throws IOException {
        String token = args.length > 1 ? args[1] : newToken();
        PanelStub p = new PanelStub(args.length > 0 ? args[0] : "127.0.0.2", token);
        for (int i = 2; i < args.length; i++) p.networks.add(args[i]);
        p.start();
        System.out.println("panel stand-in on http://" + p.address + " token " + token);
    }

    public static String newToken() {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    public PanelStub start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(address, 80), 16);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public boolean isRunning() {
        return server != null;
    }

    /** Puts a file on the card. */
    public synchronized void store(String name, byte[] bytes, long mtime) {
        card.put(name, bytes);
        cardTimes.put(name, mtime);
    }

    private int width() { return rotation % 180 == 0 ? 64 : 32; }
    private int height() { return rotation % 180 == 0 ? 32 : 64; }

    /** The reply line(s) to one command, from the panel's own state. */
    public synchronized String answer(String line) {
        commands.add(line);
        String[] w = line.trim().split("\\s+");
        String cmd = w[0];
        String arg = w.length > 1 ? w[1] : "";
        switch (cmd) {
            case "info":
                return "ip " + address + " token " + token + " " + width() + "x" + height() + " bri " + brightness + "%";
            case "wifi":
                if (arg.equals("scan")) {
                    StringBuilder s = new StringBuilder("SCAN start\n");
                    for (String ap : scanLines()) s.append(ap).append('\n');
                    return s.append("SCAN end").toString();
                }
                if (arg.equals("home") || arg.equals("ap")) wifi = arg + " " + line.replaceAll("^[^\"]*\"([^\"]*)\".*$", "$1");
                if (arg.equals("off")) wifi = "off";
                return "wifi " + wifi;
            case "bright":
                brightness = Integer.parseInt(arg);
                return "bri " + brightness + "%";
            case "bold":
                if (!arg.isEmpty()) bold = arg.equals("on");
                return "bold " + (bold ? "on" : "off");
            case "rotate":
                rotation = Integer.parseInt(arg);
                return "rotation " + rotation + " degrees";
            case "mirror":
                mirrored = arg.equals("on");
                return "mirror " + (mirrored ? "on" : "off");
            case "on":
            case "off":
                on = cmd.equals("on");
                return "ok";
            case "stat":
                return (on ? "on " : "off ") + width() + "x" + height() + " bri " + brightness + "%"
                    + (rotation != 0 ? " | rot " + rotation : "") + (mirrored ? " | mirrored" : "");
            case "rgb":
                rgb = w[1] + "," + w[2] + "," + w[3];
                return "rgb " + rgb;
            case "boot":
                if (arg.equals("save")) startup = "saved";
                if (arg.equals("clear")) startup = "none";
                return "startup image " + startup;
            case "time":
                if (!arg.isEmpty()) { time = Long.parseLong(arg); return "ok"; }
                return time == 0 ? "time not set" : "time " + time;
            case "clear":
                frame = new byte[width() * height() * 2];
                return "ok";
            case "sd":
                return sd(w);
            default:
                return "ok";
        }
    }

    private String sd(String[] w) {
        String sub = w.length > 1 ? w[1] : "";
        if (sub.equals("delete") && w.length > 2) { card.remove(w[2]); cardTimes.remove(w[2]); }
        if (sub.equals("clear") || sub.equals("format")) { card.clear(); cardTimes.clear(); }
        if (sub.equals("list")) {
            StringBuilder s = new StringBuilder();
            int i = 1;
            for (String name : card.keySet()) {
                if (name.startsWith("_")) continue;
                s.append("SD ").append(i++).append(' ').append(card.get(name).length).append(' ')
                    .append(cardTimes.get(name)).append(' ').append(name).append('\n');
            }
            return s.toString().trim();
        }
        if (!sub.isEmpty()) return "ok";
        return "sd: " + card.size() + " files";
    }

    private List<String> scanLines() {
        List<String> out = new ArrayList<>();
        for (String n : networks) {
            String[] p = n.split(":");
            out.add("AP " + p[1] + " " + p[2] + " " + p[0]);
        }
        return out;
    }

    private synchronized byte[] route(String method, String path, Map<String, String> q, byte[] body) {
        boolean hidden = "1".equals(q.get("h"));
        switch (path) {
            case "/status":
                return ("{\"on\":" + (on ? 1 : 0) + ",\"hidden\":" + (hiddenSupport ? 1 : 0) + "}").getBytes();
            case "/cmd":
                return answer(new String(body, StandardCharsets.UTF_8).trim()).getBytes();
            case "/frame":
                frame = body;
                return "ok".getBytes();
            case "/fb":
                return frame;
            case "/sdput": {
                String name = q.getOrDefault("name", "img");
                if (!name.endsWith(".bmp")) name += ".bmp";
                store(name, body, System.currentTimeMillis() / 1000);
                return name.getBytes();
            }
            case "/sdimg":
                return card.get(q.get("name"));
            case "/sd": {
                StringBuilder s = new StringBuilder();
                for (String name : card.keySet()) {
                    if (name.startsWith("_") != hidden) continue;
                    s.append(name).append('|').append(card.get(name).length).append('|')
                        .append(cardTimes.get(name)).append('\n');
                }
                return s.toString().getBytes();
            }
            case "/msgs":
                if (method.equals("POST")) {
                    List<String> list = new ArrayList<>();
                    for (String l : new String(body, StandardCharsets.UTF_8).split("\n")) if (!l.isBlank()) list.add(l);
                    if (hidden) hiddenMsgs = list; else msgs = list;
                    return "ok".getBytes();
                }
                return String.join("\n", hidden ? hiddenMsgs : msgs).getBytes();
            case "/scan":
                return String.join("\n", scanLines()).getBytes();
            default:
                return null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!token.equals(ex.getRequestHeaders().getFirst("X-Display-Token"))) {
                ex.sendResponseHeaders(401, -1);
                return;
            }
            Map<String, String> q = new LinkedHashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String kv : raw.split("&")) {
                    String[] p = kv.split("=", 2);
                    q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
                }
            }
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                in.transferTo(b);
                body = b.toByteArray();
            }
            byte[] out = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), q, body);
            if (out == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(out); }
        }
    }
}
