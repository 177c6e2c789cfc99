#!/bin/sh
# unquarantine.sh FOLDER: run by EvriRex on macOS only, on the results folder after a validation, so
# that the browser opens the report files without the downloaded-file warning. It never fails.
xattr -r -d com.apple.quarantine "$*" >/dev/null 2>&1
exit 0
