/*
 * Shows a URL in a JavaScript-enabled WebView wrapped in a FrameLayout for Compose. Two one-slot
 * arrays, remembered across recompositions, hold the last loaded URL and the live WebView, and
 * they are shared by the factory, the update block, the render-crash handler and the dispose
 * effect. update loads only when the url differs from the last one, and leaving composition stops,
 * detaches and destroys the view.
 */
package com.jalvalor.dazi_app.core.ui

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

private const val TAG = "DZWebView"

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun DZWebView(
    url: String,
    modifier: Modifier = Modifier.fillMaxSize(),
) {
    // Plain arrays rather than Compose state, so writing them never triggers recomposition.
    val loadedUrl = remember { arrayOfNulls<String>(1) }
    val webView = remember { arrayOfNulls<WebView>(1) }

    AndroidView(
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                // Force-dark settings exist from API 29; turning them off keeps pages in their own
                // colours.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    settings.forceDark = WebSettings.FORCE_DARK_OFF
                    isForceDarkAllowed = false
                }
                webViewClient = object : WebViewClient() {
                    override fun onPageStarted(view: WebView?, pageUrl: String?, favicon: Bitmap?) {
                        Log.i(TAG, "start $pageUrl")
                    }

                    override fun onReceivedError(
                        view: WebView?,
                        request: WebResourceRequest?,
                        error: WebResourceError?,
                    ) {
                        // Failures of subresources such as images are not logged.
                        if (request?.isForMainFrame == true) {
                            Log.e(TAG, "error ${request.url}: ${error?.errorCode} ${error?.description}")
                        }
                    }

                    // Returning true keeps the app process alive. This WebView cannot be used
                    // again, so it is detached from its container, destroyed and dropped.
                    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                        Log.e(TAG, "render process gone, crashed=${detail?.didCrash()}")
                        // Cleared so that a later update with the same url is not skipped by the
                        // comparison.
                        loadedUrl[0] = null
                        (view?.parent as? FrameLayout)?.removeView(view)
                        view?.destroy()
                        // The slot is cleared only if it still points at this crashed view.
                        if (webView[0] === view) {
                            webView[0] = null
                        }
                        return true
                    }
                }
                webView[0] = this
            }.let { wv ->
                FrameLayout(context).also { container ->
                    container.addView(wv)
                }
            }
        },
        modifier = modifier,
        update = {
            if (loadedUrl[0] != url) {
                // Recording the url first means a recomposition with the same url does nothing,
                // while a new url causes exactly one loadUrl.
                loadedUrl[0] = url
                webView[0]?.loadUrl(url)
            }
        },
    )

    // Keyed on Unit, so this runs only when the composable leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            webView[0]?.apply {
                stopLoading()
                (parent as? FrameLayout)?.removeView(this)
                destroy()
            }
            webView[0] = null
        }
    }
}
