// Stand-in for the Flutter engine's FlutterPlugin API (the engine is not available here): the
// binding hands a plugin the application context and the messenger that carries its channels.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
  fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding)
  fun onDetachedFromEngine(binding: FlutterPluginBinding)

  /**
   * Flutter's binding also carries the engine, texture and platform-view registries and assets;
   * this stub has only these two.
   */
  class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)
}
