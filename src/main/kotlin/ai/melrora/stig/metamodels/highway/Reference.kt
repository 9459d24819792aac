package ai.melrora.stig.metamodels.highway

/**
 * Marks a property that refers to an entity owned elsewhere.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class Reference
