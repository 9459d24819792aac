package ai.melrora.stig.engine.model

/**
 * What an import does to one viewpoint: leave it (SKIP), replace it (OVERWRITE), or, for Context only, keep it and
 * add the description and ASIL the source gives (COMPLEMENT_WITH_DESCRIPTION_AND_ASIL).
 */
enum class ModelImportMode {
    SKIP,
    OVERWRITE,
    COMPLEMENT_WITH_DESCRIPTION_AND_ASIL
}
