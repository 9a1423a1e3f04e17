/*
 * Hosts a web portal inside a WebView and connects it to Android features such as downloads, file
 * picking, geolocation, fullscreen video and popup windows. onCreate calls initLayout, which
 * configures the main WebView and installs a WebClient, a download listener and an anonymous
 * WebChromeClient. It then loads the portal URL built from the launching intent's phone and num
 * extras. The chrome client and the activity share state through fields: pending file-chooser and
 * geolocation callbacks wait there until onActivityResult or onRequestPermissionsResult answers
 * them. mCustomView and mWebViewPop record the fullscreen view and the popup, which onBackPressed
 * unwinds before it walks history or offers to exit.
 */
package com.apps.allgate

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class BrowserActivity : AppCompatActivity() {

    /**
     * Log tag; WebAppInterface reads it directly because a nested Kotlin class can see private
     * members of its outer class.
     */
    private val TAG = "BrowserActivity"

    private lateinit var mContainer: RelativeLayout
    /**
     * Non-null only while a fullscreen custom view is in mContainer; onShowCustomView uses it to
     * refuse a second view, and onBackPressed checks it first.
     */
    private var mCustomView: View? = null
    /**
     * The popup WebView created by onCreateWindow; it is set back to null by onCloseWindow or by
     * the back-press branch that removes the popup.
     */
    private var mWebViewPop: WebView? = null
    private var mCustomViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Saved by onShowCustomView before it switches to immersive landscape, so that
     * onHideCustomView can restore the previous flags and orientation.
     */
    private var mOriginalSystemUiVisibility = 0
    private var mOriginalOrientation = 0
    /**
     * Pending answer for a page's file input; it must get exactly one onReceiveValue call, either
     * with the picked Uris or with null, before it is dropped.
     */
    private var mFileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Request code that routes the picker result back to the file-chooser branch of
     * onActivityResult.
     */
    private val FILE_CHOOSE = 111
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Origin and callback are held between the permission request in
     * onGeolocationPermissionsShowPrompt and the answer in onRequestPermissionsResult.
     */
    private var mGeolocationOrigin: String? = null
    private var mGeolocationCallback: GeolocationPermissions.Callback? = null

    private lateinit var webView: WebView
    private lateinit var sharedPreferences: SharedPreferences

    companion object {
        /**
         * Request codes that let the result handlers tell this activity's requests apart.
         */
        private const val REQUEST_NOTIFICATION_PERMISSION_CODE = 1000
        private const val REQUEST_LOCATION_PERMISSION_CODE = 1001
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The same preferences file is cleared of login keys by showPhoneUpdateDialog.
        sharedPreferences = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

        // 재시작이어도 webView 를 다시 구성한다.
        initLayout()
    }

    /////////////////// 웹브라우저 초기설정 부분////////////////////////////////////////////
    @SuppressLint("SetJavaScriptEnabled")
    private fun initLayout() {
        // The whole view tree and WebView are rebuilt on every onCreate, so a recreated activity
        // starts with a fresh WebView and reloads the portal.
        setContentView(R.layout.activity_browser)

        mContainer = findViewById(R.id.container)
        webView = findViewById(R.id.webInfo)

        // Page scripts reach the bridge as window.Allgate, and only the methods marked
        // @JavascriptInterface are callable.
        webView.addJavascriptInterface(WebAppInterface(this), "Allgate")

        val webSettings = webView.settings
        val userAgentString = webSettings.userAgentString
        // The suffix is appended without a separator, so every request from this WebView carries
        // the default agent string with Android_Allgate added on the end.
        webSettings.userAgentString = "${userAgentString}Android_Allgate"

        webSettings.apply {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            useWideViewPort = true
            loadWithOverviewMode = true
            // Resources are always fetched from the network and never served from the HTTP cache.
            cacheMode = WebSettings.LOAD_NO_CACHE
            domStorageEnabled = true
            allowFileAccess = true
            defaultTextEncodingName = "UTF-8"

            // window.open() 으로 새 창을 여는 것을 허용한다.
            setSupportMultipleWindows(true)

            // Database
            databaseEnabled = true

            // Screen zoom
            builtInZoomControls = true
            displayZoomControls = false

            // HTTP/HTTPS
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        // CookieManager
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies are enabled per WebView, so this covers only the main view and
            // not the popup.
            setAcceptThirdPartyCookies(webView, true)
        }

        //webview 로 만들어진 화면 중 가장 기본이 되는 화면 및 Web Client 연결
        webView.webViewClient = WebClient(this@BrowserActivity)

        // orEmpty turns a missing extra into an empty string, so a launch with no extras still
        // loads the page with phone= and pno= left blank.
        val phone = intent.getStringExtra("phone").orEmpty()
        val pno = intent.getStringExtra("num").orEmpty()
        val loadurl = "https://www.gate-portal.example/accessControl/90.mCard/index.php?phone=$phone&pno=$pno&app=YOUR_APP_ID"
        // Parsed once here and used only by the geolocation check, which compares its scheme and
        // host with the requesting origin.
        val portalUri = Uri.parse(loadurl)

        // DownloadManager fetches the file outside the WebView, so the page's cookies and user
        // agent are copied onto the request to keep the same session.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            val request = DownloadManager.Request(Uri.parse(url))
            request.setMimeType(mimetype)
            //------------------------COOKIE!!------------------------

            val cookies = CookieManager.getInstance().getCookie(url)
            request.addRequestHeader("cookie", cookies)
            //------------------------COOKIE!!------------------------
            request.addRequestHeader("User-Agent", userAgent)
            request.setDescription("Downloading file...")
            // The guessed file name serves both as the notification title and as the file name in
            // the public Downloads folder.
            request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype))
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                URLUtil.guessFileName(url, contentDisposition, mimetype)
            )
            val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            // The returned download id is not kept, and the toast only reports that the download
            // was queued, not that it finished.
            dm.enqueue(request)
            Toast.makeText(applicationContext, "Downloading File", Toast.LENGTH_LONG).show()
        }

        webView.webChromeClient = object : WebChromeClient() {

            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {

                // Only an origin whose scheme and host both match the portal URL, ignoring case,
                // may proceed; an origin with the same host over a different scheme is denied.
                // Every answer passes retain=false, so the WebView asks again on the next request.
                val originUri = origin?.let { Uri.parse(it) }
                if (originUri == null
                    || !portalUri.scheme.equals(originUri.scheme, ignoreCase = true)
                    || !portalUri.host.equals(originUri.host, ignoreCase = true)
                ) {
                    callback?.invoke(origin, false, false)
                    return
                }

                if (ContextCompat.checkSelfPermission(this@BrowserActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                ) {
                    callback?.invoke(origin, true, false)
                } else {
                    // Without the runtime permission, the callback is parked and answered later by
                    // onRequestPermissionsResult under REQUEST_LOCATION_PERMISSION_CODE.
                    mGeolocationOrigin = origin
                    mGeolocationCallback = callback
                    ActivityCompat.requestPermissions(
                        this@BrowserActivity,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        REQUEST_LOCATION_PERMISSION_CODE
                    )
                }
            }

            // Returning true means the app owns the dialog, so the JsResult must be confirmed or
            // cancelled by the helper below or the page's script stays blocked.
            override fun onJsAlert(view: WebView?, url: String?, message: String, result: JsResult): Boolean {
                onJsAlert(message, result)
                return true
            }

            override fun onJsConfirm(view: WebView?, url: String?, message: String, result: JsResult): Boolean {
                onJsConfirm(message, result)
                return true
            }

            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                //if a WebView is already showing a custom view?
                if (mCustomView != null) {
                    callback?.onCustomViewHidden()
                    return
                }

                mCustomView = view
                mOriginalSystemUiVisibility = window.decorView.systemUiVisibility
                mOriginalOrientation = requestedOrientation
                mCustomViewCallback = callback
                // The view goes immersive fullscreen in landscape, while the WebView is hidden
                // with GONE, so onResume's INVISIBLE check leaves it hidden.
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                mContainer.addView(mCustomView)
                mContainer.visibility = View.VISIBLE
                webView.visibility = View.GONE
            }

            override fun onHideCustomView() {
                if (mCustomView == null) {
                    return
                }

                // The WebView is notified before the view is removed, and the fields are cleared
                // so that a repeated hide returns early at the null check.
                mCustomViewCallback?.onCustomViewHidden()
                mCustomViewCallback = null
                mContainer.removeView(mCustomView)
                mCustomView = null
                webView.visibility = View.VISIBLE
                window.decorView.systemUiVisibility = mOriginalSystemUiVisibility
                requestedOrientation = mOriginalOrientation
            }

            // For Lollipop 5.0+ Devices
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // An unanswered earlier request is closed with null before it is replaced, so the
                // WebView is not left waiting on it.
                if (mFileChooserCallback != null) {
                    mFileChooserCallback?.onReceiveValue(null)
                    mFileChooserCallback = null
                }

                mFileChooserCallback = filePathCallback
                // fileChooserParams is not used; the picker always offers every MIME type, and the
                // result comes back through onActivityResult.
                chooseFile()
                return true
            }

            // Confirm dialog
            private fun onJsConfirm(message: String, result: JsResult) {
                val alertDialog = AlertDialog.Builder(this@BrowserActivity)
                alertDialog.setTitle("알 림")
                alertDialog.setMessage(message)
                alertDialog.setIcon(R.mipmap.ic_launcher)

                // The neutral button serves as Cancel, and dismissing with back or a tap outside
                // goes through the cancel listener, so both paths answer the result.
                val listener = DialogInterface.OnClickListener { _, i ->
                    when (i) {
                        DialogInterface.BUTTON_POSITIVE -> result.confirm()
                        DialogInterface.BUTTON_NEUTRAL -> result.cancel()
                    }
                }

                alertDialog.setPositiveButton(android.R.string.ok, listener)
                alertDialog.setNeutralButton(android.R.string.cancel, listener)
                alertDialog.setOnCancelListener { result.cancel() }
                alertDialog.show()
            }

            private fun onJsAlert(message: String, result: JsResult) {
                val alertDialog = AlertDialog.Builder(this@BrowserActivity)
                alertDialog.setTitle("알 림")
                alertDialog.setMessage(message)
                alertDialog.setIcon(R.mipmap.ic_launcher)

                // An alert has only OK, which confirms; dismissing it by cancelling still releases
                // the script through result.cancel.
                val listener = DialogInterface.OnClickListener { _, i ->
                    when (i) {
                        DialogInterface.BUTTON_POSITIVE -> result.confirm()
                    }
                }

                alertDialog.setPositiveButton(android.R.string.ok, listener)
                alertDialog.setOnCancelListener { result.cancel() }
                alertDialog.show()
            }

            // 지정한 WebView 가 새로운 윈도우를 생성할 수 있도록 한다.
            // 보통의 경우 javascript 의 브라우저 윈도우 생성 (ex.window.open())
            // 혹은 target 이 _blank 인 경우에 호출이 된다.
            // 이때 해당 기능을 오버라이딩 하지 않는다면, 디폴트로 아무런 기능도 발생하지 않게 되며,
            // 오버라이딩하면서 매개변수로 받기로 한 resultMsg 객체에 대한 처리를 하지 않는다면,
            // 이또한 아무런 기능이 발생하지 않게 된다.
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message
            ): Boolean {

                // 1. WebView 객체를 새로 하나 만들고, 위에서와 마찬가지로 세팅한다..
                mWebViewPop = WebView(view!!.context)

                // 2. 바로 위에서 생성한 팝업창용 웹뷰에 대해 webViewClient, WebChromeClient를 생성한다.
                mWebViewPop?.settings?.javaScriptEnabled = true
                mWebViewPop?.settings?.javaScriptCanOpenWindowsAutomatically = true
                mWebViewPop?.settings?.setSupportMultipleWindows(true)
                mWebViewPop?.settings?.useWideViewPort = true
                mWebViewPop?.settings?.domStorageEnabled = true
                mWebViewPop?.settings?.displayZoomControls = false
                // Unlike the main view, the popup has file and content access turned off, does not
                // enable the database, zoom controls or overview mode, and uses the default cache
                // mode.
                mWebViewPop?.settings?.allowFileAccess = false
                mWebViewPop?.settings?.allowContentAccess = false
                mWebViewPop?.settings?.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                mWebViewPop?.webViewClient = WebClient(this@BrowserActivity)
                // The popup shares this chrome client, so its own window.open, dialogs and
                // fullscreen requests run through these same handlers and fields.
                mWebViewPop?.webChromeClient = this

                // 3. 팝업용 WebView를 컨테이너에 추가한다.
                mWebViewPop!!.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                // The popup fills mContainer and sits above the main WebView until it is closed.
                mContainer.addView(mWebViewPop)

                // 4. transport의 object는 WebView Transport 객체이다. 이를 통해 웹뷰간 메시지 전달이 이루어 진다.
                // 따라서 webViewTransport 객체를 통해 메시지를 전달하고 onCreateWindow가 return 되면서 화면에 노출한다.
                val webViewTransport = resultMsg.obj as WebView.WebViewTransport
                // Handing the new WebView over through the transport and sending the message
                // completes the window the page asked for; returning true reports that a window
                // was created.
                webViewTransport.webView = mWebViewPop
                resultMsg.sendToTarget()

                return true
            }

            // 메시지 모아 보기 객체 (디버깅용)
            override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
                // Returning true marks the message as handled after it is logged under the
                // ConsoleMessage tag.
                Log.d("ConsoleMessage", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId())
                return true
            }

            override fun onCloseWindow(window: WebView?) {
                // Fired when the page calls window.close(); the view is removed before destroy so
                // the container holds no destroyed view.
                mContainer.removeView(window)
                window?.destroy() // 뷰 파기
                mWebViewPop = null // 객체 날려줌
            }
        }

        webView.loadUrl(loadurl)
    }

    /**
     * Shown after the page reports a new phone number; confirming removes the stored login and
     * randomNumber keys and then finishes this activity.
     */
    private fun showPhoneUpdateDialog() {
        val dialogView = layoutInflater.inflate(R.layout.custom_phone_update_dialog, null)
        val builder = AlertDialog.Builder(this, R.style.CustomDialogTheme)
            .setView(dialogView)
        val alertDialog = builder.create()
        // The transparent window background lets the custom layout's own shape show instead of the
        // default dialog frame.
        alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val positiveButton: Button = dialogView.findViewById(R.id.positiveButton)

        positiveButton.setOnClickListener {
            val editor = getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
            editor.remove("login")
            editor.remove("randomNumber")
            editor.apply()

            alertDialog.dismiss()
            finish()
        }

        alertDialog.show()
    }

    /**
     * Bridge methods run on a WebView background thread rather than the main thread, so UI work is
     * posted with runOnUiThread.
     */
    class WebAppInterface(private val activity: BrowserActivity) {
        @JavascriptInterface
        fun updatePhoneNumber(newPhoneNumber: String) {
            Log.d(activity.TAG, "updatePhoneNumber called with: $newPhoneNumber")
            // The new number replaces the phone extra that initLayout reads when it builds the
            // portal URL.
            activity.intent.putExtra("phone", newPhoneNumber)
            activity.runOnUiThread {
                activity.showPhoneUpdateDialog()
            }
        }
    }
///////////////////////////////////////////////// 웹 네비게이션 관련 /////////////////////////////////////////////////////
    // Android WebView Resume  전체 재개
    override fun onResume() {
        super.onResume()
        webView.onResume()
        // Flushing writes the in-memory cookies to persistent storage on each resume and pause, so
        // a process kill loses no session.
        CookieManager.getInstance().flush()
        // Only INVISIBLE is reversed; the GONE state set while a custom view is showing stays
        // untouched.
        if (webView.visibility == View.INVISIBLE) {
            webView.visibility = View.VISIBLE
        }

    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
        CookieManager.getInstance().flush()
    }

    /**
     * Back is handled in a fixed order: hide the fullscreen view, go back inside the popup, close
     * the popup, go back in the main history, and only then ask about exiting.
     */
    override fun onBackPressed() {
        if (mCustomView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                webView.webChromeClient?.onHideCustomView()
            }
        }
        else if (mWebViewPop != null && mWebViewPop!!.canGoBack()) {
            // 팝업창에서 뒤로가기
            mWebViewPop!!.goBack()
        }
        else if (mWebViewPop != null) {
            // 팝업창 제거해주기
            mContainer.removeView(mWebViewPop)
            // The popup is removed from the container before it is destroyed, and the field is
            // cleared so later back presses fall through to the main WebView.
            mWebViewPop!!.destroy()
            mWebViewPop = null
        }
        else if (webView.canGoBack()) {
            webView.goBack()
        }
        else {
            // CUSTOM DIALOG PART
            val customDialogLayout = layoutInflater.inflate(R.layout.custom_dialog, null)
            val alertDialog = AlertDialog.Builder(this, R.style.CustomDialogTheme)
                .setView(customDialogLayout)
                .create()

            alertDialog.window?.apply {
                setBackgroundDrawableResource(android.R.color.transparent)
            }

            // customDialogLayout 내의 버튼 초기화
            val negativeButton: Button = customDialogLayout.findViewById(R.id.negativeButton)
            val positiveButton: Button = customDialogLayout.findViewById(R.id.positiveButton)

            negativeButton.setOnClickListener {
                alertDialog.dismiss()
            }

            // Cookies are flushed first because killing the process skips the normal pause path,
            // where onPause would otherwise flush them.
            positiveButton.setOnClickListener { // 앱을 종료 시키기 전에 쿠키 저장
                CookieManager.getInstance().flush()
                // This ends the entire process immediately instead of just finishing the activity.
                android.os.Process.killProcess(android.os.Process.myPid())
            }

            alertDialog.show()
        }
    }

//////////////////////////////FILE LOAD /////////////////////////////////////////////////////////////
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any result under FILE_CHOOSE answers the pending callback, and the callback is cleared
        // afterwards so it is never answered twice.
        if (requestCode == FILE_CHOOSE) {
            if (resultCode == RESULT_OK) {
                if (mFileChooserCallback != null) {
                    // parseResult turns the returned Intent into the Uri array the WebView
                    // expects, or null if there is none.
                    mFileChooserCallback?.onReceiveValue(
                        WebChromeClient.FileChooserParams.parseResult(
                            resultCode,
                            data
                        )
                    )
                    mFileChooserCallback = null
                }
            } else {
                // A cancelled or failed pick sends null, which ends the page's file input with no
                // selection.
                mFileChooserCallback?.onReceiveValue(null)
                mFileChooserCallback = null
            }
        } else if (requestCode == REQUEST_NOTIFICATION_PERMISSION_CODE) {
            // The toast appears only when the check below returns true and says nothing otherwise.
            if (isNotificationPermissionGranted()) {
                Toast.makeText(applicationContext, "알림이 허용되었습니다.", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun chooseFile() {
        // Opens any openable content of any MIME type through a system chooser with an empty
        // title.
        val iFileChoose = Intent(Intent.ACTION_GET_CONTENT)
        iFileChoose.addCategory(Intent.CATEGORY_OPENABLE)
        iFileChoose.type = "*/*"
        startActivityForResult(
            Intent.createChooser(iFileChoose, ""),
            FILE_CHOOSE
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_LOCATION_PERMISSION_CODE) {
            // An empty grantResults array, as when the request is interrupted, counts as a denial.
            val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            // The parked origin and callback are answered once and then cleared, so a late
            // duplicate result does nothing.
            mGeolocationCallback?.invoke(mGeolocationOrigin, granted, false)
            mGeolocationCallback = null
            mGeolocationOrigin = null
        }
    }

    //--------------Notification----------------//
    // Notification 권한 관련 함수

    private fun isNotificationPermissionGranted(): Boolean {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reports the NotificationManager's notification-policy (Do Not Disturb) access flag.
        return notificationManager.isNotificationPolicyAccessGranted
    }

}
