#!/bin/bash
# Build step (run by assemble.sh as: bash src/build/step-resources.sh INSTALLDIR, after the jar is in
# INSTALLDIR): the report's third-party files in INSTALLDIR/images under the names Validator.IMAGES
# uses, from Debian's libjs-jquery and libjs-jquery-ui (jQuery UI's theme images go in
# images/images/), and the reference pages in INSTALLDIR/help/reference, made from the problems in
# the jar by ReferencePages.java.
set -e
BASE="$(cd "$(dirname "$0")/../.." && pwd)"
INSTALL="$1"
JQ=/usr/share/javascript/jquery
UI=/usr/share/javascript/jquery-ui
THEME=$UI/themes/base
for f in $JQ/jquery.min.js $UI/jquery-ui.min.js $THEME/jquery-ui.min.css $THEME/theme.min.css; do
    [ -f "$f" ] || { echo "step-resources: $f is missing: apt-get install libjs-jquery libjs-jquery-ui" >&2; exit 1; }
done
mkdir -p "$INSTALL/images/images"
cp -L $JQ/jquery.min.js "$INSTALL/images/jquery.js"
cp -L $UI/jquery-ui.min.js "$INSTALL/images/jquery-ui.min.js"
cp -L $THEME/jquery-ui.min.css "$INSTALL/images/jquery-ui.min.css"
cp -L $THEME/theme.min.css "$INSTALL/images/jquery-ui.theme.min.css"
cp -L $THEME/images/* "$INSTALL/images/images/"
"${JAVA_HOME:+$JAVA_HOME/bin/}java" -cp "$INSTALL/evrirex.jar" "$BASE/src/build/ReferencePages.java" "$INSTALL/help/reference"
