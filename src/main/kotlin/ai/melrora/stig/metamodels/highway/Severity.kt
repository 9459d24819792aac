package ai.melrora.stig.metamodels.highway

/**
 * The severity of a failure's effect, e.g. 3 for the ISO 26262 class S3; values need not be integral.
 */
data class Severity(val value: Double)
