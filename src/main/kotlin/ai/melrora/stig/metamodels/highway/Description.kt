package ai.melrora.stig.metamodels.highway

/**
 * Explains what a metamodel property is used for.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class Description(val value: String)
