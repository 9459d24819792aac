/*
 * Immutable record of one quick link, whose icon sprite and colour default to null.
 */
package ai.melrora.stig.gradle.tasks.docs

internal data class StigQuickLink(
    val id: String,
    val href: String,
    val title: String,
    val detail: String,
    val context: String,
    val iconSpriteId: String? = null,
    val iconColor: String? = null
)
