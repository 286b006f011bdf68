package clinic.felt.embeddedcare

/** @suppress */
private const val DeepLinkingRouteKey = "felt-route"
