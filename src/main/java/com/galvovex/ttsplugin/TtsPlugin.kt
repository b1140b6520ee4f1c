/*
 * Bridges a Flutter method channel named ttsplugin to a native speech synthesizer and speech
 * recognizer, and onMethodCall dispatches each call by its method name. All state lives in the
 * companion object. That is why the fresh handler made in onAttachedToEngine sees the activity
 * stored by the instance that gets the activity lifecycle callbacks. initAppId must come first:
 * until it runs, mTts and mIat are null, most commands quietly do nothing but still answer, and
 * ttsPlay answers an error. Playback and recognition outcomes go to TtsSynthesizerListener and
 * TtsRecognizerListener.
 */
package com.galvovex.ttsplugin

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log

import com.iflytek.cloud.ErrorCode
import com.iflytek.cloud.SpeechConstant
import com.iflytek.cloud.SpeechRecognizer
import com.iflytek.cloud.SpeechSynthesizer
import com.iflytek.cloud.SpeechUtility

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** TtsPlugin
 * 简述：科大讯飞-语音合成插件,语音播放只做文本转语音播放，不做记录存储，
 * 相关逻辑请小程序端自行判断做处理
 * 本地语音播放建议采用audioPlayer 插件进行播放
 * */
class TtsPlugin: FlutterPlugin, MethodCallHandler , ActivityAware{

  /**
   * Shared by every TtsPlugin instance; voicer is the fallback voice for ttsPlay, and mEngineType
   * decides which branch setParam takes.
   */
  companion object {
    private const val voicer = "aisxping"
    private const val mEngineType = "cloud"
    private var mTts: SpeechSynthesizer? = null
    private var mIat: SpeechRecognizer? = null
    private var mApplication: Application? = null
    private var mActivity: Activity? = null
    /**
     * Reassigned on each onAttachedToEngine call.
     */
    var channel: MethodChannel? = null


    /**
     * Prefers the application context stored at engine attach, and falls back to the activity only
     * when none is stored, also remembering that activity's application. createUtility runs before
     * either engine is built and gets the string "appid=" plus appID, e.g. "abc" gives "appid=abc"
     * and null gives "appid=null". Each call builds new engines and overwrites mTts and mIat.
     */
    fun initSpeechSynthesizer(activity: Activity?, appID: String?) {
      var context: Context? = mApplication?.applicationContext
      if (context == null) {
        context = activity
        mApplication = activity?.application
      }
      SpeechUtility.createUtility(context, "appid=${appID}")
      // 1.创建 SpeechSynthesizer 对象, 第二个参数：本地合成时传 InitListener mTts
      mTts = SpeechSynthesizer.createSynthesizer(context) { code ->
        if (code != ErrorCode.SUCCESS) {
          // The init callback only logs, so a failed init is not reported back over the channel.
          Log.i("ttsPlugin", "初始化失败,错误码：$code")
        } else {
          // 初始化成功，之后可以调用startSpeaking 方法
          // 注：有的开发者在 onCreate 方法中创建完合成对象之后马上就调用
          // startSpeaking 进行合成，正确的做法是将初始化合成对象独立于合成动作
          // 之后，在需要合成时调用startSpeaking 方法
          // 这样可以用最快的速率合成语音，大大缓解用户等待的时间
          Log.i("ttsPlugin", "初始化成功")
        }
      }

      //语音识别对象
      mIat = SpeechRecognizer.createRecognizer(context) { code ->
        if (code != ErrorCode.SUCCESS) {
          // Uses the same tag and text as the synthesizer callback, so the two engines' logs look
          // alike.
          Log.i("ttsPlugin", "初始化失败,错误码：$code")
        } else {
          Log.i("ttsPlugin", "初始化成功")
        }
      }

      //合成参数设置
      setParam()

    }

    /**
     * 参数设置
     */
    private fun setParam() {
      // 清空参数
      mTts?.setParameter(SpeechConstant.PARAMS, null)
      // 根据合成引擎设置相应参数
      if (mEngineType == "cloud") {
        // mEngineType is the constant "cloud", so this branch is the one that runs.
        mTts?.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD)
        //设置合成音调
        mTts?.setParameter(SpeechConstant.PITCH, "50")
        // Pitch and volume are fixed here; voice and speed are set on every ttsPlay call, after
        // this reset.
        mTts?.setParameter(SpeechConstant.VOLUME, "50")
      } else {
        mTts?.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_LOCAL);
        // 设置本地合成发音人 voicer为空，默认通过语音+界面指定发音人。
        mTts?.setParameter(SpeechConstant.VOICE_NAME, "");
      }

      //设置播放器音频流类型
      mTts?.setParameter(SpeechConstant.STREAM_TYPE, "3")
      // 设置播放合成音频打断音乐播放，默认为true
      mTts?.setParameter(SpeechConstant.KEY_REQUEST_FOCUS, "false")
    }

  }


  /// The MethodChannel that will the communication between Flutter and native Android
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // Each attach replaces the shared channel and hands it a fresh TtsPlugin as handler.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "ttsplugin")
    channel?.setMethodCallHandler(TtsPlugin())
    // The cast throws if applicationContext is not an Application; initSpeechSynthesizer uses this
    // value before trying the activity.
    mApplication = flutterPluginBinding.applicationContext as Application
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "getPlatformVersion" -> {
        result.success("Android ${Build.VERSION.RELEASE}")
      }
      "initAppId" -> {
        // 初始化appid
        val appId: String? = call.arguments<String>()
        // A null appId still goes ahead, and the call answers true before the engines' init
        // callbacks report anything.
        initSpeechSynthesizer(mActivity, appId)
        result.success(true)
      }
      "ttsSpeechRecognizerStart" -> {
        //开始语音识别
        mIat?.setParameter(SpeechConstant.CLOUD_GRAMMAR, null);
        mIat?.setParameter(SpeechConstant.SUBJECT, null);
        //设置返回结果格式，目前支持json,xml以及plain 三种格式，其中plain为纯听写文本内容
        mIat?.setParameter(SpeechConstant.RESULT_TYPE, "plain");
        //引擎类型
        mIat?.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);
        // 设置语言
        mIat?.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
        // 设置语言区域
        mIat?.setParameter(SpeechConstant.ACCENT, "mandarin");
        // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        // 取值范围{1000~10000}
        mIat?.setParameter(SpeechConstant.VAD_BOS, "4000");
        // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入，
        // 自动停止录音，范围{0~10000}
        mIat?.setParameter(SpeechConstant.VAD_EOS, "1000");
        // 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        mIat?.setParameter(SpeechConstant.ASR_PTT, "0");
        //开始录音
        mIat?.startListening(TtsRecognizerListener())

        // Answers an empty string at once; recognized text goes to the TtsRecognizerListener
        // instead.
        result.success("")
      }
      "ttsSpeechRecognizerStop" -> {
        //停止语音识别
        mIat?.stopListening()
        result.success(true)
      }
      "ttsPlay" -> {
        // The arguments are read from a map, and any missing key reads as null.
        val text: String? = call.argument<String>("text")
        var voiceName: String? = call.argument<String>("voiceName")
        var speed = call.argument<String>("speed")
        //默认语速为50
        if (speed == null) {
          // Default speed is "50".
          speed = "50";
        }
        val isBoy = call.argument<Boolean>("isBoy") ?: false //是否是男孩音色
        Log.i("科大讯飞语音播放插件", "要播报语音了  $text")
        // An explicit voiceName wins; otherwise isBoy picks the voice. For example, {isBoy: true}
        // gives "vixf", {} gives voicer, and {voiceName: "x", isBoy: true} keeps "x".
        voiceName = voiceName ?: if (isBoy) "vixf" else voicer
        //设置发音人
        mTts?.setParameter(SpeechConstant.VOICE_NAME, voiceName);
        //设置合成语速
        mTts?.setParameter(SpeechConstant.SPEED, speed)

        // Voice and speed were already written to mTts above, so they stay set even when text is
        // null.
        if (text != null && mTts != null) {
          // An utterance in progress is stopped first, so only the new text plays.
          if (mTts?.isSpeaking == true) {
            mTts?.stopSpeaking()
          }
          // result is handed to the listener instead of being answered here.
          mTts?.startSpeaking(text, TtsSynthesizerListener(result, isBoy, voiceName, speed))
        } else {
          // Without text, or before initAppId made the synthesizer, nothing is spoken.
          result.error("ttsPlay", if (text == null) "no text" else "initAppId has not been called", null)
        }
      }
      "ttsStop" -> {
        //停止播放
        mTts?.stopSpeaking()
        // Answers true even when mTts is null.
        result.success(true)
      }
      "ttsPause" -> {
        //暂停播放
        mTts?.pauseSpeaking()
        // Like ttsStop, answers true whether or not anything was paused.
        result.success(true)
      }
      "ttsResume" -> {
        //重新播放
        mTts?.resumeSpeaking()
        // Answers true without checking whether anything was paused.
        result.success(true)
      }
      else -> {
        // Unknown method names are answered notImplemented.
        result.notImplemented()
      }
    }
  }

  /**
   * Only logs; the channel, engines and stored application in the companion object stay set.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    Log.i("ttsPlugin", "onDetachedFromEngine")
  }

  override fun onDetachedFromActivity() {
    Log.i("ttsPlugin", "onDetachedFromActivity")
    // mActivity matters only to a later initAppId, which falls back to it when no application is
    // stored.
    mActivity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    Log.i("ttsPlugin", "onReattachedToActivityForConfigChanges")
    // Restores the activity cleared by onDetachedFromActivityForConfigChanges.
    mActivity = binding.activity
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    mActivity = binding.activity
  }

  override fun onDetachedFromActivityForConfigChanges() {
    Log.i("ttsPlugin", "onDetachedFromActivityForConfigChanges")
    mActivity = null
  }

}
