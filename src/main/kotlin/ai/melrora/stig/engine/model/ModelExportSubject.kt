package ai.melrora.stig.engine.model

/**
 * What a model export writes: the MODEL of the selected modules.
 */
enum class ModelExportSubject {
    MODEL
}
