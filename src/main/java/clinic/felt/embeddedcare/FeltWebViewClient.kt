package clinic.felt.embeddedcare

import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView

import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebViewClient

import kotlin.math.min
import kotlin.math.pow

internal class FeltWebViewClient(bridge: Bridge) : BridgeWebViewClient(bridge) {
    private var attempt: Int = 0

    /** @suppress */
    @Suppress("OVERRIDE_DEPRECATION")
    @Deprecated("Deprecated in Java", ReplaceWith("shouldOverrideUrlLoading"))
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        return super.shouldOverrideUrlLoading(view, url)
    }

    /**
     * The bridge's check keeps the web app's own pages and allowed hosts in this WebView and opens
     * any other URL outside it.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        return super.shouldOverrideUrlLoading(view, request)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Only a page that failed is reloaded; a failed image or script leaves the page as it is.
        if (request?.isForMainFrame == false) return
        attempt++
        val maxDelay = 30.0
        // Backoff doubles per failure: attempt 1 waits 0.2 s, attempt 5 waits 3.2 s, and from
        // attempt 9 on the 30 s cap applies.
        val delay = min(0.1 * 2.0.pow(attempt), maxDelay)
        val delayMillis = (delay * 1000).toLong()

        Handler(Looper.getMainLooper()).postDelayed({
            view?.reload()
        }, delayMillis)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // A finished page resets the backoff, so the next failure starts from the short delay
        // again.
        attempt = 0
    }
}
