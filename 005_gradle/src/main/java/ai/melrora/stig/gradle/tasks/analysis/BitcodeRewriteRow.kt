package ai.melrora.stig.gradle.tasks.analysis

/**
 * Equality and hashCode cover every field, so rows differing only in a source line or count are
 * distinct. No field has a default, so each constructor call must pass all of them, nullable ones
 * included, even as null.
 */
private data class BitcodeRewriteRow(
    val kind: String,
    val changeKind: String,
    val mechanismKind: String,
    val providerKind: String,
    val rewriteLabel: String,
    val rewriteDefinition: String,
    val ruleScope: String?,
    val ruleOwner: String?,
    val symbolPattern: String?,
    val ruleId: String?,
    val reason: String?,
    val name: String,
    val demangledName: String,
    val originalDefinitionCount: Int?,
    val transformedDefinitionCount: Int?,
    val originalSourceFile: String?,
    val originalSourceLine: Int?,
    val originalSourceCategory: String?,
    val originalCompileUnitSourceFile: String?,
    val originalCompileUnitSourceCategory: String?,
    val transformedSourceFile: String?,
    val transformedSourceLine: Int?,
    val transformedSourceCategory: String?,
    val transformedCompileUnitSourceFile: String?,
    val transformedCompileUnitSourceCategory: String?,
    val sourceFile: String?,
    val sourceLine: Int?,
    val sourceCategory: String?,
    val originalIrLines: Int?,
    val transformedIrLines: Int?,
    val originalInstructionLines: Int?,
    val transformedInstructionLines: Int?,
    val implementationSourceFile: String?,
    val replacementSourceFile: String?,
)
