// Stand-in for the DCloud uni-MP SDK's release and open configurations (no registry serves the SDK).
package io.dcloud.feature.unimp.config

import org.json.JSONObject

class UniMPReleaseConfiguration {
  var wgtPath: String? = null
  var password: String? = null
}

class UniMPOpenConfiguration {
  val extraData = JSONObject()
  val arguments = JSONObject()
  var path: String? = null
}
