// Stand-in for the iFlytek speech SDK's synthesizer and the device's speaker (its cloud can't be
// reached here): it prints what would be heard, and speaking takes main-looper time per character;
// spoken keeps what the speaker played.
package com.iflytek.cloud

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

interface SynthesizerListener {
  fun onSpeakBegin()
  fun onSpeakPaused()
  fun onSpeakResumed()
  fun onCompleted(error: SpeechError?)
}

class SpeechSynthesizer private constructor() {
  val params = mutableMapOf<String, String?>()
  private val handler = Handler(Looper.getMainLooper())
  private val done = Runnable { finish(null) }
  private var listener: SynthesizerListener? = null
  private var paused = false
  private var left = 0L
  private var resumedAt = 0L

  /** True from the start of an utterance to its end, paused or not. */
  val isSpeaking get() = listener != null

  fun setParameter(key: String, value: String?): Boolean {
    if (key == SpeechConstant.PARAMS && value == null) params.clear() else params[key] = value
    return true
  }

  fun startSpeaking(text: String, listener: SynthesizerListener): Int {
    val error = SpeechUtility.refusal() ?: if (text.isEmpty()) SpeechError(ErrorCode.ERROR_EMPTY_TEXT, "the text is empty") else null
    if (error != null) {
      listener.onCompleted(error)
      return error.errorCode
    }
    spoken.add("\"$text\" $params")
    println("tts: speaking ${spoken.last()}")
    this.listener = listener
    paused = false
    left = text.length * MILLIS_PER_CHAR
    listener.onSpeakBegin()
    play()
    return ErrorCode.SUCCESS
  }

  private fun play() {
    resumedAt = SystemClock.uptimeMillis()
    handler.postDelayed(done, left)
  }

  fun pauseSpeaking() {
    val listener = listener ?: return
    if (paused) return
    handler.removeCallbacks(done)
    left -= SystemClock.uptimeMillis() - resumedAt
    paused = true
    listener.onSpeakPaused()
  }

  fun resumeSpeaking() {
    val listener = listener ?: return
    if (!paused) return
    paused = false
    play()
    listener.onSpeakResumed()
  }

  fun stopSpeaking() = finish(SpeechError(ErrorCode.ERROR_INTERRUPTED, "interrupted"))

  private fun finish(error: SpeechError?) {
    val listener = listener ?: return
    handler.removeCallbacks(done)
    this.listener = null
    listener.onCompleted(error)
  }

  companion object {
    const val MILLIS_PER_CHAR = 200L

    /** What the speaker played: each utterance's text and the parameters in force. */
    val spoken = mutableListOf<String>()

    fun createSynthesizer(context: Context?, listener: InitListener) =
      SpeechSynthesizer().also { SpeechUtility.init(listener) }
  }
}
