/*
 * Event specialised as a topic, carrying a payload of a DataType.
 */
package ai.melrora.stig.metamodels.highway

@Name("Topic")
open class Topic<T: DataType>(
    name: String? = null,
    description: String? = null,
    asil: ASIL? = null,
    data: T) : Event<T>(name, description, asil, data)
