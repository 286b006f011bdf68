/*
 * Extends the Capacitor WebView so that loadUrl calls are silently dropped whenever enableLoading
 * is false.
 */
package clinic.felt.embeddedcare

import android.content.Context
import android.util.AttributeSet

import com.getcapacitor.CapacitorWebView

internal class FeltWebView(context: Context, attrs: AttributeSet?) : CapacitorWebView(context, attrs) {
    internal var enableLoading = true

    override fun loadUrl(url: String) {
        if (enableLoading) super.loadUrl(url)
    }
}
