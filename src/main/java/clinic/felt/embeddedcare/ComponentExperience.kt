package clinic.felt.embeddedcare

/**
 * The internal constructor limits outside callers to the predefined instances below, each
 * identified by its route.
 */
class ComponentExperience internal constructor(internal val route: String) {
    companion object {
        /**
         * A triaged call-to-action
         */
        val TriagedCallToAction = ComponentExperience("/triaged-cta")

        /**
         * A call-to-action that can be dismissed
         */
        val DismissableCallToAction = ComponentExperience("/dismissable-cta")
    }
}
