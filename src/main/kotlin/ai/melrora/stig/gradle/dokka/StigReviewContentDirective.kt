package ai.melrora.stig.gradle.dokka

import freemarker.core.Environment
import freemarker.template.TemplateDirectiveBody
import freemarker.template.TemplateDirectiveModel
import freemarker.template.TemplateModel
import org.jsoup.nodes.Element

/** The page template's `<@content/>` when review is on: writes the cleaned page content [fragment]. */
internal class StigReviewContentDirective(private val fragment: Element) : TemplateDirectiveModel {
    override fun execute(
        env: Environment,
        params: MutableMap<Any?, Any?>?,
        loopVars: Array<out TemplateModel>?,
        body: TemplateDirectiveBody?,
    ) {
        env.out.write(fragment.html())
    }
}
