package ai.melrora.stig.metamodels.highway

/**
 * The kind of architectural element a module models, from the whole vehicle down to a unit. ACTIVITY is an element
 * implemented by source code, beside COMPONENT.
 */
enum class ElementType {
    VEHICLE,
    ITEM,
    SYSTEM,
    SUBSYSTEM,
    CLUSTER,
    COMPONENT,
    ACTIVITY,
    UNIT
}
