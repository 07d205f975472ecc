/*
 * Registers the voice recognition plugin and starts the Capacitor bridge. It then wraps the
 * bridge's WebView client so that a ResourceCache answers each page request first. The same cache
 * is also exposed to page scripts as WellevikResourceCache.
 */
package cn.wellevik.petgarden;

import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		registerPlugin(VoiceRecognitionPlugin.class);
		// The bridge field is only set once super.onCreate has run, so the cache must be built
		// after this call.
		super.onCreate(savedInstanceState);
		ResourceCache cache;
		try {
			cache = new ResourceCache(this, bridge);
		} catch (Exception exception) {
			// If the cache cannot be built, the activity fails to start rather than running
			// without it.
			throw new RuntimeException(exception);
		}
		// The cache answers first; what it leaves (null) goes to Capacitor's own handler.
		bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				WebResourceResponse response = cache.shouldInterceptRequest(request);
				return response != null ? response : super.shouldInterceptRequest(view, request);
			}
		});
		bridge.getWebView().addJavascriptInterface(cache, "WellevikResourceCache");
	}
}
