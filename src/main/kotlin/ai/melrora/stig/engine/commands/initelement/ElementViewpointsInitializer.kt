/*
 * Generates one Kotlin source scaffold for an element under a chosen viewpoint. The caller
 * supplies the type and instance names, which inferTypeName and inferInstanceName can derive from
 * a directory. init then builds the package and file name and picks a builder that assembles a
 * KotlinPoet FileSpec. It renders that to text, strips noise with two regexes, and passes the
 * result to writeFileWithMode. The context builder declares the element class and a top-level
 * instance. The requirements (in EXAMPLE mode), design and analysis builders import that instance
 * by instanceName from basePackage plus ".context", so they depend on being called with the same
 * names used for the context file.
 */
package ai.melrora.stig.engine.commands.initelement

import ai.melrora.stig.engine.StigInputException
import ai.melrora.stig.engine.commands.common.TemplateMode
import ai.melrora.stig.engine.commands.common.WriteMode
import ai.melrora.stig.engine.commands.common.WriteOutcome
import ai.melrora.stig.engine.commands.common.writeFileWithMode
import ai.melrora.stig.engine.naming.KotlinNames
import ai.melrora.stig.metamodels.highway.Viewpoint
import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.CodeBlock
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeSpec
import io.github.oshai.kotlinlogging.KotlinLogging
import java.nio.file.Files
import java.nio.file.Path

internal object ElementViewpointsInitializer {

    private val log = KotlinLogging.logger {}

    /**
     * Multiline mode lets ^ match at every line start, and group 1 captures the leading whitespace
     * so the replacement keeps indentation; for example "    public class A" becomes "    class
     * A". A `public` that is not the first token on its line is left alone.
     */
    private val publicModifierRegex = Regex("""(?m)^(\s*)public\s+""")
    /**
     * Groups are: 1 indentation, 2 zero or more modifier words, 3 val/var, 4 a plain or backticked
     * name; the type is any run without '=' or newline, so only single-line declarations that have
     * an initializer match.
     */
    private val typedValWithInitializerRegex = Regex("""(?m)^(\s*)((?:\w+\s+)*)?(val|var)\s+(`[^`]+`|[A-Za-z_]\w*)\s*:\s*[^=\n]+\s*=\s*""")

    /**
     * KotlinPoet's output can include noise that looks odd in a codebase scaffold:
     * - explicit `public` modifiers at the start of a line
     * - redundant property types when an initializer is present (e.g. `val x: T = SOMETHING`)
     */
    private fun cleanKotlinPoetSource(src: String): String {
        var out = src

        // Remove explicit `public` modifiers (Kotlin declarations are public by default).
        out = publicModifierRegex.replace(out) { m -> m.groupValues[1] }

        // Remove redundant property types when an initializer is present.
        // Example: `val input1: Event = Event(...)` -> `val input1 = Event(...)`
        out = typedValWithInitializerRegex.replace(out) { m ->
            val indent = m.groupValues[1]
            // Group 2 can match zero modifier words and then yields an empty string, so plain `val
            // x: T = ...` lines rebuild without stray spaces.
            val mods = m.groupValues[2]
            val kind = m.groupValues[3]
            val name = m.groupValues[4]
            "$indent$mods$kind $name = "
        }

        // Ensure a trailing newline.
        if (!out.endsWith("\n")) out += "\n"
        return out
    }

    /**
     * Returns whatever writeFileWithMode reports for the chosen mode and dryRun flag; the
     * generated package does not affect the output location, which is always directly inside
     * outputDir.
     */
    fun init(
        elementTypeName: String,
        instanceName: String,
        basePackage: String,
        elementTypeFqcn: String,
        viewpoint: Viewpoint,
        outputDir: Path,
        templateMode: TemplateMode,
        mode: WriteMode,
        dryRun: Boolean = false,
    ): WriteOutcome {
        // Only an existing non-directory path is rejected; a missing outputDir passes this check.
        validate(outputDir)

        // trim('.') drops only leading and trailing dots, so a basePackage of "com.acme." still
        // yields "com.acme." followed by the viewpoint folder name.
        val pkg = buildString {
            append(basePackage.trim('.'))
            append('.')
            append(viewpoint.folderName)
        }

        // The builders name their FileSpec typeName + fileSuffix as well, so the written file name
        // and the spec name agree.
        val fileName = buildString {
            append(elementTypeName)
            append(viewpoint.fileSuffix)
            append(".kt")
        }

        val outFile = outputDir.resolve(fileName)

        // Used as an expression, this when must cover every Viewpoint; a new viewpoint needs a
        // branch and a builder here.
        val spec = when (viewpoint) {
            Viewpoint.CONTEXT -> contextFile(pkg, elementTypeFqcn, elementTypeName, instanceName, templateMode)
            Viewpoint.REQUIREMENTS -> requirementsFile(pkg, basePackage, elementTypeName, instanceName, templateMode)
            Viewpoint.DESIGN -> designFile(pkg, basePackage, elementTypeName, instanceName)
            Viewpoint.ANALYSIS -> analysisFile(pkg, basePackage, elementTypeName, instanceName)
            Viewpoint.TESTS -> testsFile(pkg, elementTypeName, instanceName)
        }

        val raw = spec.toString()
        val cleaned = cleanKotlinPoetSource(raw)
        val outcome = writeFileWithMode(outFile, cleaned, mode, dryRun)
        log.info { "Scaffolded $outFile (${outcome.action})" }

        return outcome
    }

    private fun validate(outputDir: Path) {
        if (Files.exists(outputDir) && !Files.isDirectory(outputDir)) {
            throw StigInputException("outputDir must be a directory: ${outputDir.toAbsolutePath().normalize()}")
        }
    }

    private fun contextFile(
        pkg: String,
        superClassFqcn: String,
        typeName: String,
        instanceName: String,
        templateMode: TemplateMode,
    ): FileSpec {
        // KotlinPoet's bestGuess infers package and class boundaries from the dotted string's
        // capitalization and throws IllegalArgumentException when it cannot.
        val elementBase = ClassName.bestGuess(superClassFqcn)

        val event = ClassName("ai.melrora.stig.metamodels.highway", "Event")
        val asil = ClassName("ai.melrora.stig.metamodels.highway", "ASIL")

        val elementTypeSpec = TypeSpec.classBuilder(typeName)
            .superclass(elementBase)
            .addKdoc(
                """
                Black-box context for %L.

                Define interfaces (ports/messages), external interactions, modes and state.
                """.trimIndent() + "\n",
                typeName,
            )
            .apply {
                val constructorArgs = mutableListOf<CodeBlock>()
                // Outside EXAMPLE mode the class body stays empty and, because constructorArgs
                // stays empty, no superclass constructor arguments are emitted.
                if (templateMode == TemplateMode.EXAMPLE) {
                    constructorArgs += namedArg("name", "%S", typeName)
                    constructorArgs += namedArg("description", "%S", "$typeName component.")
                    // "%T.%L" renders as ASIL.C with an import of ASIL rather than a fully
                    // qualified reference.
                    constructorArgs += namedArg("asil", "%T.%L", asil, "C")

                    val eventCtorProps = listOf(
                        PropertySpec.builder("input1", event)
                            .initializer(
                                multilineCall(
                                    event,
                                    listOf(
                                        namedArg("name", "%S", "Input 1"),
                                        namedArg("asil", "%T.%L", asil, "C"),
                                    )
                                )
                            )
                            .build(),
                        PropertySpec.builder("output1", event)
                            .initializer(
                                multilineCall(
                                    event,
                                    listOf(
                                        namedArg("name", "%S", "Output 1"),
                                        namedArg("asil", "%T.%L", asil, "C"),
                                    )
                                )
                            )
                            .build(),
                    )
                    // These properties are emitted as `val input1: Event = Event(...)`, and
                    // cleanKotlinPoetSource later reduces that to `val input1 = Event(...)`. The
                    // requirements example refers to input1 and output1 by name.
                    eventCtorProps.forEach { addProperty(it) }
                }

                if (constructorArgs.isNotEmpty()) {
                    addSuperclassConstructorParameter(multilineArgs(constructorArgs))
                }
            }
            .build()

        // Same package as the file, so %T renders the bare class name without an import.
        val localType = ClassName(pkg, typeName)

        // The generated class is created with a no-argument constructor call, which compiles
        // because its superclass arguments are literals written into the class header.
        val instanceProp = PropertySpec.builder(instanceName, localType)
            .initializer("%T()", localType)
            .addKdoc("Instance of %L used as the anchor for other work products.", typeName)
            .build()

        return FileSpec.builder(pkg, typeName + Viewpoint.CONTEXT.fileSuffix)
            .indent("    ")
            .addType(elementTypeSpec)
            .addProperty(instanceProp)
            .build()
    }

    private fun requirementsFile(
        pkg: String,
        basePackage: String,
        typeName: String,
        instanceName: String,
        templateMode: TemplateMode,
    ): FileSpec {
        // Derived independently of the CONTEXT viewpoint's folderName, so the import only resolves
        // if that folder maps to a "context" package.
        val ctxPkg = basePackage.trim('.') + ".context"

        val reqContainer = ClassName("ai.melrora.stig.metamodels.highway", "RequirementContainer")

        val holder = TypeSpec.classBuilder(typeName + "Requirements")
            .superclass(reqContainer)
            .addSuperclassConstructorParameter(
                multilineArgs(
                    listOf(
                        namedArg("name", "%S", "$typeName requirements"),
                    )
                )
            )
            .addKdoc(
                """
                Black-box requirements for %L.

                Requirements should be testable and reference only inputs/outputs/state/options.
                """.trimIndent() + "\n",
                typeName,
            )
            .apply {
                if (templateMode == TemplateMode.EXAMPLE) {
                    val req = ClassName("ai.melrora.stig.metamodels.highway", "Requirement")
                    val asil = ClassName("ai.melrora.stig.metamodels.highway", "ASIL")
                    // Emitted with %L so the Kotlin string, including its ${...} templates, is
                    // inserted as written; %S would escape the quotes and dollar signs. For
                    // instanceName "pump", the generated description reads "${pump.name} shall
                    // request ${pump.output1.name} if ${pump.input1.name} > 800V".
                    val descriptionTemplate = "\"\${$instanceName.name} shall request \${$instanceName.output1.name} if \${$instanceName.input1.name} > 800V\""
                    addProperty(
                        PropertySpec.builder("controlOutput", req)
                            .initializer(
                                multilineCall(
                                    req,
                                    listOf(
                                        namedArg("name", "%S", "Control output"),
                                        namedArg("description", "%L", descriptionTemplate),
                                        namedArg("asil", "%T.%L", asil, "QM"),
                                    )
                                )
                            )
                            .build()
                    )
                }
            }
            .build()

        val holderType = ClassName(pkg, typeName + "Requirements")
        val instanceProp = PropertySpec.builder(instanceName + "Requirements", holderType)
            .initializer("%T()", holderType)
            .build()

        val fileBuilder = FileSpec.builder(pkg, typeName + Viewpoint.REQUIREMENTS.fileSuffix)
            .indent("    ")
            .addType(holder)
            .addProperty(instanceProp)

        // Only the EXAMPLE requirement mentions the context instance, so the import is added just
        // then to avoid an unused import.
        if (templateMode == TemplateMode.EXAMPLE) {
            fileBuilder.addImport(ctxPkg, instanceName)
        }

        return fileBuilder.build()
    }

    private fun designFile(pkg: String, basePackage: String, typeName: String, instanceName: String): FileSpec {
        val ctxPkg = basePackage.trim('.') + ".context"

        val designBase = ClassName("ai.melrora.stig.metamodels.highway", "Design")

        // The design always passes the context instance as `element`, so its import below is
        // unconditional.
        val holder = TypeSpec.classBuilder(typeName + "Design")
            .superclass(designBase)
            .addSuperclassConstructorParameter(
                multilineArgs(
                    listOf(
                        namedArg("name", "%S", "$typeName design"),
                        namedArg("element", "%L", instanceName),
                    )
                )
            )
            .addKdoc(
                """
                White-box design for %L.

                Capture internal structure (decomposition) and behavior (state machines, sequences, flows).
                """.trimIndent() + "\n",
                typeName,
            )
            .build()

        val holderType = ClassName(pkg, typeName + "Design")
        val instanceProp = PropertySpec.builder(instanceName + "Design", holderType)
            .initializer("%T()", holderType)
            .build()

        return FileSpec.builder(pkg, typeName + Viewpoint.DESIGN.fileSuffix)
            .indent("    ")
            .addImport(ctxPkg, instanceName)
            .addType(holder)
            .addProperty(instanceProp)
            .build()
    }

    private fun analysisFile(pkg: String, basePackage: String, typeName: String, instanceName: String): FileSpec {
        val ctxPkg = basePackage.trim('.') + ".context"

        val elementAnalysis = ClassName("ai.melrora.stig.metamodels.highway", "ElementAnalysis")

        // Analysis has no holder class; the scaffold is a single top-level ElementAnalysis value
        // built with named arguments.
        val analysisProp = PropertySpec.builder(instanceName + "Analysis", elementAnalysis)
            .initializer(
                multilineCall(
                    elementAnalysis,
                    listOf(
                        namedArg("name", "%S", "$typeName analysis"),
                        namedArg("element", "%L", instanceName),
                    )
                )
            )
            .addKdoc("Black-box analyses for %L (FMEA/security/performance/...).", typeName)
            .build()

        return FileSpec.builder(pkg, typeName + Viewpoint.ANALYSIS.fileSuffix)
            .indent("    ")
            .addImport(ctxPkg, instanceName)
            .addProperty(analysisProp)
            .build()
    }

    /**
     * Tests get a plain class with no superclass and no context import, just the KDoc and a
     * top-level instance.
     */
    private fun testsFile(pkg: String, typeName: String, instanceName: String): FileSpec {
        val holder = TypeSpec.classBuilder(typeName + "Tests")
            .addKdoc(
                """
                Black-box test specifications for %L.

                Define interface tests (from context) and requirement-based tests (from requirements).
                """.trimIndent() + "\n",
                typeName,
            )
            .build()

        val holderType = ClassName(pkg, typeName + "Tests")
        val instanceProp = PropertySpec.builder(instanceName + "Tests", holderType)
            .initializer("%T()", holderType)
            .build()

        return FileSpec.builder(pkg, typeName + Viewpoint.TESTS.fileSuffix)
            .indent("    ")
            .addType(holder)
            .addProperty(instanceProp)
            .build()
    }

    fun inferTypeName(elementDir: Path): String {
        // Path.fileName is null for a root path, in which case "Element" is used as the leaf name.
        val leaf = elementDir.fileName?.toString() ?: "Element"
        return KotlinNames.toTypeName(leaf, fallback = "Element")
    }

    fun inferInstanceName(typeName: String): String {
        return KotlinNames.toInstanceName(typeName)
    }

    /**
     * Produces "name = value"; for example namedArg("asil", "%T.%L", asil, "C") gives "asil =
     * ASIL.C".
     */
    private fun namedArg(name: String, format: String, vararg args: Any?): CodeBlock =
        CodeBlock.builder()
            .add("$name = ")
            .add(format, *args)
            .build()

    /**
     * The layout starts with a newline and adds one indent level. Each argument is followed by
     * ",\n", and the indent is removed before the caller's closing parenthesis. So two args render
     * as "(\n    a = 1,\n    b = 2,\n)", with a trailing comma that Kotlin accepts.
     */
    private fun multilineArgs(args: List<CodeBlock>): CodeBlock =
        CodeBlock.builder()
            .apply {
                add("\n")
                indent()
                args.forEach { add("%L,\n", it) }
                unindent()
            }
            .build()

    /**
     * Wraps multilineArgs in "Type(" and ")", yielding a constructor call whose arguments each sit
     * on their own indented line.
     */
    private fun multilineCall(type: ClassName, args: List<CodeBlock>): CodeBlock =
        CodeBlock.builder()
            .add("%T(", type)
            .add(multilineArgs(args))
            .add(")")
            .build()
}
