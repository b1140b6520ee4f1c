/*
 * Drives the uni_mini_program_plugin channel through Host, and plays the mini program's side
 * through the DCUniMPSDK singleton with sendEvent, tapMenu and close. init initializes the SDK
 * before every test, and most tests then open app A from example/demo.wgt. opened() reads A's
 * current handle from sdk.opened, and any later open of A replaces that handle. Events, menu taps
 * and closes reach the plugin only while A is in sdk.opened.
 */
package com.galvovex.unimp.uni_mini_program_plugin

import android.os.Build
import com.galvovex.example.Host
import io.dcloud.feature.sdk.DCUniMPSDK
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UniMiniProgramPluginTest {
  private val host = Host()
  private val sdk = DCUniMPSDK.getInstance()

  private fun unimp(method: String, arguments: Any? = null) = host.call("uni_mini_program_plugin", method, arguments).text

  /**
   * Any extra pairs are spread into the argument map after appId and wgtPath.
   */
  private fun openRemote(wgtPath: String = "example/demo.wgt", vararg more: Pair<String, String>) =
    unimp("openRemoteUniApp", mapOf("appId" to "A", "wgtPath" to wgtPath, *more))

  /**
   * getValue throws when A is not open.
   */
  private fun opened() = sdk.opened.getValue("A")

  @Before
  fun init() {
    // Without initialize the SDK has no context. In that state, releasing always reports -1 and
    // openUniMP throws.
    assertEquals("success true", unimp("initUniAppSDK"))
  }

  @Test
  fun attachedChannelAnswersPlatformVersion() {
    assertEquals("success Android ${Build.VERSION.RELEASE}", unimp("getPlatformVersion"))
  }

  @Test
  fun capsuleMenuExitHides() {
    openRemote()
    // tapMenu reaches the plugin only for an id among the configured menu items. So this also
    // shows the plugin registers an exit item.
    sdk.tapMenu("A", "exit")
    assertFalse(opened().isShowing)
  }

  @Test
  fun openRemoteReleasesAndOpensWithTheArguments() {
    assertEquals("success true", openRemote(more = arrayOf("uniappPath" to "pages/index/index", "arguments" to "{\"id\":7}")))
    // The arguments JSON is appended to the path as a query, and its fields are merged into
    // extraData after darkmode.
    assertEquals("pages/index/index?arguments={\"id\":7}", opened().configuration.path)
    assertEquals("{\"darkmode\":\"auto\",\"id\":7}", opened().configuration.extraData.toString())
  }

  @Test
  fun failedReleaseOpensTheEarlierCopyAtLogin() {
    openRemote()
    // missing.wgt is not a file, so the release reports -1. The earlier released copy of A
    // remains, and the plugin still opens it, at the login page.
    assertEquals("success true", openRemote("example/missing.wgt"))
    assertEquals("pages/login/login?action=666", opened().configuration.path)
  }

  @Test
  fun openUniAppOpensOnlyAReleasedCopy() {
    openRemote()
    val first = opened()
    assertEquals("success true", unimp("openUniApp", mapOf("appId" to "A")))
    assertNotSame(first, opened())
    // openUniApp opens a new handle without releasing anything. For an appId never released,
    // openUniMP throws, and the reply is an error naming that appId.
    assertEquals("error openUniApp NEVER has not been released", unimp("openUniApp", mapOf("appId" to "NEVER")))
    assertNull(sdk.opened["NEVER"])
  }

  @Test
  fun hideAndShowTheNamedMiniProgram() {
    openRemote()
    assertEquals("success true", unimp("hideUniApp", "A"))
    assertFalse(opened().isShowing)
    assertEquals("success true", unimp("showUniApp", "A"))
    assertTrue(opened().isShowing)
  }

  @Test
  fun loginCallBackShowsAndSendsTheUser() {
    openRemote()
    opened().hideUniMP()
    assertEquals("success true", unimp("loginCallBack", mapOf("appId" to "A", "userInfo" to "{\"name\":\"lin\"}")))
    assertTrue(opened().isShowing)
    val user = "{\"code\":0,\"result\":{\"name\":\"lin\"}}"
    // The user arrives wrapped as code 0 with a result, sent twice to A: first as onLogin, then as
    // login.
    assertEquals(listOf("onLogin" to user, "login" to user), opened().events)
  }

  @Test
  fun logoutReachesTheRunningMiniProgram() {
    openRemote()
    assertEquals("success true", unimp("logoutUniApp"))
    assertEquals(listOf("onLogout" to ""), opened().events)
  }

  /**
   * dartAnswer is what Dart answers the plugin, and null means no answer is registered. dartCall
   * is the expected method and arguments. callback is what the mini program's JS callback
   * receives, and null means nothing. forward means the host activity is started and A is hidden.
   */
  private data class Row(val event: String, val data: Any?, val dartAnswer: Any?, val dartCall: String, val callback: String?, val forward: Boolean)

  @Test
  fun eventsCallDartAndAnswerTheMiniProgram() {
    openRemote()
    val yes = "{\"code\":0,\"result\":true}"
    /**
     * The rows show the edge cases. For isLogin, an empty Dart answer yields false and a user
     * yields true. For openNewsDetail, a map gains uniMPId, while non-map data sends an empty map.
     */
    val rows = listOf(
      Row("getLocation", null, "{\"lat\":1}", "getLocation A", "{\"code\":0,\"result\":{\"lat\":1}}", true),
      Row("isLogin", null, "", "getUserInfo A", "{\"code\":0,\"result\":false}", false),
      Row("isLogin", null, "{\"name\":\"lin\"}", "getUserInfo A", yes, false),
      Row("openUniApp", mapOf("appId" to "B"), true, "openUniApp {appId=B}", yes, false),
      Row("openNewsDetail", mapOf("id" to 12), true, "openNewsDetail {id=12, uniMPId=A}", yes, true),
      Row("openNewsDetail", "12", true, "openNewsDetail {}", yes, false),
      Row("appShare", "x", true, "uniAppShare x", yes, false),
      Row("login", null, true, "uniAppLogin A", null, true),
      Row("getAppMark", null, "mark", "getScheme A", "{\"code\":0,\"result\":\"mark\"}", false),
      Row("openMini", "x", true, "openMini x", yes, false),
      Row("makePhoneCall", "x", null, "makePhoneCall x", null, false),
      Row("getUserInfo", null, "{\"name\":\"lin\"}", "getUserInfo A", "{\"code\":0,\"result\":{\"name\":\"lin\"}}", false),
    )
    val application = shadowOf(RuntimeEnvironment.getApplication())
    for (row in rows) {
      val method = row.dartCall.substringBefore(" ")
      // Removing the answer for a null row keeps an earlier row's answer from carrying over.
      if (row.dartAnswer == null) host.messenger.dartAnswers.remove(method) else host.messenger.dartAnswers[method] = row.dartAnswer
      // Showing A first makes the final isShowing check depend only on this row's event.
      opened().showUniMP()
      val callback = sdk.sendEvent("A", row.event, row.data)
      val call = host.messenger.dartCalls.last()
      assertEquals(row.toString(), row.dartCall, "${call.method} ${call.arguments}")
      assertEquals(row.toString(), listOfNotNull(row.callback), callback.received)
      // nextStartedActivity removes the intent it returns, so each row sees only the activity its
      // own event started.
      val started = application.nextStartedActivity?.component?.className
      assertEquals(row.toString(), if (row.forward) host.activity.javaClass.name else null, started)
      assertEquals(row.toString(), !row.forward, opened().isShowing)
    }
  }

  @Test
  fun closedMiniProgramsHandleIsGone() {
    openRemote()
    val miniProgram = opened()
    // Closing removes A from sdk.opened. The later show and loginCallBack then leave the old
    // handle untouched.
    sdk.close("A")
    unimp("showUniApp", "A")
    unimp("loginCallBack", mapOf("appId" to "A", "userInfo" to "{}"))
    assertFalse(miniProgram.isShowing)
    assertTrue(miniProgram.events.isEmpty())
  }

  @Test
  fun detachClosesRunningMiniProgramsAndRemovesTheHandler() {
    openRemote()
    val miniProgram = opened()
    unimp("openRemoteUniApp", mapOf("appId" to "B", "wgtPath" to "example/demo.wgt"))
    val second = sdk.opened.getValue("B")
    host.detach()
    // After detach no mini program is still running. The channel also no longer reaches the
    // plugin, so getPlatformVersion is notImplemented.
    assertFalse(miniProgram.isRuning || second.isRuning)
    assertEquals("notImplemented", unimp("getPlatformVersion"))
  }

  @Test
  fun unknownMethodIsNotImplemented() {
    assertEquals("notImplemented", unimp("unknownMethod"))
  }

  @Test
  fun resultUtilsDropANullResultAndRefuseNullJson() {
    // A null result is left out of the JSON entirely, while getJsonResult refuses null with a
    // JSONException.
    assertEquals("{\"code\":0}", UniAppResultUtils.getSimpleResult(null))
    assertThrows(JSONException::class.java) { UniAppResultUtils.getJsonResult(null) }
  }
}
