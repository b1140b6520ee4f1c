// Stand-in for the iFlytek speech SDK's recognizer and the device's microphone (its cloud can't be
// reached here): hear() is what the microphone picks up; silence past vad_bos ends in an error.
package com.iflytek.cloud

import android.content.Context
import android.os.Handler
import android.os.Looper

class RecognizerResult(val resultString: String)

interface RecognizerListener {
  fun onBeginOfSpeech()
  fun onEndOfSpeech()
  fun onResult(results: RecognizerResult, isLast: Boolean)
  fun onError(error: SpeechError)
}

class SpeechRecognizer private constructor() {
  val params = mutableMapOf<String, String?>()
  private val handler = Handler(Looper.getMainLooper())
  private val silence = Runnable { end()?.onError(SpeechError(ErrorCode.ERROR_NO_SPEECH, "no speech was heard")) }
  private var listener: RecognizerListener? = null

  fun setParameter(key: String, value: String?): Boolean {
    params[key] = value
    return true
  }

  fun startListening(listener: RecognizerListener): Int {
    SpeechUtility.refusal()?.let {
      listener.onError(it)
      return it.errorCode
    }
    end()
    this.listener = listener
    listening = this
    listener.onBeginOfSpeech()
    handler.postDelayed(silence, params[SpeechConstant.VAD_BOS]?.toLongOrNull() ?: 5000L)
    return ErrorCode.SUCCESS
  }

  fun stopListening() {
    end()?.onEndOfSpeech()
  }

  private fun end(): RecognizerListener? {
    handler.removeCallbacks(silence)
    return listener.also { listener = null }
  }

  companion object {
    /** The recognizer that listened last. */
    var listening: SpeechRecognizer? = null
      private set

    fun createRecognizer(context: Context?, listener: InitListener) =
      SpeechRecognizer().also { SpeechUtility.init(listener) }

    /** The microphone hears [text]: a listening recognizer hands it on as its final result. */
    fun hear(text: String) {
      val listener = listening?.end() ?: return
      listener.onResult(RecognizerResult(text), true)
      listener.onEndOfSpeech()
    }
  }
}
