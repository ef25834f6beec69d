package transport;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import miteno.message.MitenoMessage;

import org.json.JSONException;

/**
 * Posts messages to the MSSP and returns the answers. The URL is read at each send from "msspurl"
 * in the "alaudacore" preferences, so a bridge made before activation picks up the URL saved later.
 */
public class ContextBridge {

    /**
     * How long a caller waits for the answer before TimeoutException.
     */
    private static final long TIMEOUT_SECONDS = 30;

    private final Context context;

    public ContextBridge(Context context) {
        this.context = context;
    }

    public String sendMessage(MitenoMessage message) throws IOException, InterruptedException, TimeoutException {
        return post(message);
    }

    public String send(MitenoMessage message) throws IOException, InterruptedException, TimeoutException {
        return post(message);
    }

    public String sendPollMessage(MitenoMessage message) throws IOException, InterruptedException, TimeoutException {
        return post(message);
    }

    /**
     * Runs the exchange on a background thread and waits for it at most TIMEOUT_SECONDS. An I/O
     * failure on that thread is rethrown here as IOException.
     */
    private String post(MitenoMessage message) throws IOException, InterruptedException, TimeoutException {
        // Read on every send. With no URL saved this is null, and new URL(null) then throws
        // MalformedURLException, which reaches the caller as IOException.
        final String url = context.getSharedPreferences("alaudacore", Context.MODE_PRIVATE).getString("msspurl", null);
        final String body;
        try {
            // A JSON error becomes IOException, so callers handle only one failure type.
            body = message.toJson();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // url and body are fixed on the caller's thread before the worker starts.
        FutureTask<String> exchange = new FutureTask<>(() -> exchange(url, body));
        // Every message gets its own new thread.
        new Thread(exchange, "ContextBridge").start();
        try {
            // InterruptedException reaches the caller unchanged.
            return exchange.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // The worker declares only IOException. Any unchecked failure is wrapped in
            // IOException.
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw new IOException(e.getCause());
        }
    }

    /**
     * POSTs the JSON and returns the answer's body, "" when it has none. A status other than 200
     * or 204 is an IOException.
     */
    private static String exchange(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // Closing the stream before getResponseCode finishes sending the body.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // 204 returns "" without reading any body.
            if (status == HttpURLConnection.HTTP_NO_CONTENT) {
                return "";
            }
            if (status != HttpURLConnection.HTTP_OK) {
                // Any other status, including other 2xx codes, is an IOException that carries the
                // code.
                throw new IOException("MSSP answered HTTP " + status);
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                // Reads in 4096-byte chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    answer.write(buffer, 0, n);
                }
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return new String(answer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Runs on every path, including an error status or a failed write.
            connection.disconnect();
        }
    }
}
