#!/usr/bin/env bash
# Stand-in for scripts/setup.sh of the native analyzer sources (ai.melrora:stig-code-analyzer, which no registry
# serves): installs the toolchain the stand-in builds with (clang and LLVM of the pinned major, Z3, CMake, make) from
# Debian's packages where they are missing, with apt-get (through sudo when not root).
set -euo pipefail
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
source "$here/pins.env"

packages=("clang-$LLVM_MAJOR" "llvm-$LLVM_MAJOR-dev" libz3-dev cmake make)
echo "==> Checking the analyzer toolchain: ${packages[*]}"
missing=()
for package in "${packages[@]}"; do
  if dpkg-query -W -f='${db:Status-Status}' "$package" 2>/dev/null | grep -qx installed; then
    echo "    $package: installed"
  else
    echo "    $package: missing"
    missing+=("$package")
  fi
done
if [ ${#missing[@]} -gt 0 ]; then
  command -v apt-get >/dev/null || { echo "setup.sh: no apt-get here; install ${missing[*]} by hand" >&2; exit 1; }
  sudo=()
  [ "$(id -u)" -eq 0 ] || sudo=(sudo)
  echo "==> Installing ${missing[*]}"
  "${sudo[@]}" env DEBIAN_FRONTEND=noninteractive apt-get update
  "${sudo[@]}" env DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends "${missing[@]}"
fi
echo "==> Toolchain complete"
