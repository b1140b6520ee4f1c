// The start: Flutter loads these plugins and its engine is not available here, so this plays the
// host's part (engine and Dart app) under Robolectric. It reads the calls file named by -Dcalls
// (README.md gives its format) and prints each reply and each call that a plugin makes into Dart.
package com.galvovex.example

import android.app.Activity
import android.os.Looper
import com.galvovex.ttsplugin.TtsPlugin
import com.galvovex.unimp.uni_mini_program_plugin.UniMiniProgramPlugin
import com.iflytek.cloud.SpeechRecognizer
import io.dcloud.feature.sdk.DCUniMPSDK
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

/** One stand-in engine with both plugins attached to it and to a Robolectric activity. */
class Host {
  val messenger = BinaryMessenger()
  /**
   * setup() drives the activity to resumed, so the plugins attach to an activity in the state a
   * running app would have.
   */
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)
  /**
   * Both plugins must implement ActivityAware: the casts in init and detach throw
   * ClassCastException otherwise.
   */
  private val plugins = listOf<FlutterPlugin>(TtsPlugin(), UniMiniProgramPlugin())

  /**
   * Engine first, then activity, the order Flutter uses; detach undoes them in reverse.
   */
  init {
    plugins.forEach {
      it.onAttachedToEngine(binding)
      (it as ActivityAware).onAttachedToActivity(ActivityPluginBinding(activity))
    }
  }

  /** The Dart app calls [method] on [channel]; the reply is printed when it comes. */
  fun call(channel: String, method: String, arguments: Any? = null) =
    Reply("$channel $method").also { messenger.callFromDart(channel, method, arguments, it) }

  fun detach() = plugins.forEach {
    (it as ActivityAware).onDetachedFromActivity()
    it.onDetachedFromEngine(binding)
  }
}

/**
 * text stays null until the plugin answers, which lets tests tell a pending reply from an answered
 * one; a later answer overwrites it.
 */
class Reply(private val label: String) : MethodChannel.Result {
  var text: String? = null

  private fun answer(text: String) {
    this.text = text
    println("$label -> $text")
  }

  override fun success(result: Any?) = answer("success $result")
  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer("error $errorCode $errorMessage")
  override fun notImplemented() = answer("notImplemented")
}

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  /** JSON text as Flutter hands it to Kotlin: object to Map, array to List. */
  private fun dart(json: String): Any? = fromJson(if (json.isBlank()) null else JSONTokener(json).nextValue())

  /**
   * JSONObject.NULL becomes plain null, as Flutter's codec hands Kotlin; e.g. {"a":[1,null]} gives
   * mapOf("a" to listOf(1, null)).
   */
  private fun fromJson(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
  }

  /**
   * Splits off the first word: "ttsplugin ttsPlay {}" gives ("ttsplugin", "ttsPlay {}"), and a
   * single word gives (word, "").
   */
  private fun words(text: String) = text.trim().split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }

  @Test
  fun run() {
    ShadowLog.stream = System.out
    val host = Host()
    val sdk = DCUniMPSDK.getInstance()
    // Without -Dcalls the path is relative to the working directory.
    File(System.getProperty("calls") ?: "example/calls.txt").forEachLine { line ->
      if (line.isBlank() || line.startsWith("#")) return@forEachLine
      println("> $line")
      val (word, rest) = words(line)
      val (second, tail) = words(rest)
      // Lines are "dart <method> <json>" (Dart's answer when a plugin calls <method>), "mic
      // <text>", "unimp <appid> <event> <json>", "menu <appid> <id>", "close <appid>", "wait"
      // (runs every queued main-looper task, delayed ones too), or "<channel> <method> <json>";
      // left-out JSON is null.
      when (word) {
        "dart" -> host.messenger.dartAnswers[second] = dart(tail)
        "mic" -> SpeechRecognizer.hear(rest)
        "unimp" -> words(tail).let { (event, data) -> sdk.sendEvent(second, event, dart(data)) }
        "menu" -> sdk.tapMenu(second, tail)
        "close" -> sdk.close(second)
        "wait" -> shadowOf(Looper.getMainLooper()).runToEndOfTasks()
        else -> host.call(word, second, dart(tail))
      }
    }
    host.detach()
  }
}
