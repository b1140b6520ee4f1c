// Stand-in for the DCloud uni-MP SDK's JS callback (no registry serves the SDK): what the mini
// program's JavaScript receives in answer to an event it sent; printed and kept.
package io.dcloud.feature.unimp

class DCUniMPJSCallback(private val appid: String?) {
  val received = mutableListOf<Any?>()

  fun invoke(data: Any?) {
    println("unimp $appid <- callback $data")
    received.add(data)
  }
}
