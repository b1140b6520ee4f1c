// Stand-in for the DCloud uni-MP SDK's handle of a running mini program (no registry serves the
// SDK, and it is the host that runs mini programs): it keeps and prints its state and the events sent to it.
package io.dcloud.feature.sdk.Interface

import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.unimp.config.UniMPOpenConfiguration

class IUniMP internal constructor(val appid: String?, val configuration: UniMPOpenConfiguration) {
  var isRuning = true
    private set
  var isShowing = true
    private set

  /** The events sent to the mini program, each with its data. */
  val events = mutableListOf<Pair<String, Any?>>()

  init {
    println("unimp $appid opened at ${configuration.path} extraData=${configuration.extraData} arguments=${configuration.arguments}")
  }

  fun showUniMP() = show(true)

  fun hideUniMP() = show(false)

  private fun show(showing: Boolean): Boolean {
    isShowing = showing
    println("unimp $appid " + if (showing) "shown" else "hidden")
    return true
  }

  fun sendUniMPEvent(event: String, data: Any?): Boolean {
    println("unimp $appid <- event $event $data")
    events.add(event to data)
    return true
  }

  fun closeUniMP(): Boolean {
    if (!isRuning) return false
    isRuning = false
    isShowing = false
    println("unimp $appid closed")
    DCUniMPSDK.getInstance().closed(this)
    return true
  }
}
