package com.apps.allgate

import android.webkit.WebViewClient

// With a WebViewClient set, the WebView opens the pages it navigates to itself instead of
// handing them to an outside browser.
class WebClient(activity: BrowserActivity) : WebViewClient()
