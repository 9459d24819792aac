/*
 * Marker interface that extends InterfacePoint without adding any members.
 */
package ai.melrora.stig.metamodels.highway

@Name("Service Interface Member")
@Extensions
interface ServiceInterfaceMember: InterfacePoint
