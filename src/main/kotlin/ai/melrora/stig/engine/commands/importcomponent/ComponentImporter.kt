/*
 * Builds a Kotlin source file with KotlinPoet that declares a subclass of the highway Component,
 * plus a top-level instance of it in a package made from the base package and the viewpoint label.
 * It then writes that file and a one-line markdown stub through writeFileWithMode. The output
 * directory is created or checked before anything is generated. The KotlinPoet text is cleaned by
 * regexes before it is written. The two write outcomes are returned, Kotlin first.
 */
package ai.melrora.stig.engine.commands.importcomponent

import ai.melrora.stig.engine.StigInputException
import ai.melrora.stig.engine.commands.common.TemplateMode
import ai.melrora.stig.engine.commands.common.WriteMode
import ai.melrora.stig.engine.commands.common.WriteOutcome
import ai.melrora.stig.engine.commands.common.writeFileWithMode
import ai.melrora.stig.engine.naming.KotlinNames
import ai.melrora.stig.metamodels.highway.Viewpoint
import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeSpec
import io.github.oshai.kotlinlogging.KotlinLogging
import java.nio.file.Files
import java.nio.file.Path

/**
 * Generates a component class for a viewpoint package.
 */
object ComponentImporter {
    private val log = KotlinLogging.logger {}

    /**
     * The line is matched only when public starts it after indentation, and $1 puts that
     * indentation back.
     */
    private val publicModifierRegex = "(?m)^(\\s*)public\\s+".toRegex()

    // Remove simple explicit type annotations: `val name: Type = value` -> `val name = value`
    // Supports optional modifiers preceding `val`/`var`.
    private val typedValWithInitializerRegex = "(?m)^(\\s*)((?:\\w+\\s+)*)?(val|var)\\s+(`[^`]+`|[A-Za-z_]\\w*)\\s*:\\s*[^=\\n]+\\s*=\\s*".toRegex()

    /**
     * For example, "    public val input1: Event = Event(" becomes "    val input1 = Event(". A
     * trailing newline is always guaranteed.
     */
    private fun cleanKotlinPoetSource(src: String): String {
        val withoutPublic = publicModifierRegex.replace(src, "$1")
        // The modifier group is kept as it is, so a declaration such as "private val" keeps its
        // private. The type is matched up to the first '=' on the same line.
        val withoutRedundantTypes = typedValWithInitializerRegex.replace(withoutPublic) { m ->
            val indent = m.groupValues[1]
            val mods = m.groupValues[2]
            val kind = m.groupValues[3]
            val name = m.groupValues[4]
            "$indent$mods$kind $name = "
        }
        return if (withoutRedundantTypes.endsWith("\n")) withoutRedundantTypes else withoutRedundantTypes + "\n"
    }

    /**
     * Generate a component Kotlin file and matching markdown stub.
     */
    fun importComponent(
        componentNameRaw: String,
        basePackage: String,
        targetViewpoint: String,
        outputDir: Path,
        templateMode: TemplateMode,
        mode: WriteMode,
    ): List<WriteOutcome> {
        // A missing directory is created with its parents. A path that exists but is not a
        // directory stops the import with StigInputException before any generation.
        if (!Files.exists(outputDir)) {
            Files.createDirectories(outputDir)
        } else if (!Files.isDirectory(outputDir)) {
            throw StigInputException("outputDir must be a directory: ${outputDir.toAbsolutePath().normalize()}")
        }

        // The trimmed name feeds both the class name and the string literals used in EXAMPLE mode.
        val componentName = componentNameRaw.trim()
        val className = KotlinNames.toTypeName(componentName, "Component")
        val instanceName = KotlinNames.toInstanceName(className)

        // Build component type declaration
        val componentClass = ClassName("ai.melrora.stig.metamodels.highway", "Component")
        val eventClass = ClassName("ai.melrora.stig.metamodels.highway", "Event")

        val componentBuilder = TypeSpec.classBuilder(className)
            .superclass(componentClass)

        // Only EXAMPLE mode passes superclass constructor arguments and adds properties. Any other
        // mode emits a Component subclass with an empty body.
        if (templateMode == TemplateMode.EXAMPLE) {
            componentBuilder.addSuperclassConstructorParameter("name = %S", componentName)
            componentBuilder.addSuperclassConstructorParameter("description = %S", "$componentName component.")
            val asil = ClassName("ai.melrora.stig.metamodels.highway", "ASIL")
            // %T makes KotlinPoet import ASIL, and %L appends the constant, so the output reads
            // ASIL.C.
            componentBuilder.addSuperclassConstructorParameter("asil = %T.%L", asil, "C")

            // Add example input/output events
            val input1 = PropertySpec.builder("input1", eventClass)
                .initializer(
                    "%T(name = %S, asil = %T.%L)",
                    eventClass,
                    "Input 1",
                    asil,
                    "C",
                )
                .build()

            val output1 = PropertySpec.builder("output1", eventClass)
                .initializer(
                    "%T(name = %S, asil = %T.%L)",
                    eventClass,
                    "Output 1",
                    asil,
                    "C",
                )
                .build()

            componentBuilder.addProperty(input1)
            componentBuilder.addProperty(output1)
        }

        val componentType = componentBuilder.build()

        // Package for the canonical library for this viewpoint
        // e.g. ai.melrora.stig.metamodels.highway.logical
        val pkgBase = basePackage.trim('.')
        // The lowercased label becomes the last package segment, and the raw targetViewpoint is
        // still used for the suffix lookup below.
        val viewpointLabel = targetViewpoint.trim().lowercase()
        // The existing example depends on trimming. Base ".ai.melrora." and viewpoint " Logical "
        // give "ai.melrora.logical".
        val pkg = "$pkgBase.$viewpointLabel"

        // Create a top-level property as the canonical instance in the viewpoint package.
        val instanceProp = PropertySpec.builder(instanceName, ClassName(pkg, className))
            .initializer("%L()", className)
            .build()

        // Determine file suffix for file naming
        val viewpoint = Viewpoint.fromName(targetViewpoint)
        // When Viewpoint.fromName returns null, the suffix is derived from the raw viewpoint text
        // by KotlinNames.toTypeName with "View".
        val fileSuffix = viewpoint?.fileSuffix ?: KotlinNames.toTypeName(targetViewpoint, "View")
        // This one name is used for the FileSpec, the .kt file and the .md file, so the two files
        // always sit side by side.
        val fileName = "$className$fileSuffix"

        val file = FileSpec
            .builder(pkg, fileName)
            .indent("    ")
            .addType(componentType)
            .addProperty(instanceProp)
            .build()

        // Write Kotlin file
        val outFile = outputDir.resolve("$fileName.kt")
        // Post-process KotlinPoet output: drop `public` modifiers and redundant property types
        val cleaned = cleanKotlinPoetSource(file.toString())
        // The write follows the caller's WriteMode, and the outcome records the action taken.
        val kotlinOutcome = writeFileWithMode(outFile, cleaned, mode)

        // Create markdown stub next to kt file
        val mdFileName = "$fileName.md"
        val mdFile = outputDir.resolve(mdFileName)
        // The stub holds only a heading naming the generated package.
        val mdContent = "# Package $pkg\n"
        val mdOutcome = writeFileWithMode(mdFile, mdContent, mode)

        // Only the Kotlin write is logged; the markdown outcome appears only in the returned list.
        log.info { "ImportComponent wrote ${kotlinOutcome.action} to $outFile" }

        return listOf(kotlinOutcome, mdOutcome)
    }
}
