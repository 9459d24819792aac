// Stand-in for the native analyzer (ai.melrora:stig-code-analyzer, which no registry serves): it answers --version
// with the identity the STIG installer validates, built from STIG_VERSION and the PhASAR pin, plus the LLVM and Z3 it
// runs with. It runs no analysis.
#include <cstring>
#include <iostream>

#include <llvm/Config/llvm-config.h>
#include <llvm/Support/Host.h>
#include <z3.h>

int main(int argc, char** argv) {
    if (argc == 2 && std::strcmp(argv[1], "--version") == 0) {
        unsigned major = 0, minor = 0, build = 0, revision = 0;
        Z3_get_version(&major, &minor, &build, &revision);
        std::cout << "stig-code-analyzer " << STIG_VERSION << "\n"
                  << "phasar " << PHASAR_VERSION << "\n"
                  << "llvm " << LLVM_VERSION_STRING << " " << llvm::sys::getDefaultTargetTriple() << "\n"
                  << "z3 " << major << "." << minor << "." << build << "\n";
        return 0;
    }
    std::cerr << "stig-code-analyzer stand-in: only --version is served; it runs no analysis\n";
    return 64;
}
