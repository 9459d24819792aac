#!/usr/bin/env bash
# Stand-in for scripts/build-analyzer.sh of the native analyzer sources (ai.melrora:stig-code-analyzer, which no
# registry serves). It builds this tree's small stig-code-analyzer with CMake and clang of the pinned LLVM major,
# linked against LLVM and Z3, into <install-dir>/build/cmake. Its --version reports the STIG version it is built for
# (STIG_VERSION) and the pinned PhASAR version; it builds no PhASAR (the analyzer runs its own taint analysis on LLVM).
#
#   build-analyzer.sh [--verify-installation] [--no-local-phasar] --install-dir DIR [--phasar-prefix DIR]
#                     [--prebuilt-phasar-dir DIR] [--installation-lock-dir DIR [--installation-lock-held]]
#
# --verify-installation checks the build in DIR instead: the binary's libraries resolve and it reports the pinned
# PhASAR version. Given a lock directory without --installation-lock-held, the script takes its lock file itself.
set -euo pipefail
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
sources="$(dirname "$here")"
source "$here/pins.env"

verify=false local_phasar=true lock_held=false install_dir="" phasar_prefix="" prebuilt_phasar="" lock_dir=""
while [ $# -gt 0 ]; do
  case "$1" in
    --verify-installation) verify=true ;;
    --no-local-phasar) local_phasar=false ;;
    --installation-lock-held) lock_held=true ;;
    --install-dir) install_dir="${2:?$1 needs a directory}"; shift ;;
    --phasar-prefix) phasar_prefix="${2:?$1 needs a directory}"; shift ;;
    --prebuilt-phasar-dir) prebuilt_phasar="${2:?$1 needs a directory}"; shift ;;
    --installation-lock-dir) lock_dir="${2:?$1 needs a directory}"; shift ;;
    *) echo "build-analyzer.sh: unknown option $1" >&2; exit 2 ;;
  esac
  shift
done
[ -n "$install_dir" ] || { echo "build-analyzer.sh: --install-dir is required" >&2; exit 2; }
if [ -n "$lock_dir" ] && [ "$lock_held" = false ]; then
  mkdir -p "$lock_dir"
  exec 9>"$lock_dir/installation.lock"
  flock 9
fi
build_dir="$install_dir/build/cmake"
binary="$build_dir/stig-code-analyzer"

if [ "$verify" = true ]; then
  [ -x "$binary" ] || { echo "verify: no executable at $binary"; exit 1; }
  if ldd "$binary" | grep "not found"; then echo "verify: $binary misses the libraries above"; exit 1; fi
  identity="$("$binary" --version)" || { echo "verify: $binary --version failed"; exit 1; }
  grep -qx "phasar $PHASAR_VERSION" <<<"$identity" || { echo "verify: $binary does not report phasar $PHASAR_VERSION"; exit 1; }
  echo "verify: $binary is intact"
  exit 0
fi

: "${STIG_VERSION:?build-analyzer.sh needs STIG_VERSION, the STIG version the analyzer is built for}"
compiler="clang++-$LLVM_MAJOR"
if ! command -v "clang-$LLVM_MAJOR" >/dev/null || ! command -v "$compiler" >/dev/null || ! command -v "llvm-config-$LLVM_MAJOR" >/dev/null || ! command -v cmake >/dev/null; then
  echo "build-analyzer.sh: the LLVM $LLVM_MAJOR toolchain is incomplete; run scripts/setup.sh (stigInstallDeps) first" >&2
  exit 1
fi
if [ "$local_phasar" = true ]; then phasar_source="local checkout"; else phasar_source="pin"; fi
echo "==> PhASAR $PHASAR_VERSION ($phasar_source; prefix ${phasar_prefix:-none}, prebuilt ${prebuilt_phasar:-none}): the stand-in links no PhASAR"
echo "==> Configuring stig-code-analyzer $STIG_VERSION (LLVM $LLVM_MAJOR)"
cmake -S "$sources" -B "$build_dir" -DCMAKE_BUILD_TYPE=Release -DCMAKE_C_COMPILER="$(command -v "clang-$LLVM_MAJOR")" \
  -DCMAKE_CXX_COMPILER="$(command -v "$compiler")" \
  -DLLVM_DIR="$("llvm-config-$LLVM_MAJOR" --cmakedir)" -DLLVM_MAJOR="$LLVM_MAJOR" \
  -DSTIG_VERSION="$STIG_VERSION" -DPHASAR_VERSION="$PHASAR_VERSION"
echo "==> Building"
cmake --build "$build_dir" --parallel
"$binary" --version
echo "==> Built $binary"
