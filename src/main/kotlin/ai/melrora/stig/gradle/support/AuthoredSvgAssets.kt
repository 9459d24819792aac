package ai.melrora.stig.gradle.support

import java.nio.file.Path
import java.util.Base64

/**
 * Moves the PNG images an authored SVG embeds as `data:` URIs out into shared, content-addressed files
 * ([AuthoredDocumentation.pngAssetPath]), so the published SVG stays small and equal images are stored once.
 */
object AuthoredSvgAssets {
    /** The rewritten [svg] and the extracted [images] by output path. */
    class Extracted(val svg: String, val images: Map<String, ByteArray>)

    private val embeddedPng = Regex("""(href\s*=\s*["'])data:image/png;base64,([A-Za-z0-9+/=\s]+)(["'])""")

    /** Extracts from [svg], published at [svgPath]; the rewritten links are relative to the SVG's folder. */
    fun extract(svg: String, svgPath: String): Extracted {
        val images = linkedMapOf<String, ByteArray>()
        val folder = Path.of(svgPath).parent ?: Path.of("")
        val rewritten = embeddedPng.replace(svg) { match ->
            val bytes = Base64.getMimeDecoder().decode(match.groupValues[2])
            val path = AuthoredDocumentation.pngAssetPath(bytes)
            images[path] = bytes
            match.groupValues[1] + folder.relativize(Path.of(path)).toString().replace('\\', '/') + match.groupValues[3]
        }
        return Extracted(rewritten, images)
    }
}
