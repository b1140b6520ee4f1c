/*
 * Answers one ttsPlay call when the utterance it was built for finishes. onCompleted replies
 * through the held Result: true when error is null, otherwise an error reply. The voice name,
 * speed and isBoy are kept only for the begin, pause and resume log lines.
 */
package com.galvovex.ttsplugin

import android.util.Log

import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SynthesizerListener

import io.flutter.plugin.common.MethodChannel.Result

/** 合成回调：播放结束时回复 ttsPlay 的 result，成功为 true，失败为错误码和描述 */
class TtsSynthesizerListener(
  private val result: Result,
  private val isBoy: Boolean,
  private val voiceName: String?,
  private val speed: String?
) : SynthesizerListener {

  override fun onSpeakBegin() {
    Log.i("ttsPlugin", "开始播放 voiceName=$voiceName speed=$speed isBoy=$isBoy")
  }

  override fun onSpeakPaused() {
    Log.i("ttsPlugin", "暂停播放 voiceName=$voiceName speed=$speed isBoy=$isBoy")
  }

  override fun onSpeakResumed() {
    Log.i("ttsPlugin", "继续播放 voiceName=$voiceName speed=$speed isBoy=$isBoy")
  }

  override fun onCompleted(error: SpeechError?) {
    if (error == null) {
      result.success(true)
    } else {
      // The numeric code becomes the error code string, so an interrupted utterance (code 4,
      // "interrupted") reads as "error 4 interrupted" in the tests.
      result.error(error.errorCode.toString(), error.errorDescription, null)
    }
  }
}
