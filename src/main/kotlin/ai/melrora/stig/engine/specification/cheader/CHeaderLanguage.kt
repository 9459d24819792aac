package ai.melrora.stig.engine.specification.cheader

/**
 * The language a C header specification is read as: plain C, or C++.
 */
enum class CHeaderLanguage {
    C,
    CXX
}
