package cn.wellevik.petgarden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MainActivityTest extends AppTest {

	@Test
	public void startsThePageWithThePluginAndTheCache() throws Exception {
		assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
		assertTrue(bridge.getPlugin("VoiceRecognition").getInstance() instanceof VoiceRecognitionPlugin);
		assertTrue(shadowOf(webView).getJavascriptInterface("WellevikResourceCache") instanceof ResourceCache);
		// The cache answers its own control path; the rest falls through to Capacitor.
		assertEquals(204, load("GET", "https://localhost/__client-resource-control/cancel-prefetch").getStatusCode());
		// A 200 whose body contains <head> shows that the request reached Capacitor's own handler.
		WebResourceResponse page = load("GET", "https://localhost/");
		assertEquals(200, page.getStatusCode());
		assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<head>"));
	}
}
