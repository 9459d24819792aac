/*
 * TopicPort subclass for a topic T that unwraps the specifier and identifier to their raw strings,
 * or null, before passing them on.
 */
package ai.melrora.stig.metamodels.highway

open class Publisher<T : Topic<*>>(
  name: String? = null,
  description: String? = null,
  asil: ASIL? = null,
  instanceSpecifier: InstanceSpecifier? = null,
  instanceIdentifier: InstanceIdentifier? = null,
  topic: T
) : TopicPort<T>(name, description, asil, instanceSpecifier?.value, instanceIdentifier?.value, topic)
