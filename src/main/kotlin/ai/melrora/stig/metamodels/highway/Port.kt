/*
 * Sealed base that binds a ServiceInterface S with an optional instance specifier and identifier;
 * ProvidedPort and RequiredPort extend it and are InterfacePoints through it.
 */
package ai.melrora.stig.metamodels.highway

sealed class Port<S : ServiceInterface>(
  override val name: String? = null,
  override val description: String? = null,
  override val asil: ASIL? = null,
  val instanceSpecifier: InstanceSpecifier? = null,
  val instanceIdentifier: InstanceIdentifier? = null,
  val serviceInterface: S
) : MetamodelEntity(name, description, asil),
  InterfacePoint
