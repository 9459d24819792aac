package ai.melrora.stig.engine.config

/** The model check of one viewpoint: whether it runs, and whether its findings are strict. Null is unset. */
data class ModelCheckViewpointConfig(
    val enabled: Boolean? = null,
    val strict: Boolean? = null,
)

/**
 * Model-check policy per viewpoint, and whether classification differences are reported. A null viewpoint is left
 * to the broader scope.
 */
data class ModelCheckConfig(
    val context: ModelCheckViewpointConfig? = null,
    val requirements: ModelCheckViewpointConfig? = null,
    val design: ModelCheckViewpointConfig? = null,
    val analysis: ModelCheckViewpointConfig? = null,
    val tests: ModelCheckViewpointConfig? = null,
    val reportClassificationDifferences: Boolean? = null,
)

/** Merges the scopes from broadest to narrowest: each viewpoint field and the report flag take the last value set. */
fun mergeModelCheck(vararg configs: ModelCheckConfig?): ModelCheckConfig =
    configs.filterNotNull().fold(ModelCheckConfig()) { acc, next ->
        ModelCheckConfig(
            context = mergeViewpoint(acc.context, next.context),
            requirements = mergeViewpoint(acc.requirements, next.requirements),
            design = mergeViewpoint(acc.design, next.design),
            analysis = mergeViewpoint(acc.analysis, next.analysis),
            tests = mergeViewpoint(acc.tests, next.tests),
            reportClassificationDifferences = next.reportClassificationDifferences ?: acc.reportClassificationDifferences,
        )
    }

private fun mergeViewpoint(acc: ModelCheckViewpointConfig?, next: ModelCheckViewpointConfig?): ModelCheckViewpointConfig? =
    when {
        next == null -> acc
        acc == null -> next
        else -> ModelCheckViewpointConfig(enabled = next.enabled ?: acc.enabled, strict = next.strict ?: acc.strict)
    }
