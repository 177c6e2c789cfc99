#!/bin/bash
# Assembles the installation folder given as $1 (run by the build after the jar is made):
# the jar, the project's own install files, then each data step of src/build/ in turn.
set -e
BASE="$(cd "$(dirname "$0")/../.." && pwd)"
INSTALL="$1"
mkdir -p "$INSTALL"
cp "$BASE/target/evrirex.jar" "$INSTALL/"
[ -d "$BASE/src/main/install" ] && cp -r "$BASE/src/main/install/." "$INSTALL/"
for step in "$BASE"/src/build/step-*.sh; do
    [ -e "$step" ] || continue
    echo "assemble: $(basename "$step")"
    bash "$step" "$INSTALL"
done
