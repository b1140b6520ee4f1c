// Stand-in for the DCloud uni-MP SDK's host (no registry serves the SDK, and it is the host program
// that runs mini programs): it releases wgt files, opens mini programs from their released copy,
// and carries their events, capsule-menu taps and closes (sendEvent, tapMenu, close: the mini
// program's side, for the host and tests).
package io.dcloud.feature.sdk

import android.content.Context
import io.dcloud.feature.sdk.Interface.IUniMP
import io.dcloud.feature.unimp.DCUniMPJSCallback
import io.dcloud.feature.unimp.config.UniMPOpenConfiguration
import io.dcloud.feature.unimp.config.UniMPReleaseConfiguration
import org.json.JSONObject
import java.io.File

data class MenuActionSheetItem(val title: String, val id: String)

class DCSDKInitConfig private constructor(val settings: Map<String, Any>) {
  @Suppress("UNCHECKED_CAST")
  val menuActionSheetItems get() = settings["menuActionSheetItems"] as List<MenuActionSheetItem>? ?: emptyList()

  class Builder {
    private val settings = mutableMapOf<String, Any>()
    fun setCapsule(capsule: Boolean) = apply { settings["capsule"] = capsule }
    fun setMenuDefFontSize(size: String) = apply { settings["menuDefFontSize"] = size }
    fun setMenuDefFontColor(color: String) = apply { settings["menuDefFontColor"] = color }
    fun setMenuDefFontWeight(weight: String) = apply { settings["menuDefFontWeight"] = weight }
    fun setEnableBackground(enable: Boolean) = apply { settings["enableBackground"] = enable }
    fun setMenuActionSheetItems(items: List<MenuActionSheetItem>) = apply { settings["menuActionSheetItems"] = items.toList() }
    fun build() = DCSDKInitConfig(settings.toMap())
  }
}

fun interface MenuButtonClickCallBack {
  fun onClick(appid: String?, menuId: String?)
}

fun interface UniMPOnCloseCallBack {
  fun onClose(appid: String?)
}

fun interface OnUniMPEventCallBack {
  fun onEvent(appid: String?, event: String?, data: Any?, callback: DCUniMPJSCallback?)
}

fun interface ReleaseCallBack {
  fun onCallBack(code: Int, message: Any?)
}

class DCUniMPSDK private constructor() {
  private var context: Context? = null
  private var config: DCSDKInitConfig? = null
  private var menuCallBack: MenuButtonClickCallBack? = null
  private var closeCallBack: UniMPOnCloseCallBack? = null
  private var eventCallBack: OnUniMPEventCallBack? = null
  /** The mini programs opened and not closed, by appid. */
  val opened = mutableMapOf<String?, IUniMP>()

  fun initialize(context: Context?, config: DCSDKInitConfig) {
    this.context = context
    this.config = config
  }

  fun setDefMenuButtonClickCallBack(callBack: MenuButtonClickCallBack) {
    menuCallBack = callBack
  }

  fun setUniMPOnCloseCallBack(callBack: UniMPOnCloseCallBack) {
    closeCallBack = callBack
  }

  fun setOnUniMPEventCallBack(callBack: OnUniMPEventCallBack) {
    eventCallBack = callBack
  }

  private fun releasedCopy(appid: String?) = context?.let { File(it.filesDir, "unimp/$appid/app.wgt") }

  /** Code 1 when config.wgtPath names a readable file, which becomes appid's released copy. */
  fun releaseWgtToRunPath(appid: String?, config: UniMPReleaseConfiguration, callBack: ReleaseCallBack) {
    val wgt = File(config.wgtPath ?: "")
    val copy = releasedCopy(appid)
    if (copy == null || !wgt.isFile || !wgt.canRead()) {
      callBack.onCallBack(-1, "cannot release ${config.wgtPath}")
    } else {
      wgt.copyTo(copy, overwrite = true)
      callBack.onCallBack(1, "released")
    }
  }

  fun openUniMP(context: Context?, appid: String?) = openUniMP(context, appid, UniMPOpenConfiguration())

  fun openUniMP(context: Context?, appid: String?, configuration: UniMPOpenConfiguration): IUniMP {
    val copy = checkNotNull(releasedCopy(appid)) { "DCUniMPSDK is not initialized" }
    check(copy.isFile) { "$appid has not been released" }
    return IUniMP(appid, configuration).also { opened[appid] = it }
  }

  fun openUniMPForX(context: Context?, appid: String?, configuration: UniMPOpenConfiguration, json: JSONObject) =
    openUniMP(context, appid, configuration)

  internal fun closed(unimp: IUniMP) {
    opened.remove(unimp.appid, unimp)
    closeCallBack?.onClose(unimp.appid)
  }

  /** The running mini program [appid] sends [event]; returns the JS callback that gets the answer. */
  fun sendEvent(appid: String, event: String, data: Any?): DCUniMPJSCallback {
    val callback = DCUniMPJSCallback(appid)
    if (opened[appid] != null) eventCallBack?.onEvent(appid, event, data, callback)
    return callback
  }

  /** The user taps the capsule menu item [menuId] of the running mini program [appid]. */
  fun tapMenu(appid: String, menuId: String) {
    if (opened[appid] != null && config?.menuActionSheetItems?.any { it.id == menuId } == true) {
      menuCallBack?.onClick(appid, menuId)
    }
  }

  /** The user closes the mini program [appid]. */
  fun close(appid: String) {
    opened[appid]?.closeUniMP()
  }

  companion object {
    private val instance = DCUniMPSDK()

    fun getInstance() = instance
  }
}
