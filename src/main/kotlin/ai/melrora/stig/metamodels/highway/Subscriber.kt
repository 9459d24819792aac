/*
 * Topic port for a subscriber that adds no state of its own and passes every constructor argument
 * unchanged to TopicPort.
 */
package ai.melrora.stig.metamodels.highway

@Name("Subscriber")
open class Subscriber<T: Topic<*>>(
    name: String? = null,
    description: String? = null,
    asil: ASIL? = null,
    instanceSpecifier: String? = null,
    instanceIdentifier: String? = null,
    topic: T) : TopicPort<T>(name, description, asil, instanceSpecifier, instanceIdentifier, topic)
