/*
 * Tests VoiceRecognitionPlugin by posting bridge messages as the page would, then reading back
 * every fromNative script the WebView received. Before each test the microphone is granted and a
 * speech listener is added. call() posts a message and waits until the bridge thread has run it.
 * replies() collects what reached the page, and event() and error() unpack one reply. Recognizer
 * callbacks are triggered by hand on the shadow recognizer, and the speech window and permission
 * dialog are answered through the activity's shadow.
 */
package cn.wellevik.petgarden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** Drives the plugin as the page does: messages to the bridge, `speech` events back. */
public class VoiceRecognitionPluginTest extends AppTest {

	@Before
	public void listen() throws Exception {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		call("addListener", "{\"eventName\":\"speech\"}");
		// Discards the reply to addListener so that each test's replies begin with its own calls.
		replies();
	}

	@Test
	public void startEmitsStartPartialAndFinalResultThenEnd() throws Exception {
		installRecognitionService();
		call("start", "{\"sessionId\":\"s1\"}");
		ShadowSpeechRecognizer recognizer = recognizer();
		assertEquals("zh-CN", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		assertTrue(recognizer.getLastRecognizerIntent().getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
		recognizer.triggerOnReadyForSpeech(new Bundle());
		// The partial result goes out with confidence 0 and final false. The final result carries
		// the first confidence score, 0.5. Together with the start resolve, the start event and
		// the end event, that makes five replies.
		recognizer.triggerOnPartialResults(results("加"));
		Bundle results = results("小明加十分");
		results.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[] { 0.5f });
		recognizer.triggerOnResults(results);
		idle();
		List<JSObject> replies = replies();
		assertEquals("start", replies.get(0).getString("callbackId"));
		assertTrue(replies.get(0).getBoolean("success"));
		assertEquals("{\"sessionId\":\"s1\",\"type\":\"start\"}", event(replies.get(1)));
		assertEquals("{\"sessionId\":\"s1\",\"type\":\"result\",\"text\":\"加\",\"confidence\":0,\"final\":false}", event(replies.get(2)));
		assertEquals("{\"sessionId\":\"s1\",\"type\":\"result\",\"text\":\"小明加十分\",\"confidence\":0.5}", event(replies.get(3)));
		assertEquals("{\"sessionId\":\"s1\",\"type\":\"end\"}", event(replies.get(4)));
		assertEquals(5, replies.size());
	}

	@Test
	public void startAsksForTheMicrophoneThenResolvesOnceGrantedAndRejectsOnceDenied() throws Exception {
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
		call("start", "{\"sessionId\":\"s1\"}");
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		answerPermission(PackageManager.PERMISSION_GRANTED);
		// The first reply, which resolves the call, reports permissionRequired true.
		assertEquals("{\"permissionRequired\":true}", replies().get(0).getJSObject("data").toString());

		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
		call("start", "{\"sessionId\":\"s1\"}");
		answerPermission(PackageManager.PERMISSION_DENIED);
		assertEquals("请允许使用麦克风后重试", error(replies().get(0)).getString("message"));
	}

	@Test
	public void startRejectsAMissingSessionAndAMissingService() throws Exception {
		call("start", "{\"sessionId\":\"\"}");
		assertEquals("缺少语音会话", error(replies().get(0)).getString("message"));
		// With on-device recognition off and no recognition service installed, start rejects with
		// VOICE_SERVICE_UNAVAILABLE.
		ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
		call("start", "{\"sessionId\":\"s1\"}");
		assertEquals("VOICE_SERVICE_UNAVAILABLE", error(replies().get(0)).getString("code"));
	}

	@Test
	public void recognizerErrorsEndOrFailTheSession() throws Exception {
		installRecognitionService();
		call("start", "{\"sessionId\":\"s1\"}");
		// ERROR_SPEECH_TIMEOUT ends s1 with a plain end event. ERROR_NETWORK, whose value is 2,
		// turns s2 into an error event with fallbackAllowed true. Replies 0 and 2 are the two
		// start resolves.
		recognizer().triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
		call("start", "{\"sessionId\":\"s2\"}");
		recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
		idle();
		List<JSObject> replies = replies();
		assertEquals("{\"sessionId\":\"s1\",\"type\":\"end\"}", event(replies.get(1)));
		assertEquals("{\"sessionId\":\"s2\",\"type\":\"error\",\"message\":\"手机语音服务连接超时，请检查网络后重试\",\"code\":2,\"fallbackAllowed\":true}", event(replies.get(3)));
	}

	@Test
	public void startSystemOpensTheSpeechWindowAndSendsItsResult() throws Exception {
		call("startSystem", "{\"sessionId\":\"s1\"}");
		// startSystem opens the system speech window for a result. Its single result is sent as
		// final and complete, then an end event follows, and only after both does the call
		// resolve.
		Intent speech = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
		Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("小红减五分")));
		shadowOf(activity).receiveResult(speech, Activity.RESULT_OK, data);
		idle();
		List<JSObject> replies = replies();
		assertEquals("{\"sessionId\":\"s1\",\"type\":\"result\",\"text\":\"小红减五分\",\"confidence\":0,\"final\":true,\"complete\":true}", event(replies.get(0)));
		assertEquals("{\"sessionId\":\"s1\",\"type\":\"end\"}", event(replies.get(1)));
		assertEquals("startSystem", replies.get(2).getString("callbackId"));
		assertTrue(replies.get(2).getBoolean("success"));
	}

	@Test
	public void startSystemReportsACancelAndAMissingWindow() throws Exception {
		call("startSystem", "{\"sessionId\":\"s1\"}");
		// A cancelled window yields a reply whose data carries a message. When checkActivities is
		// on and no activity handles the intent, startSystem rejects with VOICE_NO_ACTIVITY.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals("已取消系统语音，本次未记分", replies().get(0).getJSObject("data").getString("message"));
		shadowOf(activity.getApplication()).checkActivities(true);
		call("startSystem", "{\"sessionId\":\"s2\"}");
		assertEquals("VOICE_NO_ACTIVITY", error(replies().get(0)).getString("code"));
	}

	@Test
	public void stopOffersNoFallbackAndCancelSilencesTheRecognizer() throws Exception {
		installRecognitionService();
		call("start", "{\"sessionId\":\"s1\"}");
		call("stop", "{\"sessionId\":\"s1\"}");
		// Reply 2, after the start and stop resolves, is the error event; after stop it carries
		// fallbackAllowed false.
		recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
		idle();
		assertTrue(replies().get(2).getJSObject("data").toString().endsWith("\"fallbackAllowed\":false}"));

		call("start", "{\"sessionId\":\"s2\"}");
		ShadowSpeechRecognizer recognizer = recognizer();
		// cancel destroys the recognizer, and results it delivers afterwards send nothing. Only
		// the start and cancel resolves come back.
		call("cancel", "{\"sessionId\":\"s2\"}");
		assertTrue(recognizer.isDestroyed());
		recognizer.triggerOnResults(results("小明加十分"));
		idle();
		List<JSObject> replies = replies();
		assertEquals("cancel", replies.get(1).getString("callbackId"));
		assertEquals(2, replies.size());
	}

	@Test
	public void pauseEndsAnInAppSessionButNotASystemWindowSession() throws Exception {
		installRecognitionService();
		call("start", "{\"sessionId\":\"s1\"}");
		// Pausing ends an in-app session with a message after the start resolve. A session in the
		// system window sends nothing on pause and still delivers its result when the window
		// returns.
		controller.pause();
		idle();
		assertEquals("录音已取消，请返回班级后点击开始", replies().get(1).getJSObject("data").getString("message"));

		controller.resume();
		call("startSystem", "{\"sessionId\":\"s2\"}");
		Intent speech = shadowOf(activity).getNextStartedActivityForResult().intent;
		controller.pause();
		idle();
		assertEquals(0, replies().size());
		shadowOf(activity).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("加一分"))));
		idle();
		assertEquals("加一分", replies().get(0).getJSObject("data").getString("text"));
	}

	/** Installs a speech recognition service as the only one: no on-device recognizer. */
	void installRecognitionService() throws Exception {
		ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
		ComponentName service = new ComponentName("speech.service", "speech.service.Recognition");
		shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
		// A service is found as a speech recognizer through an intent filter for
		// RecognitionService.SERVICE_INTERFACE.
		shadowOf(activity.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
	}

	/** Answers the system's permission dialog as it answers the activity that asked. */
	void answerPermission(int grant) {
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
		// The dialog returns RESULT_OK either way; the grant or denial travels in the results
		// array, matched by position to the names array.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
			.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { Manifest.permission.RECORD_AUDIO })
			.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { grant }));
		idle();
	}

	void call(String method, String options) throws Exception {
		// Capacitor's page posts plugin calls through the androidBridge interface. The callbackId
		// is set to the method name so that replies can be matched by it.
		MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
		handler.postMessage("{\"callbackId\":\"" + method + "\",\"pluginId\":\"VoiceRecognition\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
		// Plugin methods run on the bridge's thread, in order: this task runs after the call.
		FutureTask<Void> done = new FutureTask<>(() -> null);
		bridge.execute(done);
		done.get();
		// Runs what the call posted to the main thread, such as the fromNative scripts.
		idle();
	}

	/** What reached the page since the last look, in order: replies to calls and speech events. */
	List<JSObject> replies() throws Exception {
		List<JSObject> replies = new ArrayList<>();
		// Each reply is the JSON argument of window.Capacitor.fromNative, taken between the first
		// '(' and the last ')'. Other scripts are skipped.
		for (String script : scripts()) if (script.startsWith("window.Capacitor.fromNative(")) replies.add(new JSObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))));
		scripts().clear();
		return replies;
	}

	static String event(JSObject reply) throws Exception {
		assertEquals("addListener", reply.getString("callbackId"));
		return reply.getJSObject("data").toString();
	}

	static JSObject error(JSObject reply) throws Exception {
		assertEquals(false, reply.getBoolean("success"));
		return reply.getJSObject("error");
	}

	static ShadowSpeechRecognizer recognizer() {
		return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
	}

	static Bundle results(String text) {
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
		return results;
	}
}
