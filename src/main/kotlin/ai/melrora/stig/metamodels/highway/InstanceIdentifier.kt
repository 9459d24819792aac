/*
 * Wraps an identifier string as a type distinct from InstanceSpecifier and plain strings.
 */
package ai.melrora.stig.metamodels.highway

@JvmInline
value class InstanceIdentifier(val value: String)
