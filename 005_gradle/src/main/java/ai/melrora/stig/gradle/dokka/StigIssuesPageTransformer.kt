package ai.melrora.stig.gradle.dokka

import org.jetbrains.dokka.links.Callable
import org.jetbrains.dokka.links.DRI

/**
 * Search records match DRIs against this by equality to point at issues.html.
 */
val STIG_ISSUES_DRI = DRI(
  packageName = "",
  callable = Callable(
    name = "issues",
    params = emptyList(),
    isExtension = true,
  ),
)
