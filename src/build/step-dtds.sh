#!/bin/bash
# Makes dtds/ of the installation folder $1, where evrirex.jar and lib/ already are: prepare-dtds.sh
# fills a work folder with the DTD sources, the program's own DTDParser writes a .dtd.object beside
# each .dtd there, and every <dir>/<name>.dtd.object is copied to $1/dtds/<dir>/.
# DTDParser asks for the folder in a dialog that starts in its working directory, so it runs in the
# work folder on a virtual X server of its own (xvfb-run), where xdotool presses Enter: OK in the
# folder dialog, then OK in the "DTD Parsing Finished" box (or in the error box, after which
# DTDParser exits with 1 and so does this step).
set -e
INSTALL="$(cd "$1" && pwd)"
BUILD="$(cd "$(dirname "$0")" && pwd)"
WORK="$(mktemp -d)"
trap 'rm -rf "$WORK"' EXIT
for tool in xvfb-run xdotool; do
    command -v $tool > /dev/null || { echo "step-dtds: $tool is missing (apt-get install xvfb xdotool)" >&2; exit 1; }
done

bash "$BUILD/prepare-dtds.sh" "$WORK/src"
cd "$WORK/src"
export CP="$INSTALL/evrirex.jar:$INSTALL/lib/*"
# xvfb-run -a can lose the race for a display number to another X server starting at once: retried
for attempt in 1 2 3; do
    status=0
    xvfb-run -a bash -c 'java -cp "$CP" com.evrirex.parser.DTDParser & pid=$!
        for i in $(seq 600); do
            sleep 1
            kill -0 $pid 2> /dev/null || break
            xdotool key Return 2> /dev/null || true
        done
        kill $pid 2> /dev/null && echo "DTDParser did not finish"
        wait $pid' > "$WORK/parser.log" 2>&1 || status=$?
    grep -q "t connect to X11" "$WORK/parser.log" || break
done
if [ $status -ne 0 ]; then
    grep -v "^INFO: Attribute:\|com.evrirex.sgml.Attribute <init>$" "$WORK/parser.log" | tail -40 >&2
    echo "step-dtds: DTDParser failed" >&2
    exit 1
fi

count=0
while read -r object; do
    mkdir -p "$INSTALL/dtds/$(dirname "$object")"
    cp "$object" "$INSTALL/dtds/$object"
    count=$((count + 1))
done < <(find . -name '*.dtd.object' | sed 's|^\./||')
echo "step-dtds: $count DTD objects in $INSTALL/dtds"
