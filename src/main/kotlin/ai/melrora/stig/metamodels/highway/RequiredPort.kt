/*
 * Port subclass that adds nothing and passes every argument unchanged to Port; ProvidedPort has
 * the same shape.
 */
package ai.melrora.stig.metamodels.highway

open class RequiredPort<S : ServiceInterface>(
  name: String? = null,
  description: String? = null,
  asil: ASIL? = null,
  instanceSpecifier: InstanceSpecifier? = null,
  instanceIdentifier: InstanceIdentifier? = null,
  serviceInterface: S
) : Port<S>(name, description, asil, instanceSpecifier, instanceIdentifier, serviceInterface)
