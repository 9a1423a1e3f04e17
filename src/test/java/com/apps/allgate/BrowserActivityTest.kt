/*
 * Robolectric tests drive BrowserActivity through its WebView, starting it with the phone and num
 * extras that LoginActivity passes. They cover the portal URL and settings, the JavaScript
 * interface, downloads, geolocation, page dialogs, full-screen video, file upload, pop-up windows,
 * back handling and lifecycle. Each test calls the WebChromeClient or listener that the activity
 * installed, as the page would. System prompts are answered by feeding results back into the
 * activity. Dialogs and clicks post work to the main looper, so the helpers idle it before reading
 * the latest dialog or checking effects.
 */
package com.apps.allgate

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.RelativeLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BrowserActivityTest {
    /**
     * Page the activity loads; the expected URL adds the phone extra as phone, the num extra as
     * pno, and an app parameter.
     */
    private val portal = "https://www.gate-portal.example/accessControl/90.mCard/index.php"

    // Started as LoginActivity starts it.
    private val controller: ActivityController<BrowserActivity> = Robolectric.buildActivity(
        BrowserActivity::class.java,
        Intent().putExtra("phone", "01012345678").putExtra("num", "123456")
    ).setup()
    /**
     * setup() has already run create, start and resume, so the views these fields look up exist;
     * JUnit builds a new instance per test, so each test gets its own activity.
     */
    private val activity = controller.get()
    private val container = activity.findViewById<RelativeLayout>(R.id.container)
    private val webView = activity.findViewById<WebView>(R.id.webInfo)
    /**
     * The client taken from the shadow is the one the activity set, so tests call its callbacks
     * directly in place of the WebView.
     */
    private val chrome = shadowOf(webView).webChromeClient

    /**
     * Idles the main looper first so a dialog posted by the code under test has been shown; the
     * cast throws if no dialog has been shown yet.
     */
    private fun latestDialog(): AlertDialog {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    /**
     * Runs queued main-looper work after the click so dismissals and follow-up actions happen
     * before the assertions.
     */
    private fun click(button: View) {
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun loadsThePortalPage() {
        // The whole string is compared, so parameter order matters: phone, then pno, then app.
        assertEquals("$portal?phone=01012345678&pno=123456&app=YOUR_APP_ID", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.userAgentString.endsWith("Android_Allgate"))
        // Page scripts reach the interface under the name "Allgate".
        assertTrue(shadowOf(webView).getJavascriptInterface("Allgate") is BrowserActivity.WebAppInterface)
        assertTrue(shadowOf(webView).webViewClient is WebClient)
        // With this mode an https page never loads http sub-resources.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
    }

    @Test
    fun phoneNumberChangeSignsOut() {
        // Seeded with the same file and keys LoginActivity saves, so the test can see the sign-out
        // remove them.
        val prefs = activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString("login", "01012345678").putInt("randomNumber", 123456).commit()
        (shadowOf(webView).getJavascriptInterface("Allgate") as BrowserActivity.WebAppInterface)
            .updatePhoneNumber("01099998888")

        // updatePhoneNumber only shows a dialog; pressing its positive button clears both keys,
        // puts the new number in the activity's intent and finishes the activity.
        click(latestDialog().findViewById<Button>(R.id.positiveButton))

        assertFalse(prefs.contains("login"))
        assertFalse(prefs.contains("randomNumber"))
        assertEquals("01099998888", activity.intent.getStringExtra("phone"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun downloadIsEnqueued() {
        // Arguments as the WebView passes them: URL, user agent, Content-Disposition, MIME type
        // and length.
        shadowOf(webView).downloadListener.onDownloadStart(
            "https://www.gate-portal.example/files/1", "agent", "attachment; filename=\"card.pdf\"",
            "application/pdf", 10
        )

        val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        assertEquals(1, shadowOf(manager).requestCount)
        // The title is the filename taken from the Content-Disposition header, and the page's user
        // agent is copied into a User-Agent request header.
        val request = shadowOf(shadowOf(manager).getRequest(0))
        assertEquals(Uri.parse("https://www.gate-portal.example/files/1"), request.uri)
        assertEquals("application/pdf", request.mimeType)
        assertEquals("card.pdf", request.title)
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "agent" })
        assertEquals("Downloading File", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun locationIsGrantedToThePortalOnly() {
        // Records each origin and allow flag the activity hands to the geolocation callback, in
        // call order.
        val answers = mutableListOf<Pair<String?, Boolean>>()
        val callback = { origin: String?, allow: Boolean, _: Boolean -> answers.add(origin to allow); Unit }

        // The user's answer to the system prompt comes back as the permission request's result.
        fun answer(grant: Int) {
            // Robolectric records the permission request as an activity started for result, so
            // answering it means returning the permission names and grant results as extras.
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(grant)))
        }

        // Without the location permission, the prompt requests it with code 1001 and holds the
        // callback until the result arrives, so nothing is answered yet.
        chrome.onGeolocationPermissionsShowPrompt("https://www.gate-portal.example", callback)
        assertEquals(1001, shadowOf(activity).lastRequestedPermission.requestCode)
        assertTrue(answers.isEmpty())
        // Denied answers the held callback with false; the next prompt asks again and a grant
        // answers true.
        answer(PackageManager.PERMISSION_DENIED)
        chrome.onGeolocationPermissionsShowPrompt("https://www.gate-portal.example", callback)
        answer(PackageManager.PERMISSION_GRANTED)

        // Once the permission is held, prompts are answered at once without a request: the portal
        // origin gets true and any other origin false, giving the four recorded answers.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        chrome.onGeolocationPermissionsShowPrompt("https://www.gate-portal.example", callback)
        chrome.onGeolocationPermissionsShowPrompt("https://other.example", callback)
        assertEquals(
            listOf(
                "https://www.gate-portal.example" to false, "https://www.gate-portal.example" to true,
                "https://www.gate-portal.example" to true, "https://other.example" to false
            ),
            answers
        )
    }

    @Test
    fun pageAlertAndConfirmShowDialogs() {
        // Counts receiver notifications; the later checks expect the cancelled results to leave
        // the count at 1.
        var confirmed = 0
        val receiver = object : JsResult.ResultReceiver {
            override fun onJsResultComplete(result: JsResult) { confirmed++ }
        }

        chrome.onJsAlert(webView, portal, "카드가 등록되었습니다", JsResult(receiver))
        val alert = latestDialog()
        // The title is the activity's own, while the page's message is shown unchanged.
        assertEquals("알 림", shadowOf(alert).title)
        assertEquals("카드가 등록되었습니다", shadowOf(alert).message)
        click(alert.getButton(AlertDialog.BUTTON_POSITIVE))
        assertEquals(1, confirmed)

        val cancelled = JsResult(receiver)
        // On a confirm dialog the neutral button cancels the result, so the page's confirm()
        // returns false.
        chrome.onJsConfirm(webView, portal, "삭제할까요?", cancelled)
        click(latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL))
        assertTrue(shadowOf(cancelled).wasCancelled())
        assertEquals(1, confirmed)

        // Dismissed with back or an outside tap, the page is answered too.
        val dismissedAlert = JsResult(receiver)
        chrome.onJsAlert(webView, portal, "알림", dismissedAlert)
        // Dismissing without a button must still cancel the JsResult, or the page's script would
        // stay blocked waiting for an answer.
        latestDialog().cancel()
        val dismissedConfirm = JsResult(receiver)
        chrome.onJsConfirm(webView, portal, "확인", dismissedConfirm)
        latestDialog().cancel()
        // Idles again so the cancel handling of both dialogs has run before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(dismissedAlert).wasCancelled())
        assertTrue(shadowOf(dismissedConfirm).wasCancelled())
    }

    @Test
    fun fullScreenVideoReplacesThePage() {
        val hidden = mutableListOf<String>()
        val video = View(activity)
        // A second custom view arriving while one is shown is refused at once through its own hide
        // callback, and the first stays.
        chrome.onShowCustomView(video) { hidden.add("video") }
        chrome.onShowCustomView(View(activity)) { hidden.add("second") }

        // The first video is placed in the container, the page is hidden and the orientation is
        // forced to landscape.
        assertSame(container, video.parent)
        assertEquals(View.GONE, webView.visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertEquals(listOf("second"), hidden)

        // Back while a video is shown removes it, shows the page again and calls the first video's
        // hide callback, so the list becomes second then video.
        activity.onBackPressed()
        assertNull(video.parent)
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(listOf("second", "video"), hidden)
    }

    @Test
    fun fileUploadDeliversTheChosenFile() {
        // Every delivery is recorded, and null is kept for a cancelled choice.
        val received = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { received.add(it?.toList()) }
        val file = Uri.parse("content://media/external/images/1")

        // With no chooser params, the activity starts its own chooser intent with request code
        // 111.
        chrome.onShowFileChooser(webView, callback, null)
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(111, chooser.requestCode)
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        // The result's data URI reaches the callback as a one-element array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(file))

        chrome.onShowFileChooser(webView, callback, null)
        val cancelled = shadowOf(activity).nextStartedActivityForResult
        // A cancelled chooser still answers the callback, with null.
        shadowOf(activity).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null)

        assertEquals(listOf(listOf(file), null), received)
    }

    @Test
    fun popUpWindowsOpenAndClose() {
        // Acts as the WebView asking for a new window: the activity must put its new WebView into
        // the message's transport and return true, appending it as the container's last child with
        // a WebClient.
        fun openPopUp(): WebView {
            val message = Message.obtain(Handler(Looper.getMainLooper()))
            message.obj = webView.WebViewTransport()
            assertTrue(chrome.onCreateWindow(webView, false, true, message))
            val popUp = container.getChildAt(container.childCount - 1) as WebView
            assertSame(popUp, (message.obj as WebView.WebViewTransport).webView)
            assertTrue(shadowOf(popUp).webViewClient is WebClient)
            return popUp
        }

        val closedByBack = openPopUp()
        // Back with a pop-up open closes the pop-up instead of going back in the main page's
        // history.
        activity.onBackPressed()
        assertNull(closedByBack.parent)
        assertEquals(0, shadowOf(webView).goBackInvocations)

        val closedByPage = openPopUp()
        // When the page closes the window, the pop-up is removed from the container and destroyed.
        chrome.onCloseWindow(closedByPage)
        assertNull(closedByPage.parent)
        assertTrue(shadowOf(closedByPage).wasDestroyCalled())
    }

    @Test
    fun backGoesBackThenAsksBeforeExit() {
        // While the page has history, back navigates the WebView instead of asking to leave.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)

        shadowOf(webView).setCanGoBack(false)
        // Without history, back shows the exit dialog; its negative button only dismisses it, and
        // the process stays alive.
        activity.onBackPressed()
        val stay = latestDialog()
        click(stay.findViewById<Button>(R.id.negativeButton))
        assertFalse(stay.isShowing)
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()))

        activity.onBackPressed()
        // The positive button kills the app's own process, which ShadowProcess records rather than
        // performs.
        click(latestDialog().findViewById<Button>(R.id.positiveButton))
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))
    }

    @Test
    fun webViewPausesAndResumesWithTheActivity() {
        // Activity pause and resume are passed on to the WebView.
        controller.pause()
        assertTrue(shadowOf(webView).wasOnPauseCalled())
        controller.resume()
        assertTrue(shadowOf(webView).wasOnResumeCalled())

        // Recreated (a configuration change the manifest does not handle), the page is built again.
        controller.recreate()
        // The new activity reads the same intent extras, so it loads the same URL.
        val recreated = controller.get().findViewById<WebView>(R.id.webInfo)
        assertEquals("$portal?phone=01012345678&pno=123456&app=YOUR_APP_ID", shadowOf(recreated).lastLoadedUrl)
    }

    @Test
    fun notificationResultToastsOnlyWhenGranted() {
        // With notification policy access not granted, a result for request code 1000 shows no
        // toast even with RESULT_OK.
        shadowOf(activity).callOnActivityResult(1000, Activity.RESULT_OK, null)
        assertNull(ShadowToast.getTextOfLatestToast())

        val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Only the access state checked on return changes between the two calls, so the toast
        // depends on it, not on the result code.
        shadowOf(manager).setNotificationPolicyAccessGranted(true)
        shadowOf(activity).callOnActivityResult(1000, Activity.RESULT_OK, null)
        assertEquals("알림이 허용되었습니다.", ShadowToast.getTextOfLatestToast())
    }
}
