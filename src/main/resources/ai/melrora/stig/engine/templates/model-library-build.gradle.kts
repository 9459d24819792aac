// STIG model library {{MODULE_NAME}}
import ai.melrora.stig.gradle.dsl.StigModuleKind

plugins {
    id("ai.melrora.stig")
}

stig {
    module {
        kind = StigModuleKind.MODEL_LIBRARY
    }
}
