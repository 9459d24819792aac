/*
 * Picks the model glyph for a highway metamodel entity by testing its runtime type against a fixed
 * list of metamodel types and returning the icon of the first match. The registry holds no state:
 * the entity is the only input, and the only other code it calls is StigIcon.forElementType, for
 * elements. Each listed type maps to one StigIcon constant, with MODEL_ENTITY for anything that
 * matches none.
 */
package ai.melrora.stig.gradle.support

import ai.melrora.stig.metamodels.highway.CheckedError
import ai.melrora.stig.metamodels.highway.Connector
import ai.melrora.stig.metamodels.highway.Context
import ai.melrora.stig.metamodels.highway.DataElement
import ai.melrora.stig.metamodels.highway.Design
import ai.melrora.stig.metamodels.highway.Element
import ai.melrora.stig.metamodels.highway.ElementAnalysis
import ai.melrora.stig.metamodels.highway.Event
import ai.melrora.stig.metamodels.highway.Failure
import ai.melrora.stig.metamodels.highway.Field
import ai.melrora.stig.metamodels.highway.IPdu
import ai.melrora.stig.metamodels.highway.InterfacePoint
import ai.melrora.stig.metamodels.highway.InterfacePointAnalysis
import ai.melrora.stig.metamodels.highway.Message
import ai.melrora.stig.metamodels.highway.MetamodelEntity
import ai.melrora.stig.metamodels.highway.Method
import ai.melrora.stig.metamodels.highway.Parameter
import ai.melrora.stig.metamodels.highway.Port
import ai.melrora.stig.metamodels.highway.ProvidedPort
import ai.melrora.stig.metamodels.highway.Publisher
import ai.melrora.stig.metamodels.highway.Register
import ai.melrora.stig.metamodels.highway.RequiredPort
import ai.melrora.stig.metamodels.highway.Requirement
import ai.melrora.stig.metamodels.highway.RequirementContainer
import ai.melrora.stig.metamodels.highway.RequirementNote
import ai.melrora.stig.metamodels.highway.ServiceInterface
import ai.melrora.stig.metamodels.highway.ServiceInterfaceMember
import ai.melrora.stig.metamodels.highway.ServicePort
import ai.melrora.stig.metamodels.highway.Subscriber
import ai.melrora.stig.metamodels.highway.Topic
import ai.melrora.stig.metamodels.highway.TopicPort

/** The model glyph of an entity by its metamodel type; subtypes are tested before their supertypes. */
object StigModelIconRegistry {
    /**
     * A when stops at the first branch whose is-check passes, so branch order decides the icon for
     * an entity that is an instance of several listed types. For example, an entity that is both a
     * ProvidedPort and a Port gets INTERFACE_PROVIDED_PORT; moving Port above it would change
     * that. An Element gets whatever StigIcon.forElementType returns for its elementType. Generic
     * types are checked with star projections because type arguments are erased at runtime. An
     * unmatched entity falls through to MODEL_ENTITY, so a new type needs its own branch to get a
     * specific glyph.
     */
    fun iconFor(entity: MetamodelEntity): StigIcon = when (entity) {
        is Element -> StigIcon.forElementType(entity.elementType)
        is RequirementContainer -> StigIcon.MODEL_REQUIREMENT_CONTAINER
        is Requirement -> StigIcon.MODEL_REQUIREMENT
        is RequirementNote -> StigIcon.MODEL_REQUIREMENT_NOTE
        is Design -> StigIcon.MODEL_DESIGN
        is ElementAnalysis -> StigIcon.MODEL_ANALYSIS
        is InterfacePointAnalysis -> StigIcon.MODEL_INTERFACE_POINT_ANALYSIS
        is Failure -> StigIcon.MODEL_FAILURE
        is Context -> StigIcon.MODEL_CONTEXT_SPECIFICATION
        is Connector -> StigIcon.MODEL_CONNECTOR
        is ServiceInterface -> StigIcon.INTERFACE_SERVICE
        is ProvidedPort<*> -> StigIcon.INTERFACE_PROVIDED_PORT
        is RequiredPort<*> -> StigIcon.INTERFACE_REQUIRED_PORT
        is Port<*> -> StigIcon.INTERFACE_PORT
        is Publisher<*> -> StigIcon.INTERFACE_PUBLISHER
        is Subscriber<*> -> StigIcon.INTERFACE_SUBSCRIBER
        is TopicPort<*> -> StigIcon.INTERFACE_TOPIC_PORT
        is ServicePort -> StigIcon.INTERFACE_SERVICE_PORT
        is Method -> StigIcon.INTERFACE_METHOD
        is Register<*> -> StigIcon.INTERFACE_REGISTER
        is Field<*> -> StigIcon.INTERFACE_FIELD
        is Topic<*> -> StigIcon.INTERFACE_TOPIC
        is IPdu<*> -> StigIcon.INTERFACE_IPDU
        is Message<*> -> StigIcon.INTERFACE_MESSAGE
        is Event<*> -> StigIcon.INTERFACE_EVENT
        is Parameter<*> -> StigIcon.INTERFACE_PARAMETER
        is DataElement<*> -> StigIcon.INTERFACE_DATA_ELEMENT
        is CheckedError -> StigIcon.INTERFACE_CHECKED_ERROR
        is ServiceInterfaceMember -> StigIcon.INTERFACE_SERVICE_MEMBER
        is InterfacePoint -> StigIcon.INTERFACE_POINT
        else -> StigIcon.MODEL_ENTITY
    }
}
