package cn.wellevik.petgarden;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

final class ResourceCache {
    private final Context appContext;
    private final Bridge bridge;
    private final File cacheDir;
    private final File filesDir;
    private final JSONObject manifestFiles;
    /**
     * Holds one monitor per content hash, so concurrent requests for the same bytes check and
     * download them one at a time and never write the same .part file together; entries are added
     * here and not removed.
     */
    private final ConcurrentHashMap<String, Object> fetchLocks = new ConcurrentHashMap<>();
    /**
     * Each prefetch records this value when it starts and gives up as soon as the value has
     * changed; foreground requests and the cancel path increment it.
     */
    private final AtomicLong prefetchGeneration = new AtomicLong();
    /**
     * Only prefetch connections are registered, and the Boolean value is ignored. Disconnecting
     * them breaks reads that are blocked on the network, which a generation check alone cannot
     * interrupt.
     */
    private final ConcurrentHashMap<HttpURLConnection, Boolean> activeConnections = new ConcurrentHashMap<>();

    /**
     * Fails with IOException or JSONException when the bundled manifest is absent, is not valid
     * JSON, or lacks a "files" object.
     */
    ResourceCache(Context context, Bridge bridge) throws IOException, JSONException {
        this.bridge = bridge;
        this.appContext = context.getApplicationContext();
        this.filesDir = context.getFilesDir();
        try (InputStream input = context.getAssets().open("public/client-resource-manifest.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            for (int count; (count = input.read(buffer)) != -1;) output.write(buffer, 0, count);
            JSONObject manifest = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            manifestFiles = manifest.getJSONObject("files");
        }
        cacheDir = new File(context.getFilesDir(), "static-resource-cache");
        cacheDir.mkdirs();
    }

    // Serves manifest-listed static resources from a verified local cache,
    // downloading and checking them first when they are missing.
    WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        String path = request.getUrl().getPath();
        if (
            "GET".equals(request.getMethod())
            && "https".equals(request.getUrl().getScheme())
            && "localhost".equals(request.getUrl().getHost())
            && "/__client-resource-control/cancel-prefetch".equals(path)
        ) {
            // The increment stops prefetches at their next check, and disconnecting ends any read
            // already blocked inside them.
            prefetchGeneration.incrementAndGet(); for (HttpURLConnection connection: activeConnections.keySet()) connection.disconnect();
            // The control path answers 204 with no body and takes no other action.
            return new WebResourceResponse("text/plain", null, 204, "No Content", Collections.singletonMap("Cache-Control", "no-store"), null);
        }
        // Returning null for anything else hands the request to the WebView's default handling.
        if (
            !"GET".equals(request.getMethod()) ||
            !"https".equals(request.getUrl().getScheme()) ||
            !"localhost".equals(request.getUrl().getHost()) ||
            path == null ||
            (!path.startsWith("/assets/") && !path.startsWith("/vendor/") && !path.startsWith("/jiaocheng/"))
        ) return null;
        JSONObject manifest = manifestFiles;
        try {
            String current = bridge.getServerBasePath();
            // A served bundle inside the app's files directory brings its own manifest;
            // files it already contains are left to the default handler.
            if (current != null && new File(current).getCanonicalPath().startsWith(filesDir.getCanonicalPath() + File.separator + "www-")) {
                // substring(1) drops the leading slash, so "/assets/app.js" resolves to
                // <bundle>/assets/app.js.
                File baseline = new File(current, path.substring(1));
                if (baseline.isFile()) return null;
                File externalManifest = new File(current, "client-resource-manifest.json");
                if (!externalManifest.isFile()) return null;
                try (InputStream input = new FileInputStream(externalManifest)) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[16384];
                    for (int count; (count = input.read(buffer)) != -1;) output.write(buffer, 0, count);
                    manifest = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8)).getJSONObject("files");
                }
            }
            // Paths the manifest does not list get default handling rather than an error.
            if (!manifest.has(path)) return null;
            JSONObject entry = manifest.getJSONObject(path);
            // Only __wellevik_prefetch=1 marks a prefetch; any other value counts as foreground.
            boolean prefetch = "1".equals(request.getUrl().getQueryParameter("__wellevik_prefetch"));
            // A foreground request starts a new generation, which cancels running prefetches.
            long generation = prefetch ? prefetchGeneration.get() : prefetchGeneration.incrementAndGet();
            if (!prefetch) for (HttpURLConnection connection: activeConnections.keySet()) connection.disconnect();
            String hash = entry.getString("sha256");
            // The hash also becomes the cache file name, so it must be exactly 64 lowercase hex
            // digits. The size must lie between 0 and 25,000,000 bytes.
            if (!hash.matches("[a-f0-9]{64}") || entry.getLong("size") < 0 || entry.getLong("size") > 25000000) {
                throw new IOException("Invalid resource metadata");
            }
            synchronized (fetchLocks.computeIfAbsent(hash, ignored -> new Object())) {
                File cached = new File(cacheDir, hash);
                // A cache hit needs the file to exist at the exact size and with a matching
                // digest, so the whole file is rehashed on every request.
                if (!verifyChecksum(cached, entry)) {
                    if (prefetch && prefetchGeneration.get() != generation) {
                        throw new IOException("Prefetch cancelled");
                    }
                    // Downloads use the entry's "url" if present, otherwise the request path. A
                    // given url must be /client-resources/<hash>.<lowercase extension>, which ties
                    // the remote name to the expected content.
                    String stableName = entry.optString("url", path);
                    if (
                        entry.has("url") &&
                        !stableName.matches("/client-resources/" + hash + "\\.[a-z0-9]+")
                    ) {
                        throw new IOException("Invalid resource URL");
                    }
                    Exception lastFailure = null;
                    // Origins are tried in order. The first success clears lastFailure and breaks,
                    // and a failure moves on to the next origin.
                    for (String origin: new String[] { "resources.example", "app.resources.example" }) {
                        if (prefetch && prefetchGeneration.get() != generation) {
                            throw new IOException("Prefetch cancelled");
                        }
                        HttpURLConnection connection = (HttpURLConnection) new URI("https", origin, stableName, null).toURL().openConnection();
                        // Redirects are not followed, so any 3xx reply fails the non-200 check
                        // below.
                        connection.setInstanceFollowRedirects(false);
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(20000);
                        if (prefetch) activeConnections.put(connection, Boolean.TRUE);
                        File temporary = new File(cacheDir, hash + ".part");
                        try {
                            if (prefetch && prefetchGeneration.get() != generation) {
                                throw new IOException("Prefetch cancelled");
                            }
                            // A non-200 status leaves input null, so no temporary file is created
                            // before the exception.
                            try (InputStream input = connection.getResponseCode() == HttpURLConnection.HTTP_OK ? connection.getInputStream() : null;
                                    FileOutputStream output = input == null ? null : new FileOutputStream(temporary)) {
                                if (input == null) throw new IOException("Resource unavailable");
                                byte[] buffer = new byte[16384];
                                long total = 0;
                                for (int count; (count = input.read(buffer)) != -1;) {
                                    if (prefetch && prefetchGeneration.get() != generation) {
                                        throw new IOException("Prefetch yielded to foreground request");
                                    }
                                    total += count;
                                    // Checking the running total stops an oversized body while it
                                    // streams, before it is fully written.
                                    if (total > entry.getLong("size")) throw new IOException("Resource too large");
                                    output.write(buffer, 0, count);
                                }
                                // Both streams are closed before verification so the written bytes
                                // are complete on disk; the later automatic close repeats this.
                                output.close();
                                input.close();
                                if (!verifyChecksum(temporary, entry)) {
                                    throw new IOException("Resource integrity mismatch");
                                }
                                // A file that failed verification may still sit at the target
                                // name, so it is removed before the rename.
                                if (cached.exists() && !cached.delete()) throw new IOException("Cache replace failed");
                                if (!temporary.renameTo(cached)) throw new IOException("Cache commit failed");
                                lastFailure = null;
                                break;
                            }
                        } catch (Exception failure) {
                            lastFailure = failure;
                        } finally {
                            // This runs on every path: it unregisters and closes the connection
                            // and removes any leftover .part file, which no longer exists after a
                            // successful rename.
                            activeConnections.remove(connection);
                            connection.disconnect();
                            temporary.delete();
                        }
                    }
                    // When both origins fail, the last error is rethrown and turned into a 503
                    // below.
                    if (lastFailure != null) throw lastFailure;
                }
                // The extension is the text after the last dot; "/assets/a.min.js" gives "js". The
                // js and svg types are set explicitly rather than taken from the platform map.
                String extension = path.substring(path.lastIndexOf('.') + 1);
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if ("js".equals(extension)) mime = "application/javascript";
                if ("svg".equals(extension)) mime = "image/svg+xml";
                // The response owns the opened stream. The lock is released once the stream is
                // open, not after it has been read.
                return new WebResourceResponse(mime == null ? "application/octet-stream" : mime, null, 200, "OK", Collections.singletonMap("Cache-Control", "no-store"), new FileInputStream(cached));
            }
        } catch (Exception error) {
            // Any failure here, including cancellation, bad metadata, JSON errors and failed
            // downloads, becomes this plain-text 503.
            return new WebResourceResponse("text/plain", "UTF-8", 503, "Unavailable", Collections.emptyMap(), new ByteArrayInputStream("Resource unavailable. Please reconnect and retry.".getBytes(StandardCharsets.UTF_8)));
        }
    }

    /**
     * Exposed to page JavaScript. It is true only when an active network exists and is unmetered,
     * and any exception yields false.
     */
    @JavascriptInterface
    public boolean canPrefetch() {
        try {
            ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            return manager.getActiveNetwork() != null && !manager.isActiveNetworkMetered();
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * The size check comes first so a wrong-length file is rejected without hashing. Masking with
     * 255 avoids sign extension, so each byte prints as two lowercase hex digits, matching the
     * validated manifest string.
     */
    private static boolean verifyChecksum(File file, JSONObject entry) throws Exception {
        if (!file.isFile() || file.length() != entry.getLong("size")) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[16384];
            for (int count; (count = input.read(buffer)) != -1;) digest.update(buffer, 0, count);
        }
        StringBuilder actual = new StringBuilder();
        for (byte value: digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 255));
        return actual.toString().equals(entry.getString("sha256"));
    }
}
