/*
 * Checks how the web view client treats links and load failures. URLs under the web app stay in
 * the web view, while others open in an outside activity. Main-frame errors reload after a delay
 * that doubles each time and that a finished page resets. A recreated fragment's web view loads
 * nothing until it is asked again.
 */
package clinic.felt.embeddedcare

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WebViewUpkeepTest : HostTest() {
    private fun present(): FullScreenFragment {
        EmbeddedCare.shared.presentExperience(FullScreenExperience.HomeScreen)
        idle()
        return fragments<FullScreenFragment>().single()
    }

    /**
     * Just enough of a GET request for the client: a URL and whether it is for the main frame.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun outsideSitesOpenOutsideTheBridgedWebView() {
        val webView = present().webView!!
        val client = shadowOf(webView).webViewClient as WebViewClient
        // false lets the web view load the web app's own URL itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("$testWebAppURL/pricing")))

        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://outside.example/")))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://outside.example/", opened.action to opened.dataString)
        // The older string overload decides the same way.
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://outside.example/"))
    }

    @Test
    fun mainFrameLoadErrorsReloadWithADoublingDelayResetByAFinishedPage() {
        val webView = present().webView!!
        val client = shadowOf(webView).webViewClient as WebViewClient
        fun reloadsAfter(millis: Long): Int {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
            // reloadInvocations counts every reload so far, not just those within this wait.
            return shadowOf(webView).reloadInvocations
        }

        // A subresource failure is ignored: there is no reload even after 30 seconds.
        client.onReceivedError(webView, request("$testWebAppURL/logo.png", mainFrame = false), null)
        assertEquals(0, reloadsAfter(30_000))
        client.onReceivedError(webView, request("$testWebAppURL/home"), null)
        // The first main-frame error reloads after 200 ms: none at 199 ms, one at 200 ms.
        assertEquals(0, reloadsAfter(199))
        assertEquals(1, reloadsAfter(1))
        // A null request counts as a main-frame error, and the delay doubles to 400 ms.
        client.onReceivedError(webView, null, null)
        assertEquals(1, reloadsAfter(399))
        assertEquals(2, reloadsAfter(1))

        // A finished page resets the delay to 200 ms, so the next error reloads after 200 ms
        // again.
        client.onPageFinished(webView, "$testWebAppURL/home")
        client.onReceivedError(webView, null, null)
        assertEquals(3, reloadsAfter(200))
    }

    @Test
    fun aRestoredFragmentDropsLoadsUntilItsStateIsBack() {
        present()
        host.recreate()
        idle()
        val webView = fragments<FullScreenFragment>().single().webView!!
        // After recreation, the restored fragment's web view has loaded nothing; a direct loadUrl
        // afterwards goes through.
        assertNull(shadowOf(webView).lastLoadedUrl)

        webView.loadUrl("$testWebAppURL/home")
        assertEquals("$testWebAppURL/home", shadowOf(webView).lastLoadedUrl)
    }
}
