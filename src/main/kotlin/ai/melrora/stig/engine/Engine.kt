package ai.melrora.stig.engine

import ai.melrora.stig.metamodels.highway.Requirement

/**
 * Core logic entry for the STIG engine.
 */
class Engine {
    fun hello(): String = "Hello from STIG Engine"

    /**
     * Only the requirement's name is rendered, wrapped in single quotes.
     */
    fun describe(requirement: Requirement): String = "Requirement(name='${requirement.name}')"

    fun foo() : Int = 1;
}
