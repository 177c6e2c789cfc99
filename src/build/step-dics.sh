#!/bin/bash
# Writes the spelling dictionaries <installdir>/dics/*.dic from Debian's word lists
# (packages wamerican, wbritish, wfrench, wngerman, wspanish, witalian): one UTF-8 word a line.
# English possessives ("word's") are left out: the checker accepts them from the word itself.
set -e -o pipefail
INSTALL="$1"
DICT="${DICT_DIR:-/usr/share/dict}"
[ -n "$INSTALL" ] || { echo "usage: $0 <installdir>" >&2; exit 1; }
mkdir -p "$INSTALL/dics"

# make_dic <word list> <package> <dic name> [drop possessives]
make_dic() {
    local src="$DICT/$1" out="$INSTALL/dics/$3"
    if [ ! -f "$src" ]; then
        echo "step-dics: $src not found (install the Debian package $2)" >&2
        exit 1
    fi
    # Older lists were Latin-1; convert any list that is not valid UTF-8.
    local enc=UTF-8
    iconv -f UTF-8 -t UTF-8 "$src" > /dev/null 2>&1 || enc=ISO-8859-1
    iconv -f "$enc" -t UTF-8 "$src" | tr -d '\r' | sed -e 's/^[[:space:]]*//' -e 's/[[:space:]]*$//' -e '/^$/d' \
        | if [ -n "$4" ]; then grep -v "'s\$" || true; else cat; fi > "$out"
    echo "step-dics: $3 ($(wc -l < "$out") words, from $1 in $enc)"
}

make_dic american-english wamerican en-us.dic drop
make_dic british-english wbritish en-gb.dic drop
make_dic french wfrench fr.dic
make_dic ngerman wngerman de.dic
make_dic spanish wspanish es.dic
make_dic italian witalian it.dic
