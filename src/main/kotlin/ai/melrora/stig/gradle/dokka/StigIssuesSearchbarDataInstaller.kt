/*
 * Builds Dokka search records, sending the custom issues page to issues.html and every other page
 * through the normal resolver.
 */
package ai.melrora.stig.gradle.dokka

import org.jetbrains.dokka.base.renderers.html.SearchRecord
import org.jetbrains.dokka.base.renderers.html.SearchbarDataInstaller
import org.jetbrains.dokka.pages.DriResolver
import org.jetbrains.dokka.plugability.DokkaContext

internal class StigIssuesSearchbarDataInstaller(
  context: DokkaContext,
) : SearchbarDataInstaller(context) {
  override fun generatePagesList(
    pages: List<SignatureWithId>,
    locationResolver: DriResolver,
  ): List<SearchRecord> {
    // The issues DRI has no regular location, so it is mapped by hand.
    return super.generatePagesList(pages) { dri, sourceSets ->
      if (dri == STIG_ISSUES_DRI) {
        "issues.html"
      }
      else {
        locationResolver(dri, sourceSets)
      }
    }
  }
}
