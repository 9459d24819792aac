/*
 * Wraps a specifier string as a type distinct from InstanceIdentifier and plain strings.
 */
package ai.melrora.stig.metamodels.highway

@JvmInline
value class InstanceSpecifier(val value: String)
