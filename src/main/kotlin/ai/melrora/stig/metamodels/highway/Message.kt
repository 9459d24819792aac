/*
 * Generic Event carrying data of type T that adds no members of its own.
 */
package ai.melrora.stig.metamodels.highway

open class Message<T : DataType>(
  name: String? = null,
  description: String? = null,
  asil: ASIL? = null,
  data: T
) : Event<T>(name, description, asil, data)
