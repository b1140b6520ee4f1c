/*
 * Passes the speech recognizer's callbacks on to Flutter. Start and end of speech are only logged,
 * while each result and each error becomes a method call into Dart over TtsPlugin.channel. A
 * result carries a map of text and isLast, and an error carries a map of code and message.
 */
package com.galvovex.ttsplugin

import android.util.Log

import com.iflytek.cloud.RecognizerListener
import com.iflytek.cloud.RecognizerResult
import com.iflytek.cloud.SpeechError

/** 听写回调：识别结果和错误通过 TtsPlugin.channel 交给 Flutter */
class TtsRecognizerListener : RecognizerListener {

  override fun onBeginOfSpeech() {
    Log.i("ttsPlugin", "开始说话")
  }

  override fun onEndOfSpeech() {
    Log.i("ttsPlugin", "结束说话")
  }

  override fun onResult(results: RecognizerResult, isLast: Boolean) {
    // The safe call skips the send while TtsPlugin.channel is null, so a result that arrives then
    // is dropped without any error.
    TtsPlugin.channel?.invokeMethod(
      "ttsSpeechRecognizerResult", mapOf("text" to results.resultString, "isLast" to isLast)
    )
  }

  override fun onError(error: SpeechError) {
    TtsPlugin.channel?.invokeMethod(
      "ttsSpeechRecognizerError", mapOf("code" to error.errorCode, "message" to error.errorDescription)
    )
  }
}
