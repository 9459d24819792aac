package ai.melrora.stig.metamodels.highway

import kotlin.reflect.KClass

/**
 * An issue filed against a model entity: where it is tracked, and the model-check rules (their classes) whose
 * findings it covers; null [rules] means every rule's.
 */
data class IssueReference(val reference: URLReference, val rules: List<KClass<*>>? = null) {
    val url: String get() = reference.url

    /** Whether this issue covers findings of [rule]. */
    fun covers(rule: Any): Boolean = rules == null || rule::class in rules
}
