/*
 * Hosts a Capacitor bridge inside a dialog fragment. onCreateView builds a frame holding one
 * FeltWebView, and onViewCreated calls setup, which builds the bridge config from url and
 * serverURL, registers initialPluginInstances, installs FeltWebViewClient and exposes
 * initialContext to JavaScript. The lifecycle callbacks then forward each event to the bridge
 * whenever one exists. Because setup reads the fields only once, they must be set before the view
 * is created.
 */
package clinic.felt.embeddedcare

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import com.getcapacitor.Bridge
import com.getcapacitor.CapConfig
import com.getcapacitor.Logger
import com.getcapacitor.Plugin
import com.getcapacitor.ServerPath
import com.getcapacitor.android.R
import kotlinx.serialization.json.JsonObject

open class WebFragment: DialogFragment() {
    /**
     * These fields are read only during setup, so callers fill them before the view is created.
     */
    internal val initialPluginInstances: MutableList<Plugin> = arrayListOf()
    internal var initialContext: JsonObject = JsonObject(emptyMap())
    /**
     * Base path for the bridge's ServerPath, while url becomes the config server URL and its host
     * the hostname.
     */
    internal var serverURL = ""
    internal var url = ""


    private var bridge: Bridge? = null

    /**
     * Looked up by id on each access, so it is null before onCreateView has run.
     */
    internal val webView: FeltWebView?
    get() = view?.findViewById(R.id.webview)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        //builds main layout
        val rootView = FrameLayout(inflater.context)
        // The id is what lets webView find this view later.
        FeltWebView(inflater.context, null).apply {
            id = R.id.webview
            rootView.addView(this)
        }

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Setup runs here because it needs the web view already attached to the fragment's view.
        setup(savedInstanceState)
    }

    //Capacitor read the lifecycle events, we should forward them here
    override fun onStart() {
        super.onStart()
        bridge?.onStart();
        Logger.debug("App started")
    }

    override fun onResume() {
        super.onResume()
        // Reports the app as active before the bridge itself resumes.
        bridge?.app?.fireStatusChange(true)
        bridge?.onResume()
    }

    override fun onPause() {
        super.onPause()
        bridge?.onPause()
    }

    override fun onStop() {
        super.onStop()
        bridge?.onStop()

    }

    override fun onDestroy() {
        super.onDestroy()
        bridge?.onDestroy()
        bridge?.onDetachedFromWindow()

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        bridge?.onConfigurationChanged(newConfig)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState);
        // Web view history is saved alongside bridge state so setup can restore both from the same
        // bundle.
        webView?.saveState(outState)
        bridge?.saveInstanceState(outState)
    }

    open fun setup(savedInstanceState: Bundle?) {

        //setup config
        val uri = Uri.parse(url);
        val config = CapConfig.Builder(requireContext())
            .setServerUrl(url)
            .setHostname(uri.host)
            .create();

        //disable loading while state is restoring
        savedInstanceState?.let { webView?.enableLoading = false }

        //create bridge
        bridge = Bridge.Builder(this)
            .setInstanceState(savedInstanceState)
            .addPluginInstances(initialPluginInstances)
            .setServerPath(ServerPath(ServerPath.PathType.BASE_PATH, serverURL))
            .setConfig(config)
            .setInstanceState(savedInstanceState)
            .create()

        //setup web client
        bridge!!.webViewClient = FeltWebViewClient(bridge!!)

        //initialize JS
        setupJS()

        //Load state in webview
        savedInstanceState?.let { bundle ->
            webView?.restoreState(bundle)
            // Posting defers re-enabling until after the current restore work, undoing the disable
            // done earlier when a saved bundle exists.
            webView?.post {
                webView?.enableLoading = true
            }
        }
    }

    //MARK: - JS Setup

    //Just setup the object that will return initial context
    @SuppressLint("JavascriptInterface")
    private fun setupJS() {
        // Wraps the context under a value key, so the default empty context reaches JavaScript as
        // {"value":{}}.
        val initialContextJS : JsonObject = JsonObject(mapOf("value" to initialContext))
        // Registered as AndroidInitialContext; its initialContext method returns the same string
        // on every call because the JSON is built once above.
        bridge?.webView?.addJavascriptInterface(object {
            @JavascriptInterface
            fun initialContext() : String {
                return initialContextJS.toString()
            }}, "AndroidInitialContext"
        )
    }
}
