package ai.melrora.stig.engine.commands.common

enum class DocsFormat { MKDOCS, WRITERSIDE, DOKKA }
