package clinic.felt.embeddedcare

import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import androidx.appcompat.app.AppCompatActivity
import com.getcapacitor.MessageHandler
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

const val testWebAppURL = "http://localhost:8080"

/** An SDK key in the format `initialize` takes: the configuration JSON XORed with 0xFE, URL-safe Base64. */
@OptIn(ExperimentalEncodingApi::class)
fun sdkKey(configuration: String): String =
    Base64.UrlSafe.encode(configuration.toByteArray().map { (it.toInt() xor 0xFE).toByte() }.toByteArray()).trimEnd('=')

/** Capacitor's Bridge asks for this; Robolectric has no WebView provider to give it. */
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            var client: ServiceWorkerClient? = null
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) { this.client = client }
        }
    }
}

/** Capacitor's Bridge checks the WebView's version, which Robolectric leaves unset. */
fun installWebViewPackage() = ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
    packageName = "com.google.android.webview"
    versionName = "130.0.6723.58"
})

/**
 * Runs all posted work: Capacitor's plugin threads first (those that a destroyed bridge quit aside),
 * then the main thread that the topics reach.
 */
fun idle() {
    for (looper in ShadowLooper.getAllLoopers()) {
        try {
            shadowOf(looper).idle()
        } catch (quit: IllegalStateException) {
            // A destroyed bridge quit this looper.
        }
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Plays the page: publishes a topic the way the page's Capacitor JavaScript does, by default
 * without awaiting the result (callback id "-1"), so no answer is evaluated in the web view.
 */
fun WebFragment.publish(topic: String?, data: Any? = null, callbackId: String = "-1") {
    val options = JSONObject().put("topic", topic).put("data", data)
    val message = JSONObject().put("callbackId", callbackId).put("pluginId", "PubSub").put("methodName", "publish").put("options", options)
    (shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message.toString())
    idle()
}

/** The context that the page reads from `AndroidInitialContext`. */
fun WebFragment.pageContext(): JSONObject {
    val bridge = shadowOf(webView).getJavascriptInterface("AndroidInitialContext")
    val read = bridge.javaClass.getMethod("initialContext").apply { isAccessible = true }
    return JSONObject(read.invoke(bridge) as String).getJSONObject("value")
}

/** A host app: a resumed AppCompatActivity, with the library initialized by a key of its own. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    lateinit var host: ActivityController<AppCompatActivity>
    val activity: AppCompatActivity get() = host.get()

    @Before
    fun startHost() {
        installWebViewPackage()
        host = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        initialize("""{"appId":"app","channel":"staging","statsigKey":"client-key","webAppURL":"$testWebAppURL"}""")
        EmbeddedCare.shared.account = null
    }

    @After
    fun stopHost() {
        host.pause().stop().destroy()
    }

    fun initialize(configuration: String) = runBlocking {
        EmbeddedCare.shared.initialize(activity, sdkKey(configuration))
    }

    inline fun <reified T> fragments(): List<T> = activity.supportFragmentManager.fragments.filterIsInstance<T>()
}
