// Stand-in for the iFlytek speech SDK's cloud account (its cloud can't be reached here): the
// utility keeps the app id, the codes and parameter keys are plain values of this stand-in's own.
package com.iflytek.cloud

import android.content.Context

object ErrorCode {
  const val SUCCESS = 0
  const val ERROR_INVALID_APPID = 1
  const val ERROR_NO_UTILITY = 2
  const val ERROR_EMPTY_TEXT = 3
  const val ERROR_INTERRUPTED = 4
  const val ERROR_NO_SPEECH = 5
}

object SpeechConstant {
  const val PARAMS = "params"
  const val ENGINE_TYPE = "engine_type"
  const val TYPE_CLOUD = "cloud"
  const val TYPE_LOCAL = "local"
  const val VOICE_NAME = "voice_name"
  const val SPEED = "speed"
  const val PITCH = "pitch"
  const val VOLUME = "volume"
  const val STREAM_TYPE = "stream_type"
  const val KEY_REQUEST_FOCUS = "request_audio_focus"
  const val CLOUD_GRAMMAR = "cloud_grammar"
  const val SUBJECT = "subject"
  const val RESULT_TYPE = "result_type"
  const val LANGUAGE = "language"
  const val ACCENT = "accent"
  const val VAD_BOS = "vad_bos"
  const val VAD_EOS = "vad_eos"
  const val ASR_PTT = "asr_ptt"
}

class SpeechError(val errorCode: Int, val errorDescription: String)

fun interface InitListener {
  fun onInit(code: Int)
}

class SpeechUtility private constructor(val appId: String) {
  companion object {
    private var utility: SpeechUtility? = null

    /** [params] is "appid=<id>"; the stand-in cloud accepts any non-empty id. */
    fun createUtility(context: Context?, params: String): SpeechUtility =
      SpeechUtility(params.substringAfter("appid=", "").substringBefore(",")).also { utility = it }

    /** The error that speech ends in for want of an accepted app id, or null. */
    internal fun refusal(): SpeechError? = when {
      utility == null -> SpeechError(ErrorCode.ERROR_NO_UTILITY, "no SpeechUtility was created")
      utility!!.appId.isEmpty() -> SpeechError(ErrorCode.ERROR_INVALID_APPID, "the cloud refused the app id")
      else -> null
    }

    internal fun init(listener: InitListener) = listener.onInit(refusal()?.errorCode ?: ErrorCode.SUCCESS)
  }
}
