package ai.melrora.stig.metamodels.highway

/**
 * Marks a property whose value is owned by the declaring entity.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class Containment
