package clinic.felt.embeddedcare

import android.os.Looper
import android.webkit.WebViewClient
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WebViewUpkeepTest : HostTest() {
    private fun present(): FullScreenFragment {
        EmbeddedCare.shared.presentExperience(FullScreenExperience.HomeScreen)
        idle()
        return fragments<FullScreenFragment>().single()
    }

    @Test
    fun loadErrorsReloadWithADoublingDelayResetByAFinishedPage() {
        val webView = present().webView!!
        val client = shadowOf(webView).webViewClient as WebViewClient
        fun reloadsAfter(millis: Long): Int {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
            return shadowOf(webView).reloadInvocations
        }

        client.onReceivedError(webView, null, null)
        assertEquals(0, reloadsAfter(199))
        assertEquals(1, reloadsAfter(1))
        client.onReceivedError(webView, null, null)
        assertEquals(1, reloadsAfter(399))
        assertEquals(2, reloadsAfter(1))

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
        assertNull(shadowOf(webView).lastLoadedUrl)

        webView.loadUrl("$testWebAppURL/home")
        assertEquals("$testWebAppURL/home", shadowOf(webView).lastLoadedUrl)
    }
}
