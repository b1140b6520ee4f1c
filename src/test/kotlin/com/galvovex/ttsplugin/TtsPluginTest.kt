/*
 * Drives the ttsplugin channel through Host the way the Dart app would. Replies are read from
 * Reply.text, and calls the plugin makes into Dart are read from messenger.dartCalls. Time moves
 * only when pass() idles the main looper, so an utterance's completion and the recognizer's
 * silence timeout fire exactly when pass() reaches them. Tests that speak set the app id
 * themselves first.
 */
package com.galvovex.ttsplugin

import android.os.Build
import android.os.Looper
import com.galvovex.example.Host
import com.iflytek.cloud.SpeechRecognizer
import com.iflytek.cloud.SpeechSynthesizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TtsPluginTest {
  private val host = Host()

  private fun tts(method: String, arguments: Any? = null) = host.call("ttsplugin", method, arguments).text

  private fun play(arguments: Map<String, Any>) = host.call("ttsplugin", "ttsPlay", arguments)

  /**
   * idleFor moves the main looper clock forward by millis and runs every task that falls due.
   * Speaking takes MILLIS_PER_CHAR, 200 ms, per character.
   */
  private fun pass(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

  /**
   * spoken is a list in the companion object that every synthesizer adds to, so last() is the
   * latest utterance: its quoted text, then the parameter map in force.
   */
  private fun spoken() = SpeechSynthesizer.spoken.last()

  /**
   * last() throws when Dart has received no call, so use this only after a call is expected.
   */
  private fun lastDartCall() = host.messenger.dartCalls.last().let { "${it.method} ${it.arguments}" }

  @Test
  fun attachedChannelAnswersPlatformVersion() {
    assertEquals("success Android ${Build.VERSION.RELEASE}", tts("getPlatformVersion"))
  }

  @Test
  fun initAppIdSetsCloudSynthesisAndPlayRepliesWhenSpeakingEnds() {
    assertEquals("success true", tts("initAppId", "5f3a9c21"))
    val reply = play(mapOf("text" to "你好"))
    // The parameter map keeps insertion order, so this string also pins the order in which the
    // plugin sets the synthesis parameters.
    assertEquals("\"你好\" {engine_type=cloud, pitch=50, volume=50, stream_type=3, request_audio_focus=false," +
      " voice_name=aisxping, speed=50}", spoken())
    // 你好 has 2 characters, and 2 × 200 = 400 ms, so the reply is still null at 399 ms and arrives
    // at 400 ms.
    pass(399)
    assertNull(reply.text)
    pass(1)
    assertEquals("success true", reply.text)
  }

  @Test
  fun emptyAppIdIsRefusedSoSpeechFails() {
    // An empty id makes refusal return code 1 for both speaking and listening.
    tts("initAppId", "")
    assertEquals("error 1 the cloud refused the app id", play(mapOf("text" to "你好")).text)
    tts("ttsSpeechRecognizerStart")
    // The recognizer's error goes to Dart as a call through the listener, not as the reply to
    // ttsSpeechRecognizerStart.
    assertEquals("ttsSpeechRecognizerError {code=1, message=the cloud refused the app id}", lastDartCall())
  }

  @Test
  fun voiceNameWinsOverIsBoyWhichWinsOverDefault() {
    tts("initAppId", "5f3a9c21")
    // isBoy with no voiceName picks vixf. In the next call an explicit voiceName overrides isBoy,
    // and speed falls back to 50 when it is absent.
    play(mapOf("text" to "早", "isBoy" to true, "speed" to "70"))
    assertTrue(spoken().endsWith("voice_name=vixf, speed=70}"))
    play(mapOf("text" to "早", "isBoy" to true, "voiceName" to "xiaoyan"))
    assertTrue(spoken().endsWith("voice_name=xiaoyan, speed=50}"))
  }

  @Test
  fun emptyOrMissingTextIsAnErrorReply() {
    tts("initAppId", "5f3a9c21")
    // Empty text reaches the synthesizer, which fails with code 3. A missing text key is refused
    // by the plugin itself, with the code ttsPlay.
    assertEquals("error 3 the text is empty", play(mapOf("text" to "")).text)
    assertEquals("error ttsPlay no text", play(mapOf("speed" to "70")).text)
  }

  @Test
  fun secondPlayInterruptsTheFirst() {
    tts("initAppId", "5f3a9c21")
    val first = play(mapOf("text" to "早上好"))
    val second = play(mapOf("text" to "晚安"))
    // The first reply is error 4, and only stopSpeaking produces that error. This shows the plugin
    // stops a running utterance before it starts the next.
    assertEquals("error 4 interrupted", first.text)
    pass(400)
    assertEquals("success true", second.text)
  }

  @Test
  fun pauseHoldsTheTimeLeftResumeGoesOnAndStopInterrupts() {
    tts("initAppId", "5f3a9c21")
    var reply = play(mapOf("text" to "早上好"))
    // 早上好 takes 3 × 200 = 600 ms. After 200 ms the pause leaves 400 ms. The 5000 ms spent paused
    // count for nothing, so after resume the reply comes at exactly 400 ms.
    pass(200)
    assertEquals("success true", tts("ttsPause"))
    pass(5000)
    assertNull(reply.text)
    assertEquals("success true", tts("ttsResume"))
    pass(399)
    assertNull(reply.text)
    pass(1)
    assertEquals("success true", reply.text)
    reply = play(mapOf("text" to "晚安"))
    assertEquals("success true", tts("ttsStop"))
    // ttsStop ends the pending play synchronously, so its error reply is already there when
    // ttsStop returns.
    assertEquals("error 4 interrupted", reply.text)
  }

  @Test
  fun recognizerHandsHeardTextToDartUntilStopped() {
    tts("initAppId", "5f3a9c21")
    // "success " with nothing after it means the reply was an empty string.
    assertEquals("success ", tts("ttsSpeechRecognizerStart"))
    assertEquals(
      mapOf("result_type" to "plain", "engine_type" to "cloud", "language" to "zh_cn", "accent" to "mandarin",
        "vad_bos" to "4000", "vad_eos" to "1000", "asr_ptt" to "0"),
      SpeechRecognizer.listening!!.params.filterValues { it != null })
    SpeechRecognizer.hear("今天天气怎么样")
    assertEquals("ttsSpeechRecognizerResult {text=今天天气怎么样, isLast=true}", lastDartCall())
    tts("ttsSpeechRecognizerStart")
    assertEquals("success true", tts("ttsSpeechRecognizerStop"))
    // After stop, the recognizer has no listener, so hear() drops the text. stopListening only
    // triggers onEndOfSpeech, which only logs, so Dart still holds just the one result call.
    SpeechRecognizer.hear("不该听到")
    assertEquals(1, host.messenger.dartCalls.size)
  }

  @Test
  fun silencePastVadBosReachesDartAsError() {
    tts("initAppId", "5f3a9c21")
    tts("ttsSpeechRecognizerStart")
    // With vad_bos at 4000, nothing reaches Dart at 3999 ms, and the silence runnable sends error
    // 5 at 4000 ms.
    pass(3999)
    assertTrue(host.messenger.dartCalls.isEmpty())
    pass(1)
    assertEquals("ttsSpeechRecognizerError {code=5, message=no speech was heard}", lastDartCall())
  }

  @Test
  fun unknownMethodIsNotImplemented() {
    assertEquals("notImplemented", tts("ttsUnknown"))
  }
}
