package ai.melrora.stig.gradle.dsl

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** The scope a resolved DSL value came from: the built-in factory value, the defaults, the group or the element. */
enum class DslValueSource { FACTORY, DEFAULTS, GROUP, ELEMENT }

/** Whether one scope sets a cascading value: [Set] overrides the broader scopes, [Unset] leaves the value to them. */
sealed class CascadingOverride<out T : Any> {
    data class Set<out T : Any>(val value: T) : CascadingOverride<T>()

    data object Unset : CascadingOverride<Nothing>()
}

/** A value resolved through the scopes, with the scope it came from. */
data class ResolvedDslValue<out T>(val value: T, val source: DslValueSource)

/**
 * A DSL property that starts at [factoryValue] and records whether the build script assigned it. Reading gives the
 * assigned value (or the factory value); [override] is what this scope contributes to the cascade. Assigning null
 * to a nullable property leaves the value to the broader scopes again.
 */
class CascadingDslProperty<T>(private val factoryValue: T) : ReadWriteProperty<Any?, T> {
    var override: CascadingOverride<T & Any> = CascadingOverride.Unset
        private set

    override fun getValue(thisRef: Any?, property: KProperty<*>): T =
        (override as? CascadingOverride.Set<T & Any>)?.value ?: factoryValue

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        override = if (value == null) CascadingOverride.Unset else CascadingOverride.Set(value)
    }
}

/** A list filled by DSL calls (`source(...)`, `sink(...)`); once it holds an entry it overrides the broader scopes. */
class CascadingMutableList<T : Any> : ArrayList<T>() {
    val override: CascadingOverride<List<T>>
        get() = if (isEmpty()) CascadingOverride.Unset else CascadingOverride.Set(toList())
}

/**
 * Resolves one setting through the scopes: the narrowest scope that sets it wins (element, then group, then
 * defaults), else the [factoryValue].
 */
fun <T> resolveCascadingValue(
    factoryValue: T,
    defaultsValue: CascadingOverride<T & Any>? = null,
    groupValue: CascadingOverride<T & Any>? = null,
    elementValue: CascadingOverride<T & Any>? = null,
): ResolvedDslValue<T> {
    listOf(
        elementValue to DslValueSource.ELEMENT,
        groupValue to DslValueSource.GROUP,
        defaultsValue to DslValueSource.DEFAULTS,
    ).forEach { (override, source) ->
        if (override is CascadingOverride.Set) return ResolvedDslValue(override.value, source)
    }
    return ResolvedDslValue(factoryValue, DslValueSource.FACTORY)
}
