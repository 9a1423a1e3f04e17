// Stand-in for a host part: Robolectric has no WebView provider, so the framework's
// WebChromeClient.FileChooserParams.parseResult throws there. This shadow, registered for the tests
// in robolectric.properties, does what Android's does with a file chooser's result.
package com.apps.allgate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
  @Implementation
  protected static Uri[] parseResult(int resultCode, Intent data) {
    if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
      return null;
    }
    return new Uri[] {data.getData()};
  }
}
