/*
 * Maps a viewpoints placement to its docs folder name: DIRECT gives "docs", and any other
 * placement gives "stig/docs".
 */
package ai.melrora.stig.gradle.tasks

import ai.melrora.stig.engine.commands.common.ViewpointsPlacement
import org.gradle.api.Transformer

internal object StigAnalyzeComplexityAndFlowTaskDocsDirNameTransformer : Transformer<String, ViewpointsPlacement> {
    override fun transform(placementValue: ViewpointsPlacement): String =
        if (placementValue == ViewpointsPlacement.DIRECT) "docs" else "stig/docs"
}
