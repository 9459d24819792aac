package ai.melrora.stig.metamodels.highway

/**
 * Display name of a metamodel type or of one of its properties, e.g. "Service Port".
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class Name(val value: String)
