// Stand-in for the Flutter engine's ActivityAware and ActivityPluginBinding (the engine is not
// available here): the host tells a plugin which activity it runs in.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

interface ActivityAware {
  fun onAttachedToActivity(binding: ActivityPluginBinding)
  fun onDetachedFromActivityForConfigChanges()
  fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
  fun onDetachedFromActivity()
}

/**
 * Flutter's ActivityPluginBinding is an interface that also takes result and permission listeners;
 * this stub holds only the activity.
 */
class ActivityPluginBinding(val activity: Activity)
