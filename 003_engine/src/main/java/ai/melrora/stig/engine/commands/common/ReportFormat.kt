package ai.melrora.stig.engine.commands.common

enum class ReportFormat { TEXT, JSON, SARIF, JUNIT, HTML }
