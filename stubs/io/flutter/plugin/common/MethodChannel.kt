// Stand-in for the Flutter engine's method channels (BinaryMessenger, MethodChannel, MethodCall;
// the engine is not available here). Calls go between a channel's Kotlin handler and the Dart
// side, which the host plays: it calls a channel with callFromDart and sets dartAnswers.
package io.flutter.plugin.common

import org.json.JSONObject

class BinaryMessenger {
  private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

  /** What the Dart app answers to a method that a plugin calls; a method with none gets notImplemented. */
  val dartAnswers = mutableMapOf<String, Any?>()

  /** Every call that a plugin made into Dart, in order. */
  val dartCalls = mutableListOf<MethodCall>()

  fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
    if (handler == null) handlers.remove(channel) else handlers[channel] = handler
  }

  /** The Dart app calls [method] on [channel]; an exception thrown by the handler becomes an error reply. */
  fun callFromDart(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
    val handler = handlers[channel] ?: return result.notImplemented()
    try {
      handler.onMethodCall(MethodCall(method, arguments), result)
    } catch (e: Exception) {
      result.error("error", e.toString(), null)
    }
  }

  fun send(channel: String, call: MethodCall, callback: MethodChannel.Result?) {
    println("dart <- $channel ${call.method} ${call.arguments}")
    dartCalls.add(call)
    // The reply comes back at once, inside this call, unlike Flutter, where the Dart answer
    // arrives later and asynchronously.
    if (call.method in dartAnswers) callback?.success(dartAnswers[call.method]) else callback?.notImplemented()
  }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  interface Result {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
  }

  fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

  fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) =
    messenger.send(name, MethodCall(method, arguments), callback)
}

@Suppress("UNCHECKED_CAST")
class MethodCall(val method: String, val arguments: Any?) {
  fun <T> arguments(): T? = arguments as T?

  fun <T> argument(key: String): T? = when (arguments) {
    is Map<*, *> -> arguments[key]
    is JSONObject -> arguments.opt(key)
    else -> null
  } as T?
}
