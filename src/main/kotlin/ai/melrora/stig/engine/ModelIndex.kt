/*
 * Holds precomputed maps from requirements to their child requirements and from service interfaces
 * to their failures; a key that is absent yields an empty list rather than null.
 */
package ai.melrora.stig.engine

import ai.melrora.stig.metamodels.highway.Failure
import ai.melrora.stig.metamodels.highway.Requirement
import ai.melrora.stig.metamodels.highway.ServiceInterface

data class ModelIndex(
    val childrenByParent: Map<Requirement, List<Requirement>>,
    val failuresByServiceInterface: Map<ServiceInterface, List<Failure>>
) {
    fun childrenOf(req: Requirement): List<Requirement> = childrenByParent[req] ?: emptyList()
    fun failuresOf(iface: ServiceInterface): List<Failure> = failuresByServiceInterface[iface] ?: emptyList()
}
