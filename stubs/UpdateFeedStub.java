// STAND-IN, not the real release server: a small working replacement for the update feed that
// UpdateChecker reads. Given a folder holding a release file and release.properties (versionCode,
// versionName, notes, file), it serves /release.json describing that release, with the SHA-256
// computed from the file as it is now, and /<file> itself.
//
// Run by itself:  java stubs/UpdateFeedStub.java <folder> [port]   (127.0.0.1, port 8090 by default,
// the address the app's manifest gives as UPDATE_FEED)

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

public class UpdateFeedStub {

    private final Path folder;
    private final int port;
    private HttpServer server;

    public UpdateFeedStub(Path folder, int port) {
        this.folder = folder;
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        UpdateFeedStub s = new UpdateFeedStub(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8090);
        s.start();
        System.out.println("update feed stand-in on http://127.0.0.1:" + s.port + "/release.json");
    }

    public UpdateFeedStub start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 8);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private Properties release() throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(folder.resolve("release.properties"))) { p.load(r); }
        return p;
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private String describe() throws IOException, NoSuchAlgorithmException {
        Properties p = release();
        String file = p.getProperty("file");
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(folder.resolve(file)))) {
            hex.append(String.format("%02x", b));
        }
        return "{\"versionCode\":" + Long.parseLong(p.getProperty("versionCode").trim())
            + ",\"versionName\":" + json(p.getProperty("versionName", ""))
            + ",\"notes\":" + json(p.getProperty("notes", ""))
            + ",\"url\":" + json("http://127.0.0.1:" + port + "/" + file)
            + ",\"sha256\":" + json(hex.toString()) + "}";
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            byte[] out;
            try {
                if (path.equals("/release.json")) out = describe().getBytes();
                else if (path.substring(1).equals(release().getProperty("file"))) out = Files.readAllBytes(folder.resolve(path.substring(1)));
                else out = null;
            } catch (IOException | NoSuchAlgorithmException | RuntimeException e) {
                out = null;
            }
            if (out == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(out); }
        }
    }
}
