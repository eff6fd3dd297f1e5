package com.drabelix.reader.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the app's server and the outside sites it calls; not part of the app. One small
 * com.sun.net.httpserver program on 127.0.0.1 that the app reaches as its HTTP proxy (useAsProxy),
 * so the app's URLs stay as written and every request arrives with its absolute URI. It answers:
 * <ul>
 * <li>https://api.reader.example/app.php: the app's own server, POST of JSON dispatched on "action"
 * (AppActions), over https only; /chapter?bookid=B&amp;chapterid=C gives a chapter's plain text (the catalog's url);
 * /download/&lt;apk&gt; the APK that clientupdate offers (a few bytes in a zip);</li>
 * <li>any *.png / *.jpg: a small generated cover image (book covers, avatars, the covers found by
 * the cover-search sites);</li>
 * <li>any *.ttf (res.fontstore.example/download/font/&lt;name&gt;.ttf): a copy of one font of this
 * machine (/usr/share/fonts), served under every name;</li>
 * <li>the cover-search sites, Baidu Tieba, and the foreign book sources (Sites).</li>
 * </ul>
 * The app's server is reached over https: the proxy takes its CONNECT on a port of its own and joins
 * the tunnel to an https server holding a certificate for api.reader.example, made at the first
 * start by the JDK's keytool and trusted by this JVM's https connections (useAsProxy).
 * Every answer is computed from the request and the data (data.json beside it, read by Library);
 * what users write is kept in memory until the server stops.
 */
public final class LocalServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static SSLContext tls;

    private final HttpServer server;
    private final HttpsServer secure;
    private final ServerSocket tunnel;
    private final Library lib = Library.load();
    private final AppActions actions = new AppActions(lib);
    private final Sites sites = new Sites(lib);

    private LocalServer(HttpServer server, HttpsServer secure, ServerSocket tunnel) {
        this.server = server;
        this.secure = secure;
        this.tunnel = tunnel;
    }

    /** Binds 127.0.0.1 on free ports (loopback only) and starts answering. */
    public static LocalServer start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        LocalServer local = new LocalServer(http, https, new ServerSocket(0, 50, loopback));
        http.createContext("/", local::handle);
        https.createContext("/", local::handle);
        http.start();
        https.start();
        daemon(local::acceptTunnels);
        return local;
    }

    /** The certificate of api.reader.example (and the key to it), made once by the JDK's keytool. */
    private static synchronized SSLContext tls() throws IOException {
        if (tls != null) return tls;
        Path store = Files.createTempDirectory("local-server").resolve("tls.p12");
        try {
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "localserver",
                    "-alias", "api", "-keyalg", "EC", "-validity", "30", "-dname", "CN=api.reader.example",
                    "-ext", "SAN=dns:api.reader.example").redirectErrorStream(true).start();
            keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) {
                keys.load(in, "localserver".toCharArray());
            }
            KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyFactory.init(keys, "localserver".toCharArray());
            TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustFactory.init(keys);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(keyFactory.getKeyManagers(), trustFactory.getTrustManagers(), null);
            return tls = context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** Each CONNECT: its head is read and answered, then the tunnel is joined to the https server. */
    private void acceptTunnels() {
        while (true) {
            Socket client;
            try {
                client = tunnel.accept();
            } catch (IOException closed) {
                return;
            }
            daemon(() -> {
                try (Socket c = client; Socket upstream = new Socket(InetAddress.getLoopbackAddress(), secure.getAddress().getPort())) {
                    InputStream in = c.getInputStream();
                    for (int b, last = 0; (b = in.read()) != -1 && !(b == '\n' && last == '\n'); ) {
                        if (b != '\r') last = b;
                    }
                    c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    daemon(() -> {
                        try {
                            in.transferTo(upstream.getOutputStream());
                            upstream.shutdownOutput();
                        } catch (IOException ignored) {
                        }
                    });
                    upstream.getInputStream().transferTo(c.getOutputStream());
                } catch (IOException ignored) {
                }
            });
        }
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work, "local-server");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        secure.stop(0);
        try {
            tunnel.close();
        } catch (IOException ignored) {
        }
    }

    /** Makes this server the JVM's HTTP(S) proxy, so the app's URLs reach it unchanged, and trusts its certificate. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost()
                    : String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
            Map<String, String> query = form(uri.getRawQuery());
            boolean api = "api.reader.example".equals(host);
            if (path.endsWith(".ttf")) {
                Optional<Path> font = font();
                if (font.isPresent()) send(ex, 200, "font/ttf", Files.readAllBytes(font.get()));
                else send(ex, 404, "text/plain", "no font on this machine".getBytes(StandardCharsets.UTF_8));
            } else if (lib.uploads.containsKey(path)) {
                send(ex, 200, "image/png", lib.uploads.get(path));
            } else if (path.matches("(?i).*\\.(png|jpe?g|gif|webp)")) {
                send(ex, 200, "image/png", png(path.contains("avatar") ? 48 : 90, path.contains("avatar") ? 48 : 120, path.hashCode()));
            } else if (api && path.equals("/download/" + lib.version.apk)) {
                send(ex, 200, "application/vnd.android.package-archive", apk());
            } else if (api && path.equals("/app.php") && ex instanceof HttpsExchange) {
                String answer;
                synchronized (lib) {
                    answer = GSON.toJson(appPhp(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                }
                send(ex, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
            } else if (api && path.equals("/chapter")) {
                Library.Book b = lib.book(query.getOrDefault("bookid", ""));
                Library.Chapter c = b == null ? null : AppActions.chapterOf(b, query.get("chapterid"));
                if (c == null) send(ex, 404, "text/plain", "no such chapter".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "text/plain; charset=utf-8", c.text.getBytes(StandardCharsets.UTF_8));
            } else {
                Sites.Reply reply;
                synchronized (lib) {
                    reply = sites.answer(host, path, query);
                }
                if (reply == null) send(ex, 404, "text/plain", ("not found: " + uri).getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, reply.type, reply.body.getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The JSON body answered by AppActions; bad JSON gets an error answer. */
    private Map<String, Object> appPhp(String body) {
        try {
            JsonElement req = JsonParser.parseString(body);
            if (req.isJsonObject()) return actions.answer(req.getAsJsonObject());
        } catch (RuntimeException ignored) {
        }
        return AppActions.error("bad request: JSON object expected");
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** DejaVuSans when the machine has it, else the first TrueType font under /usr/share/fonts. */
    private static Optional<Path> font() throws IOException {
        Path dir = Paths.get("/usr/share/fonts");
        if (!Files.isDirectory(dir)) return Optional.empty();
        try (Stream<Path> files = Files.walk(dir)) {
            List<Path> fonts = files.filter(p -> p.toString().toLowerCase().endsWith(".ttf")).sorted().collect(Collectors.toList());
            return fonts.stream().filter(p -> p.endsWith("DejaVuSans.ttf")).findFirst().or(() -> fonts.stream().findFirst());
        }
    }

    /** The APK download: a zip holding a note of the version it stands for. */
    private byte[] apk() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("assets/version.txt"));
            zip.write(("stand-in package of version " + lib.version.vid + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** A plain cover: one colour chosen by the seed, a darker band at the bottom. */
    static byte[] png(int width, int height, int seed) throws IOException {
        int[] palette = {0x3366CC, 0xCC6633, 0x339966, 0x993399, 0xCC3344, 0x227788};
        int rgb = palette[Math.floorMod(seed, palette.length)];
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            int c = y < height * 3 / 4 ? rgb : (rgb >> 1) & 0x7F7F7F;
            for (int x = 0; x < width; x++) {
                raw.write(c >> 16);
                raw.write(c >> 8 & 0xFF);
                raw.write(c & 0xFF);
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            raw.writeTo(z);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", new byte[] {0, 0, (byte) (width >> 8), (byte) width, 0, 0, (byte) (height >> 8), (byte) height, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] head = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(head);
        crc.update(data);
        out.write(new byte[] {(byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length});
        out.write(head);
        out.write(data);
        long c = crc.getValue();
        out.write(new byte[] {(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }
}
