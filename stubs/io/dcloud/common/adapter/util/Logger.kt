// Stand-in for the DCloud uni-MP SDK's Logger (no registry serves the SDK): writes through android.util.Log.
package io.dcloud.common.adapter.util

import android.util.Log

object Logger {
  fun e(msg: String) {
    Log.e("DCUniMP", msg)
  }
}
