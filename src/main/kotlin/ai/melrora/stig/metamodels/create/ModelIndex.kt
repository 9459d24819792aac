package ai.melrora.stig.metamodels.create

import ai.melrora.stig.metamodels.highway.Element
import ai.melrora.stig.metamodels.highway.IssueReference
import ai.melrora.stig.metamodels.highway.MetamodelEntity
import ai.melrora.stig.metamodels.highway.ModelScope
import java.util.Collections
import java.util.IdentityHashMap

/**
 * The model a check runs over: its [entities], which of them are the subject of the check (the others are context
 * it may refer to), and the Kotlin sources of the subject ([sourceFiles]) and of the whole model ([allSourceFiles]).
 */
class ModelIndex internal constructor(
    val entities: List<MetamodelEntity>,
    subjects: Collection<MetamodelEntity>,
    val sourceFiles: List<KotlinModelSource> = emptyList(),
    val allSourceFiles: List<KotlinModelSource> = emptyList(),
) {
    private val subjectSet = Collections.newSetFromMap(IdentityHashMap<MetamodelEntity, Boolean>()).apply { addAll(subjects) }

    /** The elements under check. */
    val subjectElements: List<Element> get() = entities.filter { it is Element && it in subjectSet }.map { it as Element }

    fun isSubject(entity: MetamodelEntity): Boolean = entity in subjectSet

    /** The issues filed against [entity] that cover findings of [rule]. */
    fun issuesFor(entity: MetamodelEntity, rule: Any): List<IssueReference> = entity.issues.filter { it.covers(rule) }

    fun withSourceFiles(sourceFiles: List<KotlinModelSource>, allSourceFiles: List<KotlinModelSource>): ModelIndex =
        ModelIndex(entities, subjectSet, sourceFiles, allSourceFiles)

    companion object {
        /** The entities of the current [ModelScope], all of them under check. */
        fun current(): ModelIndex = ModelScope.current.instances().let { ModelIndex(it, it) }
    }
}
