// Stand-in for the MJX gateway, origin web server and server-side compiler, on loopback only:
// - gateway: POST /gateway (HTTP) and the same over HTTPS; fetches MJX-Url from the origin and converts the
//   body by type (mojax listing -> Assembler + gzip, XML -> Wbxml + gzip, image -> frame-count byte 1 + data);
// - origin: files under docRoot (NAME.headers beside a file adds "Header: value" lines, "Status: N" sets the
//   status), POST /Metadata/RuntimeErrorOccurred/..., POST /log (remote debug log), /echo.
// Each request prints one line to System.out and to log().
package stubs;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.*;

/**
 * The constructor first regenerates the keystore with keytool, then binds the HTTP and HTTPS
 * servers to the loopback address. Both route every path through handle on one cached pool of
 * daemon threads, so a gateway request can wait on an origin fetch to the same server; any
 * exception becomes a 500 reply. The gateway forwards request headers with their four-character
 * prefix stripped, except option names, and converts 200 bodies through convert. It maps failures
 * to 500, 405, 504 or 502 and then drops the origin's headers. trustInThisJvm has to run before
 * this JVM's first TLS use.
 */
public final class StandIn {
    /** Password of the generated keystore (store and key). */
    public static final String PASSWORD = "standin";
    private static final List<String> MOJAX =
            Arrays.asList("application/x-mojax", "application/x-mojax-script", "application/x-mojax-assembly");
    // Gateway request headers that are options for the gateway itself, not for the origin.
    private static final List<String> OPTIONS = Arrays.asList("url", "method", "content-override", "username",
            "password", "filter", "scalew", "scaleh", "debug-metadata", "content-length", "cookie", "from", "referer");
    // The origin's reason phrase ("-" when the gateway answers by itself).
    private static final String REASON_PHRASE = "MJX-Origin-Reason-Phrase";
    // Origin response headers the gateway does not pass on.
    private static final List<String> HOP = Arrays.asList("content-length", "transfer-encoding", "connection",
            "keep-alive", "date");

    private final File docRoot;
    private final File keystore;
    private final SSLContext ssl;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in");
        t.setDaemon(true);
        return t;
    });
    private final HttpServer http;
    private final HttpsServer https;
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());

    public static StandIn start(File docRoot, int port, int securePort) throws Exception {
        return start(docRoot, port, securePort, null);
    }

    /** As above, writing the keystore to the given file (null: a temporary file). */
    public static StandIn start(File docRoot, int port, int securePort, File keystore) throws Exception {
        return new StandIn(docRoot, port, securePort, keystore);
    }

    private StandIn(File docRoot, int port, int securePort, File ks) throws Exception {
        this.docRoot = docRoot.getCanonicalFile();
        if (ks == null) {
            ks = File.createTempFile("standin", ".jks");
            ks.deleteOnExit();
        }
        this.keystore = ks.getAbsoluteFile();
        this.ssl = makeKeystore(keystore);
        InetAddress lo = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(lo, port), 0);
        https = HttpsServer.create(new InetSocketAddress(lo, securePort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[] {http, https}) {
            s.createContext("/", ex -> {
                try {
                    handle(ex);
                } catch (Throwable t) {
                    say("ERROR " + ex.getRequestURI() + ": " + t);
                    try {
                        reply(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
                    } catch (Throwable ignored) {
                        // response already started
                    }
                } finally {
                    ex.close();
                }
            });
            s.setExecutor(pool); // several threads: the gateway calls the origin on the same server
            s.start();
        }
    }

    public String gatewayUrl() { return originUrl() + "/gateway"; }

    public String secureGatewayUrl() { return "https://127.0.0.1:" + https.getAddress().getPort() + "/gateway"; }

    public String originUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public List<String> log() { return log; }

    public File keystore() { return keystore; }

    public String keystorePassword() { return PASSWORD; }

    /** Lets this JVM's default TLS trust the stand-in; call before the first TLS use. */
    public void trustInThisJvm() {
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        pool.shutdownNow();
    }

    /** Args: docRoot port securePort [keystoreFile]; defaults stubs/www 8080 8443. Runs until killed. */
    public static void main(String[] args) throws Exception {
        StandIn s = start(new File(args.length > 0 ? args[0] : "stubs/www"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8080,
                args.length > 2 ? Integer.parseInt(args[2]) : 8443,
                args.length > 3 ? new File(args[3]) : null);
        System.out.println("origin:         " + s.originUrl() + "/ (" + s.docRoot + ")");
        System.out.println("gateway:        " + s.gatewayUrl());
        System.out.println("secure gateway: " + s.secureGatewayUrl());
        System.out.println("keystore:       " + s.keystore() + " (password " + PASSWORD + ")");
        Thread.currentThread().join();
    }

    private void say(String line) {
        log.add(line);
        System.out.println(line);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/gateway")) gateway(ex);
        else if (path.startsWith("/Metadata/RuntimeErrorOccurred/")) {
            String message = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            say("RUNTIME-ERROR " + path.substring("/Metadata/RuntimeErrorOccurred".length())
                    + " errorOffset=" + ex.getRequestHeaders().getFirst("errorOffset") + " message=" + message);
            reply(ex, 200, "text/xml", "<errorLoggedSuccessfully/>".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/log")) {
            say("LOG " + new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            reply(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/echo")) echo(ex);
        else origin(ex);
    }

    private void echo(HttpExchange ex) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("method: ").append(ex.getRequestMethod()).append('\n');
        sb.append("query: ").append(ex.getRequestURI().getRawQuery()).append('\n');
        for (Map.Entry<String, List<String>> h : new TreeMap<>(ex.getRequestHeaders()).entrySet())
            for (String v : h.getValue()) sb.append(h.getKey().toLowerCase()).append(": ").append(v).append('\n');
        sb.append("body: ").append(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).append('\n');
        say("ORIGIN " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> 200");
        reply(ex, 200, "text/plain", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void origin(HttpExchange ex) throws IOException {
        readAll(ex.getRequestBody());
        File f = new File(docRoot, ex.getRequestURI().getPath()).getCanonicalFile();
        int status = 404;
        byte[] body = ("Not found: " + ex.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
        String type = "text/plain";
        if (f.getPath().startsWith(docRoot.getPath()) && f.isFile()) {
            status = 200;
            body = Files.readAllBytes(f.toPath());
            type = typeOf(f.getName());
            File extra = new File(f.getPath() + ".headers");
            if (extra.isFile()) {
                for (String line : Files.readAllLines(extra.toPath(), StandardCharsets.UTF_8)) {
                    int colon = line.indexOf(':');
                    if (colon <= 0) continue;
                    String k = line.substring(0, colon).trim(), v = line.substring(colon + 1).trim();
                    if (k.equalsIgnoreCase("Status")) status = Integer.parseInt(v.split(" ")[0]);
                    else if (k.equalsIgnoreCase("Content-Type")) type = v;
                    else ex.getResponseHeaders().add(k, v);
                }
            }
        }
        say("ORIGIN " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        reply(ex, status, type, body);
    }

    private static String typeOf(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "mjx": case "mj": return "application/x-mojax";
            case "mjs": return "application/x-mojax-script";
            case "mja": return "application/x-mojax-assembly";
            case "xml": return "text/xml";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "jpg": case "jpeg": return "image/jpeg";
            case "txt": return "text/plain";
            case "html": case "htm": return "text/html";
            default: return "application/octet-stream";
        }
    }

    private void gateway(HttpExchange ex) throws IOException {
        Headers in = ex.getRequestHeaders();
        String url = in.getFirst("MJX-Url");
        String method = value(in.getFirst("MJX-Method"), "GET").toUpperCase();
        String override = in.getFirst("MJX-Content-Override");
        byte[] request = readAll(ex.getRequestBody());
        StringBuilder line = new StringBuilder(ex instanceof HttpsExchange ? "GATEWAYS " : "GATEWAY ")
                .append(method).append(' ').append(url).append(" override=").append(override);
        for (String opt : new String[] {"MJX-Filter", "MJX-SCALEW", "MJX-SCALEH"})
            if (in.getFirst(opt) != null) line.append(' ').append(opt.substring(4).toLowerCase()).append('=').append(in.getFirst(opt));
        if (!ex.getRequestURI().getPath().equals("/gateway")) line.append(" path=").append(ex.getRequestURI().getPath());

        int status;
        byte[] body;
        String type = null;
        boolean own = true; // an answer of the gateway itself, not the origin's
        Headers out = ex.getResponseHeaders();
        // HttpServer sends its own standard reason phrase: the origin's goes in this header.
        out.add(REASON_PHRASE, "-");
        try {
            if (url == null) throw new IllegalStateException("MJX-Url missing");
            URL u = new URL(url);
            if (!u.getProtocol().startsWith("http")
                    || !(u.getHost().equals("127.0.0.1") || u.getHost().equalsIgnoreCase("localhost")))
                throw new IllegalStateException("refused: only loopback http(s) URLs are fetched");
            HttpURLConnection c = (HttpURLConnection) u.openConnection(Proxy.NO_PROXY);
            if (c instanceof HttpsURLConnection) ((HttpsURLConnection) c).setSSLSocketFactory(ssl.getSocketFactory());
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(10000);
            c.setReadTimeout(60000);
            c.setRequestMethod(method);
            for (Map.Entry<String, List<String>> h : in.entrySet()) {
                String k = h.getKey().toLowerCase();
                if (k.startsWith("mjx-") && !OPTIONS.contains(k.substring(4)))
                    c.setRequestProperty(h.getKey().substring(4), h.getValue().get(0));
            }
            forward(c, "Cookie", in.getFirst("MJX-Cookie"));
            forward(c, "From", in.getFirst("MJX-From"));
            forward(c, "Referer", in.getFirst("MJX-Referer"));
            forward(c, "User-Agent", in.getFirst("User-Agent"));
            String user = in.getFirst("MJX-Username"), pass = in.getFirst("MJX-Password");
            if (user != null && pass != null) c.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8)));
            if (request.length > 0 && !method.equals("GET") && !method.equals("HEAD")) {
                c.setDoOutput(true);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(request);
                }
            }
            status = c.getResponseCode();
            out.set(REASON_PHRASE, String.valueOf(c.getResponseMessage())); // HttpServer sends its own standard phrase
            InputStream is = status >= 400 ? c.getErrorStream() : c.getInputStream();
            body = is == null ? new byte[0] : readAll(is);
            type = c.getContentType();
            String effective = override != null ? override.substring(override.lastIndexOf(',') + 1) : type;
            if (status == 200 && body.length > 0) body = convert(body, effective);
            own = false;
            for (int i = 0; c.getHeaderField(i) != null; i++) { // in wire order (getHeaderFields reverses repeats)
                String k = c.getHeaderFieldKey(i);
                if (k != null && !HOP.contains(k.toLowerCase())) out.add(k, c.getHeaderField(i));
            }
        } catch (IllegalArgumentException e) { // assembler / XML errors
            status = 500;
            body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
            say("CONVERT-ERROR " + url + ": " + e.getMessage());
        } catch (ProtocolException e) {
            status = 405;
            body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        } catch (SocketTimeoutException e) {
            status = 504;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        } catch (IOException | IllegalStateException e) {
            status = 502;
            body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        if (own) {
            out.clear();
            out.add(REASON_PHRASE, "-");
            type = "text/plain";
        }
        out.set("Data-Length", Integer.toString(body.length));
        say(line.append(" -> ").append(status).toString());
        reply(ex, status, type, body);
    }

    /** The gateway's conversion of a 200 body by its (effective) content type. */
    static byte[] convert(byte[] body, String contentType) {
        String t = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase();
        boolean gzipped = body.length > 1 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b;
        if (MOJAX.contains(t))
            return gzipped ? body : Assembler.gzip(Assembler.assemble(new String(body, StandardCharsets.UTF_8)));
        if (t.equals("text/xml") || t.equals("application/xml"))
            return gzipped ? body : Assembler.gzip(Wbxml.encode(body));
        if (t.startsWith("image/")) {
            byte[] framed = new byte[body.length + 1];
            framed[0] = 1; // frame count
            System.arraycopy(body, 0, framed, 1, body.length);
            return framed;
        }
        return body;
    }

    private static void forward(HttpURLConnection c, String header, String v) {
        if (v != null && !v.trim().isEmpty() && !v.equalsIgnoreCase("undefined") && !v.equals("null"))
            c.setRequestProperty(header, v.trim());
    }

    private static String value(String v, String dflt) {
        return v == null || v.trim().isEmpty() ? dflt : v.trim();
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        boolean none = body.length == 0 || ex.getRequestMethod().equals("HEAD") || status == 204 || status == 304;
        ex.sendResponseHeaders(status, none ? -1 : body.length);
        if (!none) ex.getResponseBody().write(body);
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /** Generates a self-signed RSA key for 127.0.0.1/localhost with the JDK's keytool; returns its TLS context. */
    private static SSLContext makeKeystore(File file) throws Exception {
        if (file.exists() && !file.delete()) throw new IOException("cannot replace " + file);
        File keytool = new File(System.getProperty("java.home"), "bin/keytool");
        Process p = new ProcessBuilder(keytool.getPath(), "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1, O=MJX stand-in",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "JKS", "-keystore", file.getPath(),
                "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
        String output = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + output);
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }
}
