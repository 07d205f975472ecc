/*
 * Runs Chinese speech recognition for a Capacitor web layer through one of two paths: an in-app
 * SpeechRecognizer driven by start, stop and cancel, or the system recognition activity launched
 * by startSystem. Each run is keyed by a caller-supplied session id held in sessionId, and events
 * for any other id are dropped. Results reach JavaScript as "speech" events whose type is start,
 * speech-end, result, end or error. Each session ends with one end or error event from finish.
 * finish and the other exits call reset, which clears the session and destroys the recognizer.
 */
package cn.wellevik.petgarden;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;

@CapacitorPlugin(
	name = "VoiceRecognition"
,	permissions = @Permission(
		alias = "microphone"
	,	strings = { "android.permission.RECORD_AUDIO" }
	)
)
public class VoiceRecognitionPlugin extends Plugin {

	// Log tag for availability, error and launch diagnostics.
	private static final String TAG = "WellevikVoice";

	// The live in-app recognizer, or null when no in-app session is running.
	private SpeechRecognizer recognizer;
	// Id of the running session, or null when idle; emit and finish ignore any other id.
	private String sessionId;
	// Set only while the system activity path runs, so handleOnPause does not end that session
	// when the system window covers the app.
	private String systemSessionId;
	// Becomes true once speech begins or a non-blank partial result arrives; it then blocks the
	// system-window fallback on error.
	private boolean speechCaptured;
	// Set by stop(); an error after a user stop is not offered the fallback.
	private boolean stopRequested;

	@PluginMethod
	public void start(PluginCall call) {
		// Without permission, nothing starts here; microphonePermission resolves this call with
		// permissionRequired, so the caller must call start again.
		if (getPermissionState("microphone") != PermissionState.GRANTED) {
			requestPermissionForAlias("microphone", call, "microphonePermission");
			return;
		}

		// SpeechRecognizer must be created and used on the main thread, and this also serialises
		// access to the session fields.
		getActivity().runOnUiThread(() -> {
			String requestedSessionId = call.getString("sessionId");
			if (requestedSessionId == null || requestedSessionId.isEmpty()) {
				call.reject("缺少语音会话");
				return;
			}
			// Destroys any earlier recognizer and clears the old session first, so its late
			// callbacks fail isCurrentSession.
			reset();
			try {
				boolean defaultAvailable = SpeechRecognizer.isRecognitionAvailable(getContext());
				// The on-device recognizer exists only from API 31; the short-circuit keeps older
				// devices from calling it.
				boolean onDeviceAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
					&& SpeechRecognizer.isOnDeviceRecognitionAvailable(getContext());
				Log.i(TAG, "availability default=" + defaultAvailable + " onDevice=" + onDeviceAvailable
					+ " sdk=" + Build.VERSION.SDK_INT + " manufacturer=" + Build.MANUFACTURER
					+ " model=" + Build.MODEL);
				// State is already reset here, so the rejection leaves no session behind.
				if (!defaultAvailable && !onDeviceAvailable) {
					call.reject("正在尝试系统语音窗口", "VOICE_SERVICE_UNAVAILABLE");
					return;
				}
				sessionId = requestedSessionId;
				speechCaptured = false;
				stopRequested = false;
				// The default service is preferred, and the on-device one is used only when the
				// default is missing.
				recognizer = defaultAvailable
					? SpeechRecognizer.createSpeechRecognizer(getContext())
					: SpeechRecognizer.createOnDeviceSpeechRecognizer(getContext());
				// The listener keeps this instance, so a later start that replaces the recognizer
				// makes these callbacks stale even when the session id is reused.
				SpeechRecognizer activeRecognizer = recognizer;
				activeRecognizer.setRecognitionListener(new RecognitionListener() {

					// Callbacks from a recognizer that was replaced or reset are ignored.
					private boolean isCurrentSession() {
						return recognizer == activeRecognizer && requestedSessionId.equals(sessionId);
					}

					@Override
					public void onReadyForSpeech(Bundle params) {
						if (isCurrentSession()) {
							emit(requestedSessionId, "start", null, 0f);
						}
					}

					@Override
					public void onBeginningOfSpeech() {
						if (isCurrentSession()) {
							// Marks the session as having heard speech, which later blocks
							// fallbackAllowed.
							speechCaptured = true;
						}
					}

					@Override
					public void onRmsChanged(float rmsdB) {
					}

					@Override
					public void onBufferReceived(byte[] buffer) {
					}

					@Override
					public void onEndOfSpeech() {
						if (isCurrentSession()) {
							emit(requestedSessionId, "speech-end", null, 0f);
						}
					}

					@Override
					public void onError(int error) {
						if (!isCurrentSession()) {
							return;
						}
						Log.w(TAG, "recognizer-error code=" + error + " captured=" + speechCaptured + " stopRequested=" + stopRequested);
						// A speech timeout ends the session normally with an end event, not an
						// error.
						if (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
							finish(requestedSessionId, null);
						} else {
							// Example: ERROR_NETWORK before any speech and without stop gives
							// fallbackAllowed true; the same error after onBeginningOfSpeech gives
							// false.
							finish(
								requestedSessionId
							,	speechError(error)
							,	error
							,	!speechCaptured && !stopRequested && canUseSystemWindow(error)
							);
						}
					}

					@Override
					public void onResults(Bundle results) {
						if (!isCurrentSession()) {
							return;
						}
						ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
						float[] scores = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
						// A missing or blank top result ends the session as an error with code 0
						// and no fallback.
						if (matches == null || matches.isEmpty() || matches.get(0) == null || matches.get(0).trim().isEmpty()) {
							finish(requestedSessionId, "有一段语音没有听清，本次未记分，请点击重说完整指令");
							return;
						}
						// Uses the first score when present and non-negative, otherwise 1: null
						// gives 1, [-1] gives 1, [0.8] gives 0.8.
						float confidence = scores != null && scores.length > 0 && scores[0] >= 0f ? scores[0] : 1f;
						// The result is emitted before finish because finish clears sessionId, and
						// emit would then drop it.
						emit(requestedSessionId, "result", matches.get(0), confidence);
						finish(requestedSessionId, null);
					}

					@Override
					public void onPartialResults(Bundle partialResults) {
						if (!isCurrentSession()) {
							return;
						}
						ArrayList<String> partialMatches = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
						if (partialMatches == null || partialMatches.isEmpty() || partialMatches.get(0) == null) {
							return;
						}
						// A whitespace-only partial result leaves the flag unchanged, and once the
						// flag is true it stays true.
						speechCaptured = !partialMatches.get(0).trim().isEmpty() || speechCaptured;
						// Built directly instead of through emit so it can carry final=false;
						// partial results always report confidence 0.
						JSObject event = new JSObject();
						event.put("sessionId", requestedSessionId);
						event.put("type", "result");
						event.put("text", partialMatches.get(0));
						event.put("confidence", 0);
						event.put("final", false);
						notifyListeners("speech", event);
					}

					@Override
					public void onEvent(int eventType, Bundle params) {
					}
				});
				Intent listeningIntent = speechIntent();
				// Partial results are requested only on the in-app path; the shared intent does
				// not request them.
				listeningIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
				recognizer.startListening(listeningIntent);
				// Resolving only means listening has started; results arrive later as events.
				call.resolve();
			} catch (Exception exception) {
				Log.w(TAG, "recognizer-start-failed", exception);
				// Destroys a recognizer that may have been created before the failure.
				reset();
				call.reject("语音识别服务未能启动", "VOICE_SERVICE_UNAVAILABLE");
			}
		});
	}

	@PluginMethod
	public void startSystem(PluginCall call) {
		getActivity().runOnUiThread(() -> {
			String requestedSessionId = call.getString("sessionId");
			if (requestedSessionId == null || requestedSessionId.isEmpty()) {
				call.reject("缺少语音会话");
				return;
			}
			// Unlike start, this path rejects instead of requesting the permission.
			if (getPermissionState("microphone") != PermissionState.GRANTED) {
				call.reject("请先允许使用麦克风");
				return;
			}
			Intent speechIntent = speechIntent();
			reset();
			// Both ids are set: systemSpeechResult requires both to match, and systemSessionId
			// keeps handleOnPause from ending this session.
			sessionId = requestedSessionId;
			systemSessionId = requestedSessionId;
			try {
				Log.i(TAG, "system-launch-attempt");
				// The call is not resolved here; systemSpeechResult resolves it when the activity
				// returns.
				startActivityForResult(call, speechIntent, "systemSpeechResult");
			} catch (ActivityNotFoundException exception) {
				Log.w(TAG, "system-no-activity", exception);
				reset();
				call.reject("系统未提供可调用的标准语音窗口，本次未记分（VOICE_NO_ACTIVITY）", "VOICE_NO_ACTIVITY", exception);
			} catch (SecurityException exception) {
				Log.w(TAG, "system-access-denied", exception);
				reset();
				call.reject("系统阻止打开语音窗口，本次未记分（VOICE_ACCESS_DENIED）", "VOICE_ACCESS_DENIED", exception);
			} catch (Exception exception) {
				Log.w(TAG, "system-launch-failed", exception);
				reset();
				call.reject("系统语音窗口启动失败，本次未记分（VOICE_LAUNCH_FAILED）", "VOICE_LAUNCH_FAILED", exception);
			}
		});
	}

	@ActivityCallback
	private void systemSpeechResult(PluginCall call, ActivityResult result) {
		// A null call still clears any session the launch left behind.
		if (call == null) {
			reset();
			return;
		}
		String resultSessionId = call.getString("sessionId");
		// The session was cancelled or replaced while the window was open, so the call resolves
		// with no event.
		if (resultSessionId == null || !resultSessionId.equals(systemSessionId) || !resultSessionId.equals(sessionId)) {
			call.resolve();
			return;
		}
		Log.i(TAG, "system-result code=" + result.getResultCode());
		Intent data = result.getData();
		ArrayList<String> matches = data == null
			? null
			: data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		// Example: RESULT_CANCELED gives the cancel message; RESULT_OK with an empty list gives
		// the generic retry message.
		if (result.getResultCode() != Activity.RESULT_OK
			|| matches == null || matches.isEmpty() || matches.get(0) == null || matches.get(0).trim().isEmpty()) {
			finish(
				resultSessionId
			,	result.getResultCode() == Activity.RESULT_CANCELED ? "已取消系统语音，本次未记分" : "系统语音未返回完整文字，本次未记分，请重试"
			);
			call.resolve();
			return;
		}
		float[] scores = data.getFloatArrayExtra(RecognizerIntent.EXTRA_CONFIDENCE_SCORES);
		JSObject event = new JSObject();
		event.put("sessionId", resultSessionId);
		event.put("type", "result");
		event.put("text", matches.get(0));
		// Unlike the in-app path, a missing score here defaults to 0, not 1.
		event.put("confidence", scores != null && scores.length > 0 && scores[0] >= 0f ? scores[0] : 0);
		event.put("final", true);
		event.put("complete", true);
		notifyListeners("speech", event);
		// The end event follows the result event; finish runs after notify because it clears the
		// session.
		finish(resultSessionId, null);
		call.resolve();
	}

	@PluginMethod
	public void stop(PluginCall call) {
		getActivity().runOnUiThread(() -> {
			// Acts only on an in-app session with a matching id; stopListening lets the recognizer
			// still deliver results or an error through the listener.
			if (recognizer != null && sessionId.equals(call.getString("sessionId"))) {
				stopRequested = true;
				recognizer.stopListening();
			}
			call.resolve();
		});
	}

	@PluginMethod
	public void cancel(PluginCall call) {
		getActivity().runOnUiThread(() -> {
			// Cancels quietly: reset sends no end or error event.
			if (sessionId != null && sessionId.equals(call.getString("sessionId"))) {
				reset();
			}
			call.resolve();
		});
	}

	@Override
	protected void handleOnPause() {
		getActivity().runOnUiThread(() -> {
			// Pausing the app ends an in-app session with an error; it is skipped while the system
			// window runs, because launching that window pauses the activity.
			if (sessionId != null && systemSessionId == null) {
				finish(sessionId, "录音已取消，请返回班级后点击开始");
			}
		});
	}

	@Override
	protected void handleOnDestroy() {
		getActivity().runOnUiThread(this::reset);
	}

	// Permission callback for start(); the caller is told to start again once access is granted.
	@PermissionCallback
	private void microphonePermission(PluginCall call) {
		if (getPermissionState("microphone") != PermissionState.GRANTED) {
			call.reject("请允许使用麦克风后重试");
			return;
		}
		JSObject result = new JSObject();
		result.put("permissionRequired", true);
		call.resolve(result);
	}

	// Errors for which the system recognition window may still work: client, server, network and
	// language failures. Audio, no-match, busy and permission errors are excluded.
	private static boolean canUseSystemWindow(int error) {
		return error == SpeechRecognizer.ERROR_CLIENT
			|| error == SpeechRecognizer.ERROR_SERVER_DISCONNECTED
			|| error == SpeechRecognizer.ERROR_NETWORK
			|| error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT
			|| error == SpeechRecognizer.ERROR_SERVER
			|| error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
			|| error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE;
	}

	// Shared by both paths: free-form zh-CN with one result; the prompt is shown only by the
	// system window.
	private Intent speechIntent() {
		return new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
			.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
			.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
			.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
			.putExtra(RecognizerIntent.EXTRA_PROMPT, "请说完整加减分指令，返回后核对确认");
	}

	// Maps recognizer error codes to user messages; unlisted codes put the number in the message.
	private static String speechError(int error) {
		switch (error) {
			case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
			case SpeechRecognizer.ERROR_NETWORK:
				return "手机语音服务连接超时，请检查网络后重试";
			case SpeechRecognizer.ERROR_AUDIO:
				return "麦克风被占用或不可用，请关闭其他录音应用后重试";
			case SpeechRecognizer.ERROR_NO_MATCH:
				return "有一段语音没有听清，本次未记分，请靠近麦克风点击重说完整指令";
			case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
				return "系统语音服务正忙，请稍候再点击开始";
			case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
				return "请在系统设置中允许麦克风后点击重试";
			case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
			case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
				return "系统语音服务不支持或未下载中文，请在系统语音设置中启用中文";
			default:
				return "系统语音服务不可用（错误码 " + error + "），本次未记分，请重试";
		}
	}

	// Text and confidence are added only when text is non-null, so start and speech-end events
	// carry just sessionId and type.
	private void emit(String requestedSessionId, String type, String text, float confidence) {
		if (!requestedSessionId.equals(sessionId)) {
			return;
		}
		JSObject event = new JSObject();
		event.put("sessionId", requestedSessionId);
		event.put("type", type);
		if (text != null) {
			event.put("text", text);
			event.put("confidence", confidence);
		}
		notifyListeners("speech", event);
	}

	private void finish(String requestedSessionId, String message) {
		// Message-only form: code 0 and no fallback.
		finish(requestedSessionId, message, 0, false);
	}

	private void finish(String requestedSessionId, String message, int code, boolean fallbackAllowed) {
		// reset clears sessionId, so a second finish for the same session does nothing, and each
		// session gets at most one end or error event.
		if (!requestedSessionId.equals(sessionId)) {
			return;
		}
		reset();
		JSObject event = new JSObject();
		event.put("sessionId", requestedSessionId);
		event.put("type", message == null ? "end" : "error");
		if (message != null) {
			event.put("message", message);
			event.put("code", code);
			event.put("fallbackAllowed", fallbackAllowed);
		}
		notifyListeners("speech", event);
	}

	// Sends no event; callers that need a terminal event use finish.
	private void reset() {
		sessionId = null;
		systemSessionId = null;
		SpeechRecognizer activeRecognizer = recognizer;
		// The field is cleared before cancel and destroy, so any callback from the old instance
		// fails isCurrentSession.
		recognizer = null;
		if (activeRecognizer != null) {
			activeRecognizer.cancel();
			activeRecognizer.destroy();
		}
	}
}
