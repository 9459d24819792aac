package ai.melrora.stig.metamodels.highway

/**
 * A link from a model entity to a document outside the model, shown as [displayName].
 */
data class URLReference(val url: String, val displayName: String = url)
