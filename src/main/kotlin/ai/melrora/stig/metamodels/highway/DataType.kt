/*
 * Base payload type, holding an optional implementation type string as plain text.
 */
package ai.melrora.stig.metamodels.highway

open class DataType(val implementationType: String? = null)
