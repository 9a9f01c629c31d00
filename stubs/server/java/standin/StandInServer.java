/*
 * Stand-in for the game's update host and the SDK's account/payment host, which can't be had
 * here: one JDK HTTPS server on 127.0.0.1:443 (plus plain HTTP on port 80 for the launcher's
 * network ping). Runs reach it through -Djdk.net.hosts.file, which maps every host name the code
 * uses to 127.0.0.1, and trust its self-signed certificate (made by keytool in the build) through
 * -Djavax.net.ssl.trustStore.
 *
 * It serves the update data folder (stubs/server/update) as static files, with the catalogs that
 * must match those files computed on each request (full.txt, filelist.txt, SoVersion.xml), the
 * stand-in game library under /so/ and /testso/, and the account API under /mem/ (AccountService).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    /** The game library file inside the CPU folder, as the launcher asks for it. */
    private static final String SO_NAME = "libcocos2dcpp.so";

    private final File dataDir;
    private final File gameLibrary;
    private final File keyStore;
    private final Map<String, byte[]> overrides = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final AccountService accounts = new AccountService();
    private HttpsServer https;
    private HttpServer http;

    /** Version of the game library that SoVersion.xml announces. */
    public volatile int soVersion = 1;

    public StandInServer(File dataDir, File gameLibrary, File keyStore) {
        this.dataDir = dataDir;
        this.gameLibrary = gameLibrary;
        this.keyStore = keyStore;
    }

    /** The server that the build's settings describe (system properties standin.*). */
    public static StandInServer fromSystemProperties() {
        return new StandInServer(new File(System.getProperty("standin.data")),
                new File(System.getProperty("native.dir"), SO_NAME),
                new File(System.getProperty("standin.keystore")));
    }

    public AccountService accounts() {
        return accounts;
    }

    public void start() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", exchange -> send(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8), "text/plain"));
        http.start();
    }

    public void stop() {
        if (https != null) {
            https.stop(0);
            http.stop(0);
            https = null;
            http = null;
        }
    }

    /** Serves these bytes at the path instead of the folder's file or computed catalog. */
    public void put(String path, byte[] content) {
        overrides.put(path, content);
    }

    public void put(String path, String content) {
        put(path, content.getBytes(StandardCharsets.UTF_8));
    }

    /** Drops the overrides, the request log and the accounts. */
    public void reset() {
        overrides.clear();
        requests.clear();
        accounts.reset();
        soVersion = 1;
    }

    /** The paths asked for so far, oldest first. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        try {
            if (path.startsWith("/mem/")) {
                send(exchange, 200, accounts.handle(path, readForm(exchange)), "application/json; charset=utf-8");
                return;
            }
            if (path.startsWith("/pay/wechat/")) {
                send(exchange, 200, accounts.wechatPage(path.substring("/pay/wechat/".length())), "text/html; charset=utf-8");
                return;
            }
            byte[] body = content(path);
            if (body == null) {
                send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
            } else {
                send(exchange, 200, body, "application/octet-stream");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    /** The bytes served at the path, or null. */
    byte[] content(String path) throws Exception {
        if (overrides.containsKey(path)) {
            return overrides.get(path);
        }
        if (path.equals("/")) {
            return "<html><body><h1>用户协议</h1><p>使用本游戏即表示同意本协议。</p></body></html>".getBytes(StandardCharsets.UTF_8);
        }
        if (path.endsWith("/armeabi-v7a/" + SO_NAME) && (path.startsWith("/so/") || path.startsWith("/testso/"))) {
            return Files.readAllBytes(gameLibrary.toPath());
        }
        if (path.endsWith("/SoVersion.xml")) {
            return soVersionXml(path.startsWith("/testso/")).getBytes(StandardCharsets.UTF_8);
        }
        File file = new File(dataDir, path);
        if (file.isFile()) {
            return Files.readAllBytes(file.toPath());
        }
        // <dir>/md5/full.txt lists <dir>/full; <dir>/filelist.txt lists <dir>
        if (path.endsWith("/md5/full.txt")) {
            return catalog(new File(dataDir, path.substring(0, path.length() - "md5/full.txt".length()) + "full"));
        }
        if (path.endsWith("/filelist.txt")) {
            return catalog(new File(dataDir, path.substring(0, path.length() - "filelist.txt".length())));
        }
        return null;
    }

    /** "path,size,md5,status" lines (CRLF) for every file under the folder; null for no folder. */
    private byte[] catalog(File dir) throws Exception {
        if (!dir.isDirectory()) {
            return null;
        }
        List<String> lines = new ArrayList<>();
        addCatalogLines(dir, "", lines);
        Collections.sort(lines);
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append(line).append("\r\n");
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private void addCatalogLines(File dir, String prefix, List<String> lines) throws Exception {
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.isDirectory()) {
                addCatalogLines(f, prefix + "/" + f.getName(), lines);
            } else {
                byte[] bytes = Files.readAllBytes(f.toPath());
                lines.add(prefix + "/" + f.getName() + "," + bytes.length + "," + md5(bytes) + ",1");
            }
        }
    }

    /** The game library's (or the test library's) version file, with its size and MD5. */
    private String soVersionXml(boolean test) throws Exception {
        byte[] lib = Files.readAllBytes(gameLibrary.toPath());
        String info = "<armeabi-v7a size=\"" + lib.length + "\" md5=\"" + md5(lib) + "\"/>";
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root>\n"
                + "<soVerCode>" + soVersion + "</soVerCode>\n"
                + "<soVerName>1.0." + soVersion + (test ? "-test" : "") + "</soVerName>\n"
                + (test ? "<soUrl>https://download.example/testso/</soUrl>\n"
                        : "<soUrl>https://download.example/so/</soUrl>\n<testUrl>https://update.example/testso/SoVersion.xml</testUrl>\n")
                + "<info>" + info + "</info>\n</root>\n";
    }

    static String md5(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String readForm(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
