/*
 * Shows the least a host must do. It initializes the library with its SDK key inside a coroutine,
 * because initialize suspends. It then sets the account, adds a component fragment and passes on
 * any deep link from the launching intent. Each of these steps runs after initialize finishes
 * because they follow it in the same coroutine.
 */
package clinic.felt.embeddedcare.example

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import clinic.felt.embeddedcare.Account
import clinic.felt.embeddedcare.ComponentExperience
import clinic.felt.embeddedcare.ComponentFragment
import clinic.felt.embeddedcare.EmbeddedCare
import clinic.felt.embeddedcare.Patient
import kotlinx.coroutines.launch

/** An example host app: the part that a host plays, and no more. */
class ExampleActivity : AppCompatActivity() {
    companion object {
        // {"appId":"example","channel":"sandbox","statsigKey":"example-client-key","webAppURL":"http://localhost:8080"}
        const val sdkKey = "hdyfjo63mtzE3JuGn5OOkpvc0tydlp-QkJuS3MTcjZ-QmpyRhtzS3I2Kn4qNl5m1m4fcxNybhp-TjpKb052Sl5uQitOVm4fc0tyJm5y_jo6rrLLcxNyWioqOxNHRkpGdn5KWkY2KxMbOxs7cgw"
        /**
         * View id of the FrameLayout that the component fragment is added to.
         */
        const val componentContainer = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = componentContainer })

        lifecycleScope.launch {
            EmbeddedCare.shared.initialize(this@ExampleActivity, sdkKey)
            EmbeddedCare.shared.account = Account(
                id = "account-1",
                firstName = "Ada",
                email = "ada@example.com",
                selectedPatient = Patient(id = "patient-1", firstName = "Ada"),
            )

            // On recreation the fragment manager restores the component itself, so adding it again
            // would show two.
            if (savedInstanceState == null) {
                val component = ComponentFragment.create(ComponentExperience.TriagedCallToAction, mapOf("title" to "Talk to a clinician"))
                supportFragmentManager.beginTransaction().add(componentContainer, component).commit()
            }

            // A launching URL is handed over only after initialize and the account, so the route
            // is presented once the library is set up.
            intent.data?.let { EmbeddedCare.shared.handleURL(it.toString()) }
        }
    }
}
