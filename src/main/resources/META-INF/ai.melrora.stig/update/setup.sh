#!/usr/bin/env sh
# STIG consumer setup, installed by stigUpdate as scripts/setup.sh. Checks the tools ./gradlew stigUpdate needs
# (java, gpg). With --with-proxy-config it turns the stig.proxy.* properties (host, port, user, password,
# nonProxyHosts) of the project's and the Gradle user home's gradle.properties into Java's proxy settings
# (systemProp.http.* and systemProp.https.*) in the Gradle user home's gradle.properties, which the wrapper, Gradle
# and the STIG updater read. --check only reports what would change; --yes writes without asking.
# Usage: scripts/setup.sh [--with-proxy-config [--check] [--yes]] [-g <Gradle user home>]
set -eu

proxy= check= yes= user_home=${GRADLE_USER_HOME:-$HOME/.gradle}
while [ $# -gt 0 ]; do
    case $1 in
        --with-proxy-config) proxy=true ;;
        --check) check=true ;;
        --yes|-y) yes=true ;;
        -g|--gradle-user-home) shift; user_home=$1 ;;
        --gradle-user-home=*) user_home=${1#*=} ;;
        *) echo "Unsupported argument: $1" >&2; exit 2 ;;
    esac
    shift
done

for tool in java gpg; do
    command -v "$tool" >/dev/null 2>&1 || { echo "Missing $tool: install a Java 17 runtime and GnuPG (Debian: gnupg)." >&2; exit 1; }
done
[ -n "$proxy" ] || { echo "java and gpg are available."; exit 0; }

# The user home's value wins over the project's, as in Gradle.
stig_proxy() {
    value=
    for file in gradle.properties "$user_home/gradle.properties"; do
        [ -f "$file" ] || continue
        found=$(sed -n "s/^[[:space:]]*stig\.proxy\.$1[[:space:]]*[=:][[:space:]]*//p" "$file" | tail -n 1)
        [ -z "$found" ] || value=$found
    done
    printf '%s' "$value"
}

host=$(stig_proxy host)
[ -n "$host" ] || { echo "No stig.proxy.host in gradle.properties or $user_home/gradle.properties." >&2; exit 1; }
settings=
for scheme in http https; do
    settings="${settings}systemProp.$scheme.proxyHost=$host
"
    for key in port user password; do
        value=$(stig_proxy "$key")
        name=proxy$(printf '%s' "$key" | cut -c1 | tr a-z A-Z)$(printf '%s' "$key" | cut -c2-)
        [ -z "$value" ] || settings="${settings}systemProp.$scheme.$name=$value
"
    done
done
hosts=$(stig_proxy nonProxyHosts)
[ -z "$hosts" ] || settings="${settings}systemProp.http.nonProxyHosts=$hosts
"

target=$user_home/gradle.properties
echo "Java proxy settings for $target:"
printf '%s' "$settings" | sed 's/\(proxyPassword=\).*/\1****/'
if [ -n "$check" ]; then
    echo "Checked only; nothing was written."
    exit 0
fi
if [ -z "$yes" ]; then
    printf 'Write them? [y/N] '
    read -r answer || answer=
    case $answer in y|Y|yes) ;; *) echo "Nothing was written."; exit 1 ;; esac
fi
mkdir -p "$user_home"
touch "$target"
# Earlier Java proxy settings are replaced, every other line is kept.
kept=$(grep -v '^[[:space:]]*systemProp\.https\?\.\(proxy\|nonProxyHosts\)' "$target" || true)
{ [ -z "$kept" ] || printf '%s\n' "$kept"; printf '%s' "$settings"; } > "$target.stig-setup"
mv "$target.stig-setup" "$target"
echo "Wrote Java's proxy settings to $target."
