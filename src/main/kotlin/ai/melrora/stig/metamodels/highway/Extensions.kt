package ai.melrora.stig.metamodels.highway

/**
 * Marks a metamodel type that models may extend with their own subtypes.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class Extensions
