#!/bin/sh
# default_browser.sh URL: EvriRex runs this on Linux and other Unix systems to show a report or the
# help in the web browser. It tries what the machine has, in turn, and never fails: when nothing
# opens the URL it prints the URL instead.
url="$1"
for cmd in ${BROWSER:+"$BROWSER"} xdg-open sensible-browser x-www-browser gnome-www-browser; do
    command -v "$cmd" >/dev/null 2>&1 && "$cmd" "$url" >/dev/null 2>&1 && exit 0
done
command -v gio >/dev/null 2>&1 && gio open "$url" >/dev/null 2>&1 && exit 0
echo "Open this address in a web browser: $url"
exit 0
