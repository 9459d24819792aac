/*
 * States the ASIL D stopping-distance requirement and attaches it to the shared brake component.
 */
package brake.requirements

import ai.melrora.stig.metamodels.highway.ASIL
import ai.melrora.stig.metamodels.highway.Requirement
import brake.context.brake

val stopWithinDistance = Requirement(
    name = "Stop within distance",
    description = "The vehicle stops within 40 m from 100 km/h.",
    asil = ASIL.D,
    element = brake,
)
