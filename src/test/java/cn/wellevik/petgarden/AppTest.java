/*
 * Provides the shared start-up for the activity tests, which run under Robolectric. Before each
 * test it starts MainActivity, keeps its bridge and WebView in fields, and drains the main looper.
 * Subclasses read what the bridge sent to the page through scripts(). They feed page requests
 * through load(), which calls the installed WebViewClient directly, so the cache-then-Capacitor
 * chain runs as it does for the page.
 */
package cn.wellevik.petgarden;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity under Robolectric, as the launcher would, with the two pieces of a WebView
 * host that Robolectric lacks: a WebView package and a ServiceWorkerController.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppTest.NoServiceWorkers.class, AppTest.RecordingWebView.class })
public abstract class AppTest {

	@Implements(ServiceWorkerController.class)
	public static class NoServiceWorkers {
		@Implementation
		protected static ServiceWorkerController getInstance() {
			// The settings are null and the client setter does nothing, so whatever the bridge
			// sets up for service workers at start-up has no effect here.
			return new ServiceWorkerController() {
				@Override
				public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
					return null;
				}

				@Override
				public void setServiceWorkerClient(ServiceWorkerClient client) {
				}
			};
		}
	}

	/** Keeps every script that the bridge sends to the page, not only the last one. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * The list grows for the whole test unless a subclass clears it between reads.
		 */
		final List<String> scripts = new ArrayList<>();

		@Override
		@Implementation
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			scripts.add(script);
			super.evaluateJavascript(script, callback);
		}
	}

	ActivityController<MainActivity> controller;
	MainActivity activity;
	Bridge bridge;
	WebView webView;

	@Before
	public void startApp() {
		// The package is set before setup() so that it is in place when the activity builds its
		// WebView.
		PackageInfo webViewPackage = new PackageInfo();
		webViewPackage.packageName = "com.android.webview";
		webViewPackage.versionName = "120.0.0.0";
		ShadowWebView.setCurrentWebViewPackage(webViewPackage);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		bridge = activity.getBridge();
		webView = bridge.getWebView();
		// Runs the tasks that start-up posted to the main looper before any test inspects the
		// WebView.
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	List<String> scripts() {
		return ((RecordingWebView) shadowOf(webView)).scripts;
	}

	/** Asks the WebView's client, as the WebView does for each request of the page. */
	WebResourceResponse load(String method, String url) {
		// Only the url and the method vary between calls; every request has empty headers and is
		// neither a main-frame request nor a redirect.
		return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return false; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return method; }
			public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
		});
	}
}
