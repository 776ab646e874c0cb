package pl.melterel.template.host;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView engine under Robolectric: every page "loads", so the WebViewClient
 * hears onPageStarted and onPageFinished as on a device; nothing is drawn.
 */
@Implements(WebView.class)
public class ShadowLoadingWebView extends ShadowWebView
{
  @Implementation
  @Override
  protected void loadUrl(String url)
  {
    performSuccessfulPageLoadClientCallbacks();
    super.loadUrl(url);
  }
}
