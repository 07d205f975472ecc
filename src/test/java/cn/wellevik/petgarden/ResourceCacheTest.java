package cn.wellevik.petgarden;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Requests from the page, through the WebView client that MainActivity installs, for files that a
 * served bundle lists; stubs/ResourceServer stands in for the two resource origins.
 */
public class ResourceCacheTest extends AppTest {

	static final byte[] SCRIPT = "console.log('pets')".getBytes(StandardCharsets.UTF_8);

	@Rule
	public TemporaryFolder origins = new TemporaryFolder();
	Process server;
	File bundle;
	JSONObject files = new JSONObject();

	@Before
	public void serveBundleAndOrigins() throws Exception {
		// Once this folder is the server base path, the manifest and any bundled files written
		// into it are read from here.
		bundle = new File(activity.getFilesDir(), "www-1");
		bundle.mkdirs();
		bridge.setServerBasePath(bundle.getPath());
		idle();
		// The stub is run by the java source launcher from a relative path, so the tests must run
		// from the project folder.
		server = new ProcessBuilder("java", "stubs/ResourceServer.java", origins.getRoot().getPath()).redirectErrorStream(true).start();
		// The server prints one line once it listens.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
	}

	@After
	public void stopServer() throws Exception {
		// waitFor ensures the process has exited before the next test starts another server. The
		// first test also calls this in the middle of the test to cut the network.
		server.destroy();
		server.waitFor();
	}

	@Test
	public void downloadsAListedFileKeepsItUnderItsHashAndServesItFromTheCache() throws Exception {
		// Because this entry has a url, the file is fetched from resources.example at
		// /client-resources/<hash>.js, not at its own path. It is kept under its hash.
		String hash = list("/assets/app.js", SCRIPT, true);
		put("resources.example", "/client-resources/" + hash + ".js", SCRIPT);
		WebResourceResponse response = load("GET", "https://localhost/assets/app.js");
		assertEquals(200, response.getStatusCode());
		assertEquals("application/javascript", response.getMimeType());
		assertArrayEquals(SCRIPT, response.getData().readAllBytes());
		assertArrayEquals(SCRIPT, Files.readAllBytes(cached(hash).toPath()));
		stopServer();
		// With the server gone, this body can only come from the copy kept under the hash.
		assertArrayEquals(SCRIPT, load("GET", "https://localhost/assets/app.js").getData().readAllBytes());
	}

	@Test
	public void triesTheSecondOriginThenAnswers503AndKeepsNothing() throws Exception {
		// Only the second origin holds this file, so getting it shows that the cache moves on
		// after a 404 from resources.example.
		put("app.resources.example", "/vendor/lib.js", SCRIPT);
		String kept = list("/vendor/lib.js", SCRIPT, false);
		assertArrayEquals(SCRIPT, load("GET", "https://localhost/vendor/lib.js").getData().readAllBytes());

		// Three failures follow. No origin has missing.js. short.js is listed at 13 bytes but
		// served as 19. other.js is served with the listed 19 bytes but a different SHA-256. Each
		// one must give a 503.
		list("/assets/missing.js", "missing".getBytes(StandardCharsets.UTF_8), false);
		list("/assets/short.js", "a longer body".getBytes(StandardCharsets.UTF_8), false);
		put("resources.example", "/assets/short.js", SCRIPT);
		byte[] other = "console.log('cats')".getBytes(StandardCharsets.UTF_8);
		list("/assets/other.js", other, false);
		put("resources.example", "/assets/other.js", SCRIPT);
		for (String path : new String[] { "/assets/missing.js", "/assets/short.js", "/assets/other.js" }) {
			assertUnavailable(load("GET", "https://localhost" + path));
		}
		// Only the lib.js hash remains, so none of the three failed downloads left a file behind.
		assertEquals(Arrays.asList(kept), Arrays.asList(cached("").list()));
	}

	@Test
	public void refusesBadMetadata() throws Exception {
		put("resources.example", "/assets/app.js", SCRIPT);
		String hash = list("/assets/app.js", SCRIPT, false);
		// The file stays fetchable at every step, so each 503 comes from one bad manifest field
		// alone. The bad fields are, in turn, an upper-case hash, a size of 25000001, and a url
		// set to the file's own path.
		files.getJSONObject("/assets/app.js").put("sha256", hash.toUpperCase());
		listed();
		assertUnavailable(load("GET", "https://localhost/assets/app.js"));
		files.getJSONObject("/assets/app.js").put("sha256", hash).put("size", 25000001);
		listed();
		assertUnavailable(load("GET", "https://localhost/assets/app.js"));
		files.getJSONObject("/assets/app.js").put("size", SCRIPT.length).put("url", "/assets/app.js");
		listed();
		assertUnavailable(load("GET", "https://localhost/assets/app.js"));
	}

	@Test
	public void leavesOtherRequestsToCapacitor() throws Exception {
		put("resources.example", "/other/app.js", SCRIPT);
		put("resources.example", "/assets/app.js", SCRIPT);
		list("/other/app.js", SCRIPT, false);
		list("/assets/app.js", SCRIPT, false);
		list("/assets/own.js", SCRIPT, false);
		Files.createDirectories(new File(bundle, "assets").toPath());
		Files.write(new File(bundle, "assets/own.js").toPath(), "bundled".getBytes(StandardCharsets.UTF_8));
		// A listed and served path under /other/ falls through to Capacitor, and so does a POST.
		// An unlisted path gives 404. A listed path that the bundle holds is served from the
		// bundle, not from an origin.
		assertEquals(404, load("GET", "https://localhost/other/app.js").getStatusCode());
		assertEquals(404, load("POST", "https://localhost/assets/app.js").getStatusCode());
		assertEquals(404, load("GET", "https://localhost/assets/unlisted.js").getStatusCode());
		assertEquals("bundled", new String(load("GET", "https://localhost/assets/own.js").getData().readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	public void prefetchDownloadsLikeAForegroundRequestAndCanBeCancelled() throws Exception {
		put("resources.example", "/jiaocheng/step.js", SCRIPT);
		list("/jiaocheng/step.js", SCRIPT, false);
		// The __wellevik_prefetch query does not stop the manifest match on the bare path, and the
		// body still comes back.
		assertArrayEquals(SCRIPT, load("GET", "https://localhost/jiaocheng/step.js?__wellevik_prefetch=1").getData().readAllBytes());
		WebResourceResponse cancel = load("GET", "https://localhost/__client-resource-control/cancel-prefetch");
		assertEquals(204, cancel.getStatusCode());
		assertEquals("no-store", cancel.getResponseHeaders().get("Cache-Control"));
	}

	@Test
	public void canPrefetchOnlyOnAnActiveUnmeteredNetwork() {
		// The same object that the page sees is called directly. It is true on Wi-Fi and false on
		// mobile data or with no active network.
		ResourceCache cache = (ResourceCache) shadowOf(webView).getJavascriptInterface("WellevikResourceCache");
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
		assertTrue(cache.canPrefetch());
		shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
		assertFalse(cache.canPrefetch());
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(cache.canPrefetch());
	}

	static NetworkInfo network(int type) {
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
	}

	/** Lists content under path in the served bundle's manifest, with or without a url; gives its hash. */
	String list(String path, byte[] content, boolean withUrl) throws Exception {
		StringBuilder hash = new StringBuilder();
		// Masking with 255 maps each signed byte into 0..255, so -1 prints as ff and every byte
		// gives exactly two lower-case digits.
		for (byte value : MessageDigest.getInstance("SHA-256").digest(content)) hash.append(String.format("%02x", value & 255));
		JSONObject entry = new JSONObject().put("sha256", hash).put("size", content.length);
		files.put(path, withUrl ? entry.put("url", "/client-resources/" + hash + ".js") : entry);
		listed();
		return hash.toString();
	}

	void listed() throws Exception {
		// The whole manifest is rewritten from files, so edits made to an entry take effect only
		// after this runs.
		Files.write(new File(bundle, "client-resource-manifest.json").toPath(), new JSONObject().put("files", files).toString().getBytes(StandardCharsets.UTF_8));
	}

	void put(String origin, String path, byte[] content) throws Exception {
		File file = new File(origins.getRoot(), origin + path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
	}

	File cached(String hash) {
		return new File(activity.getFilesDir(), "static-resource-cache/" + hash);
	}

	static void assertUnavailable(WebResourceResponse response) throws Exception {
		assertEquals(503, response.getStatusCode());
		assertEquals("Resource unavailable. Please reconnect and retry.", new String(response.getData().readAllBytes(), StandardCharsets.UTF_8));
	}
}
