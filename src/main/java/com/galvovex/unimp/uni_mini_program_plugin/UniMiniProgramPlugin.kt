/*
 * Bridges a Flutter app and the DCloud uni mini program SDK over the "uni_mini_program_plugin"
 * method channel. Flutter calls arrive in onMethodCall, which opens mini programs (from a wgt
 * package or by app id), shows or hides them and pushes login and logout events. Each opened
 * handle is stored in mapOfIUniMPS under its app id. initUniAppSDK registers SDK callbacks: the
 * close callback drops entries from that map, and the event callback turns mini program events
 * into channel calls back to Flutter, whose replies go to the mini program's JS callback. Several
 * events first bring the host activity forward with safeLaunchHost and hide the mini program, and
 * the activity reference follows the Flutter activity lifecycle.
 */
package com.galvovex.unimp.uni_mini_program_plugin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import io.dcloud.common.adapter.util.Logger
import io.dcloud.feature.sdk.DCSDKInitConfig
import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.sdk.Interface.IUniMP
import io.dcloud.feature.sdk.MenuActionSheetItem
import io.dcloud.feature.unimp.DCUniMPJSCallback
import io.dcloud.feature.unimp.config.UniMPOpenConfiguration
import io.dcloud.feature.unimp.config.UniMPReleaseConfiguration
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import org.json.JSONObject

class UniMiniProgramPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private var channel: MethodChannel? = null
  /**
   * Set when attached to the engine and used for SDK initialization, for opening by app id and for
   * starting the host activity.
   */
  private var applicationContext: Context? = null
  /**
   * Current Flutter activity, null while detached or during a configuration change; the remote
   * open path and safeLaunchHost depend on it.
   */
  private var mActivity: Activity? = null
  /**
   * Open mini program handles keyed by app id; the key type allows null, so an open with no appId
   * stores its handle under null. A later open of the same id replaces the handle, and the SDK
   * close callback removes it.
   */
  private val mapOfIUniMPS: MutableMap<String?, IUniMP> = mutableMapOf()

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    applicationContext = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "uni_mini_program_plugin")
    channel!!.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "openRemoteUniApp" -> {
        try {
          // Any of these four arguments may be null; arguments is read as a JSON object string
          // whose keys become extra data.
          val appid = call.argument<String>("appId")
          var wgtPath = call.argument<String>("wgtPath")
          var uniappPath = call.argument<String>("uniappPath")
          val arguments = call.argument<String>("arguments")
          val unimpConfiguration = UniMPReleaseConfiguration()
          unimpConfiguration.wgtPath = wgtPath
          unimpConfiguration.password = "WGT_PASSWORD_PLACEHOLDER"
          // The lambda receives the release outcome; only code 1 leads to opening with the
          // caller's data, and any other code falls to the fixed open below.
          DCUniMPSDK.getInstance().releaseWgtToRunPath(appid, unimpConfiguration
          ) { code, message ->
            // 1 means the wgt package was released successfully
            if (code == 1) {
              try {
                val unimpConfiguration = UniMPOpenConfiguration()
                unimpConfiguration.extraData.put("darkmode", "auto")
                if (!arguments.isNullOrEmpty()) {
                  var jsonObject: JSONObject = JSONObject(arguments)
                  // Keys are copied after darkmode, so an arguments string like
                  // {"darkmode":"light","uid":7} overrides auto and adds uid. A malformed string
                  // throws in the JSONObject constructor and is caught below, so nothing opens.
                  val keys: Iterator<String> = jsonObject.keys()
                  while (keys.hasNext()) {
                    val next = keys.next()
                    unimpConfiguration.extraData.put(next, jsonObject.get(next))
                  }
                }
                if (uniappPath != null){
                  // The raw arguments string is appended as a query value, e.g. pages/index/index
                  // with {"a":1} gives pages/index/index?arguments={"a":1}; without uniappPath the
                  // path is left unset.
                  unimpConfiguration.path = "$uniappPath?arguments=$arguments"
                }
                // Uses the activity when one is attached, otherwise the application context; an
                // empty JSONObject is passed as the last argument.
                val mHandlerManager: IUniMP = DCUniMPSDK.getInstance().openUniMPForX(mActivity ?: applicationContext, appid, unimpConfiguration, JSONObject())
                mapOfIUniMPS.put(appid, mHandlerManager)
              } catch (e: Exception) {
                e.printStackTrace()
              }
            } else {
              // 解包失败，给出提示
              val errmessage = "$appid" + "释放wgt失败"
              Logger.e(errmessage)
              try {
                val configuration = UniMPOpenConfiguration()
                configuration.extraData.put("darkmode", "auto")
                configuration.arguments.put("action1", "12345678")
                configuration.path = "pages/login/login?action=666"
                // Opens the same app id with a fixed login page path and a fixed argument instead
                // of the caller's path and data.
                var mHandlerManager:IUniMP = DCUniMPSDK.getInstance().openUniMP(mActivity ?: applicationContext, appid, configuration)
                mapOfIUniMPS.put(appid, mHandlerManager)
              } catch (e: Exception) {
                e.printStackTrace()
              }
            }
          }
        } catch (e: Exception) {
          e.printStackTrace()
        }
        // Replies true whatever happens above, since every exception is only printed.
        result.success(true)
      }
      "loginCallBack" -> {
        val appId =  call.argument<String>("appId")
        // Brings the mini program forward, then sends the same userInfo payload under both event
        // names; an unknown appId makes each step a no-op.
        mapOfIUniMPS[appId]?.showUniMP()
        mapOfIUniMPS[appId]?.sendUniMPEvent(
          "onLogin", UniAppResultUtils.getJsonResult(
            call.argument("userInfo")
          )
        )
        mapOfIUniMPS[appId]?.sendUniMPEvent(
          "login", UniAppResultUtils.getJsonResult(
            call.argument("userInfo")
          )
        )

        result.success(true)
      }
      "initUniAppSDK" -> {
        initUniAppSDK()
        result.success(true)
      }
      "openUniApp" -> {
        try {
          val appId =  call.argument<String>("appId")
          // Unlike the remote path, this always uses the application context. When the open
          // fails, the map keeps its old handle and Flutter gets the error.
          val mHandlerManager = DCUniMPSDK.getInstance().openUniMP(applicationContext,appId)
          mapOfIUniMPS.put(appId, mHandlerManager)
          result.success(true)
        }catch (e: Exception){ result.error("openUniApp", e.message, null) }
      }
      "hideUniApp" -> {
        // Here the call's arguments are the app id itself, converted with toString; with no
        // arguments nothing happens and true is still returned.
        call.arguments?.let{
          mapOfIUniMPS[it.toString()]?.hideUniMP()
        }
        result.success(true)
      }
      "showUniApp" -> {
        call.arguments?.let{
          mapOfIUniMPS[it.toString()]?.showUniMP()
        }
        result.success(true)
      }
      "getPlatformVersion" -> {
        result.success("Android ${Build.VERSION.RELEASE}")
      }
      "logoutUniApp" -> {
        val values = mapOfIUniMPS.values
        for ( unimp in values ){
          // Only running mini programs get the event.
          if( true == unimp.isRuning ){
            unimp.sendUniMPEvent(
              "onLogout", ""
            )
          }
        }
        result.success(true)
      }
      else -> {
        result.notImplemented()
      }
    }
  }

  private fun initUniAppSDK(){
    // A single menu entry whose id, exit, is matched in the menu click callback below.
    val item: MenuActionSheetItem = MenuActionSheetItem("关闭小程序", "exit")
    val sheetItems: MutableList<MenuActionSheetItem> = ArrayList()
    sheetItems.add(item)
    val initConfig = DCSDKInitConfig.Builder()
      .setCapsule(true)
      .setMenuDefFontSize("16px")
      .setMenuDefFontColor("#2D2D2D")
      .setMenuDefFontWeight("normal")
      .setEnableBackground(true)
      .setMenuActionSheetItems(sheetItems)
      .build()

    // The callbacks set after initialize all read mapOfIUniMPS, so they act only on handles opened
    // through this plugin.
    DCUniMPSDK.getInstance().initialize(applicationContext, initConfig)
    DCUniMPSDK.getInstance().setDefMenuButtonClickCallBack { appid: String?, menuId: String? ->
      if (menuId == "exit") {
        appid?.let {
          // Exit hides the mini program rather than closing it, so its handle stays in the map.
          mapOfIUniMPS[it]?.hideUniMP()
        }
      }
    }
    DCUniMPSDK.getInstance()
      .setUniMPOnCloseCallBack { appId ->
        Log.e("unimp", "$appId" + "被关闭了")
        // Keeps the map limited to handles that have not been closed; the loop in
        // onDetachedFromEngine relies on this.
        mapOfIUniMPS.remove(appId)
      }

    // 特定数据的回调
    DCUniMPSDK.getInstance()
      .setOnUniMPEventCallBack { appid: String?, event: String?, data: Any?, callback: DCUniMPJSCallback? ->
          if (event == "getLocation") {
            // Each branch forwards one event to Flutter, and their error and notImplemented
            // handlers are empty, so in those cases the JS callback is never invoked. For
            // getLocation the host comes forward and the mini program hides before Flutter is
            // asked; the reply is turned to text and wrapped as JSON.
            safeLaunchHost()
            mapOfIUniMPS[appid]?.hideUniMP()

            channel?.invokeMethod("getLocation", appid, object : Result {
              override fun success(result: Any?) {
                val text: String? = result?.toString()
                callback?.invoke(UniAppResultUtils.getJsonResult(text))
              }

              override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
              override fun notImplemented() {}
            })
          }

          if (event == "isLogin") {
            channel?.invokeMethod("getUserInfo", appid, object : Result {
              override fun success(result: Any?) {
                // True only for a non-null reply with non-empty text; a null or "" reply gives
                // false.
                callback?.invoke(UniAppResultUtils.getSimpleResult(result != null && result.toString().isNotEmpty()))
              }

              override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
              override fun notImplemented() {}
            })
          }

          if (event == "openUniApp") {
            channel?.invokeMethod("openUniApp", data, object : Result {
              override fun success(result: Any?) {
                callback?.invoke(UniAppResultUtils.getSimpleResult(true))
              }

              override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
              override fun notImplemented() {}
            })
          }

          if (event == "openNewsDetail") {
            var args: MutableMap<Any?, Any?> = mutableMapOf()
            // Only map data switches to the host and gains a uniMPId entry; any other data sends
            // an empty map and leaves the mini program in front.
            if( data != null && data is Map<*, *>){
              safeLaunchHost()
              mapOfIUniMPS[appid]?.hideUniMP()
              args = data.toMutableMap()
              args["uniMPId"] = appid
            }
            channel?.invokeMethod("openNewsDetail", args, object : Result {
              override fun success(result: Any?) {
                callback?.invoke(UniAppResultUtils.getSimpleResult(true))
              }

              override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
              override fun notImplemented() {}
            })
          }

          if (event == "appShare") {
            channel?.invokeMethod("uniAppShare", data, object : Result {
              override fun success(result: Any?) {
                callback?.invoke(UniAppResultUtils.getSimpleResult(true))
              }

              override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
              override fun notImplemented() {}
            })
          }

          if (event == "login") {
            safeLaunchHost()
            mapOfIUniMPS[appid]?.hideUniMP()
            // No reply is awaited and the JS callback is not used for this event.
            channel?.invokeMethod("uniAppLogin", appid)
          }

          if (event == "getAppMark") {
            channel?.invokeMethod("getScheme", appid, object : Result {
              override fun success(result: Any?) {
                // The reply goes back as text, or null when Flutter returns null.
                callback?.invoke(UniAppResultUtils.getSimpleResult(result?.toString()))
              }

              override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
              override fun notImplemented() {}
            })
          }

          if (event == "openMini") {
            channel?.invokeMethod("openMini", data, object : Result {
              override fun success(result: Any?) {
                callback?.invoke(UniAppResultUtils.getSimpleResult(true))
              }

              override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
              override fun notImplemented() {}
            })
          }

          if (event == "makePhoneCall") {
            channel?.invokeMethod("makePhoneCall", data, object : Result {
              override fun success(result: Any?) {
                callback?.invoke(UniAppResultUtils.getSimpleResult(true))
              }

              override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
              override fun notImplemented() {}
            })
          }

          if (event == "getUserInfo") {
            // Same channel method as isLogin, but the raw reply goes back as JSON instead of a
            // boolean.
            channel?.invokeMethod("getUserInfo", appid, object : Result {
              override fun success(result: Any?) {
                callback?.invoke(UniAppResultUtils.getJsonResult(result))
              }

              override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
              override fun notImplemented() {}
            })
          }

      }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Closes only running mini programs; the map is not cleared here, since the close callback
    // removes each entry; the loop therefore goes over a copy.
    val values = mapOfIUniMPS.values.toList()
    for ( unimp in values ){
      if( true == unimp.isRuning ){
        unimp.closeUniMP()
      }
    }
    // With the handler removed and channel cleared, later SDK events skip their channel calls.
    channel?.setMethodCallHandler(null)
    channel = null
  }


  // Brings the host activity back to the front
  fun safeLaunchHost(){
    // Does nothing unless both an activity and the application context are present; the activity's
    // class is the launch target.
    mActivity?.let { activity ->
      applicationContext?.let { context ->
        val launchIntent = Intent(context, activity.javaClass)
        // NEW_TASK is needed to start from the application context, and REORDER_TO_FRONT brings an
        // existing instance of the activity forward instead of creating one.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          launchIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
        }
        context.startActivity(launchIntent)
      }
    }
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // Kept until the activity detaches, and taken again when it is recreated.
    mActivity = binding.activity
  }

  override fun onDetachedFromActivity() { mActivity = null }

  /**
   * Cleared during configuration changes and set again on reattach, so opens in between fall back
   * to the application context and safeLaunchHost does nothing.
   */
  override fun onDetachedFromActivityForConfigChanges() { mActivity = null }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) { mActivity = binding.activity }
}
