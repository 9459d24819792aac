package ai.melrora.stig.engine.docs

import ai.melrora.stig.metamodels.highway.ASIL
import ai.melrora.stig.metamodels.highway.MetamodelEntity

/**
 * A reference to [entity] in any output form: the link (labelled with its id) and its name when that differs, as
 * the primary group, then its ASIL, all in one group.
 */
fun <T> renderReference(
    entity: MetamodelEntity,
    renderAsil: (ASIL) -> T,
    renderLink: (String) -> T,
    renderName: (String) -> T,
    renderPrimaryGroup: (List<T>) -> T,
    renderGroup: (List<T>) -> T,
): T {
    val id = StigModelDocumentation.stableId(entity)
    val name = entity.name?.takeIf { it.isNotBlank() && it != id }
    val primary = renderPrimaryGroup(listOfNotNull(renderLink(id), name?.let(renderName)))
    return renderGroup(listOfNotNull(primary, entity.asil?.let(renderAsil)))
}

/** References to [entities], each rendered by [render], as the [list] of them with their count. */
fun <T> renderReferenceList(
    entities: List<MetamodelEntity>,
    render: (MetamodelEntity) -> T,
    list: (List<T>, Int) -> List<T>,
): List<T> = list(entities.map(render), entities.size)
