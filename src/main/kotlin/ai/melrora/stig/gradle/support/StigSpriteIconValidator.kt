package ai.melrora.stig.gradle.support

import ai.melrora.stig.engine.diagram.StigSpriteIcon

/**
 * Cross-checks the sprite ids used by [StigSpriteIcon] entries and by [StigIcon.allIcons]
 * against the `<symbol id="stig-icons-…">` definitions shipped in the bundled `stig-icons.svg`
 * resource. Fails fast (with a fix hint) if any required sprite id is missing.
 */
object StigSpriteIconValidator {

    /**
     * The class loader resolves this path from the classpath root, so it has no leading slash.
     */
    private const val SPRITE_RESOURCE = "dokka/assets/stig-icons.svg"

    // Pattern that matches a `<symbol ...>` start tag and captures its id attribute, without
    // relying on attribute ordering.
    private val SYMBOL_ID: Regex = Regex("""<symbol\b[^>]*\bid="(stig-icons-[A-Za-z0-9_-]+)"""")

    /**
     * Loads the sprite SVG, parses every `<symbol id="…">`, and verifies that every sprite id
     * referenced by [StigSpriteIcon] and [StigIcon] exists in it. Throws [IllegalStateException]
     * with a copy-paste regeneration hint when anything is missing.
     */
    fun validate() {
        // A missing resource throws IllegalStateException. The use call closes the reader after it
        // is read.
        val text =
            StigSpriteIconValidator::class.java.classLoader
                .getResourceAsStream(SPRITE_RESOURCE)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                ?: error(
                    "Sprite resource '$SPRITE_RESOURCE' not on the stig-gradle-plugin classpath. " +
                        "Generate it by running:\n" +
                        "  ./scripts/update.sh\n" +
                        "or directly:\n" +
                        "  ./gradlew :stig-gradle-plugin:stigGenerateStigIcons",
                )

        // Only ids with the stig-icons- prefix and letters, digits, underscores or hyphens count
        // as defined. Duplicate symbols merge into one entry.
        val definedIds: Set<String> = SYMBOL_ID
            .findAll(text)
            .map { it.groupValues[1] }
            .toSet()

        // Collect every referenced sprite id that has no matching symbol in the sprite.
        val missing = mutableListOf<Pair<String, String>>()
        // Both icon sources are checked before failing, so a single error lists every missing id.
        for (entry in StigSpriteIcon.entries) {
            if (entry.spriteId !in definedIds) missing += "StigSpriteIcon.${entry.name}" to entry.spriteId
        }
        for (entry in StigIcon.allIcons()) {
            if (entry.spriteId !in definedIds) missing += "StigIcon[${entry.semanticName}]" to entry.spriteId
        }
        if (missing.isNotEmpty()) {
            // Each line pairs the Kotlin reference with the sprite id it needs, for example
            // "StigSpriteIcon.X → stig-icons-x".
            val lines = missing.joinToString("\n") { (kotlinRef, spriteId) ->
                "  - $kotlinRef → $spriteId"
            }
            error(
                "Sprite IDs referenced by Kotlin code are missing from stig-icons.svg:\n" +
                    lines +
                    "\n\nAdd the corresponding entries to STIG_ICONS in\n" +
                    "  stig-engine/.../diagram/GenerateStigIcons.kt\n" +
                    "and regenerate the sprite by running:\n" +
                    "  ./scripts/update.sh\n" +
                    "or directly:\n" +
                    "  ./gradlew :stig-gradle-plugin:stigGenerateStigIcons",
            )
        }
    }
}
