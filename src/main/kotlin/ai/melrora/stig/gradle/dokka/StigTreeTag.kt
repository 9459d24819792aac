package ai.melrora.stig.gradle.dokka

import kotlinx.html.HTMLTag
import kotlinx.html.HtmlBlockTag
import kotlinx.html.TagConsumer

/** A block element of any name, such as the `wa-tree` and `wa-tree-item` elements of the navigation tree. */
internal class StigTreeTag(tagName: String, consumer: TagConsumer<*>) :
    HTMLTag(tagName, consumer, emptyMap(), inlineTag = false, emptyTag = false), HtmlBlockTag
