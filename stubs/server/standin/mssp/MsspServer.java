// Stand-in for the MSSP server (test code): the real one cannot be had here. A small working replacement on
// 127.0.0.1 (JDK HttpServer, state in memory) that the app talks to as shared/protocol.md describes; this file
// is its HTTP side, its start (main) and the handle tests use (start / port / url / stop / call).
package standin.mssp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The MSSP stand-in.
 *
 * <p>App messages: POST to the URL in the activation codes it issues ({@code http://127.0.0.1:PORT/}).
 * Admin calls (JSON): POST /admin/activation, GET /admin/sms, GET /admin/transaction?transid=..,
 * POST /admin/signature, POST /admin/push, GET /admin/account?msisdn=..|uuid=...
 *
 * <p>SAM key: the stand-in holds the private half of the EC secp384r1 SAM key "EC-SAM01" that the app's
 * SamKeyProvider ships.
 */
public final class MsspServer {

    private final HttpServer http;
    private final ExecutorService pool;
    private final MsspCore core;
    private final String url;

    private MsspServer(HttpServer http, ExecutorService pool, MsspCore core, String url) {
        this.http = http;
        this.pool = pool;
        this.core = core;
        this.url = url;
    }

    /** {@code java standin.mssp.MsspServer [PORT]}; PORT 0 = any free port. */
    public static void main(String[] args) {
        MsspServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        // The HttpServer's dispatcher thread keeps the program running until it is stopped.
    }

    /** Starts on 127.0.0.1 (port 0 = any free port). */
    public static MsspServer start(int port) {
        try {
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            HttpServer http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
            PrintStream out = System.out;
            MsspCore core = new MsspCore(url, MsspCrypto.SAM_KEYREF, MsspCrypto.SAM_PRIVATE_KEY, out);
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "mssp-stand-in");
                t.setDaemon(true);
                return t;
            });
            MsspServer server = new MsspServer(http, pool, core, url);
            http.createContext("/", server::handle);
            http.setExecutor(pool);
            http.start();
            out.println("MSSP stand-in listening on " + url);
            out.flush();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException("cannot start the MSSP stand-in on port " + port, e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The MSSP URL, as put into activation codes: {@code http://127.0.0.1:PORT/}. */
    public String url() {
        return url;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /**
     * An admin call without HTTP, e.g. {@code call("POST", "/admin/activation", "{\"msisdn\":\"+97699000001\"}")};
     * returns the answer's JSON text, and throws IllegalStateException("HTTP status: message") where the HTTP
     * call would answer an error status.
     */
    public String call(String method, String pathAndQuery, String jsonBody) {
        int q = pathAndQuery.indexOf('?');
        String path = q < 0 ? pathAndQuery : pathAndQuery.substring(0, q);
        try {
            return Json.write(core.admin(method, path, query(q < 0 ? null : pathAndQuery.substring(q + 1)), jsonBody));
        } catch (MsspCore.AdminFault f) {
            throw new IllegalStateException(f.status + ": " + f.getMessage());
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String body = read(ex.getRequestBody());
            if (path.startsWith("/admin")) {
                try {
                    Object answer = core.admin(method, path, query(ex.getRequestURI().getRawQuery()), body);
                    send(ex, 200, Json.write(answer));
                } catch (MsspCore.AdminFault f) {
                    send(ex, f.status, Json.write(Json.obj("error", f.getMessage())));
                }
            } else if ("POST".equals(method)) {
                send(ex, 200, core.message(body));
            } else {
                send(ex, 200, Json.write(Json.obj("service", "MSSP stand-in", "url", url)));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, Json.write(Json.obj("error", String.valueOf(e))));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (bytes.length == 0) {
            ex.sendResponseHeaders(status, -1); // no body (getdata with nothing waiting)
            return;
        }
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buf.write(chunk, 0, n);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return m;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            m.put(k, v);
        }
        return m;
    }
}
