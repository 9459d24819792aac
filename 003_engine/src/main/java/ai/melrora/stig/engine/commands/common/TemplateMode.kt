package ai.melrora.stig.engine.commands.common

enum class TemplateMode { SKELETON, EXAMPLE }
