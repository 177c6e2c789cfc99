#!/bin/bash
# Fills the folder $1 with the DTD sources that DTDParser turns into <dir>/<name>.dtd.object: the
# project's own (src/main/dtds: the DTDs no package has and every folder's Catalog.cat) and the W3C
# DTDs of Debian's w3c-sgml-lib (or the folder W3C_DTDS names), with the few edits DTDParser needs:
# local file names for the entity sets and DTDs they load, no constructs it does not take, and the
# modular XHTML drivers (and the project's XHTML Mobile 1.2 driver) flattened into one DTD each.
set -e
OUT="$1"
BUILD="$(cd "$(dirname "$0")" && pwd)"
W3C="${W3C_DTDS:-/usr/share/xml/w3c-sgml-lib/schema/dtd}"
if [ ! -f "$W3C/catalog.xml" ]; then
    echo "prepare-dtds: no W3C DTDs in $W3C (apt-get install w3c-sgml-lib)" >&2
    exit 1
fi
mkdir -p "$OUT"
cp -r "$BUILD/../main/dtds/." "$OUT/"

# put DIR FILE...: copies W3C files into OUT/DIR
put() {
    local dir="$1"
    shift
    for f in "$@"; do cp "$W3C/$f" "$OUT/$dir/"; done
}
H401=REC-html401-19991224
ENTS="$H401/HTMLlat1.ent $H401/HTMLsymbol.ent $H401/HTMLspecial.ent"
XENTS="REC-xhtml-modularization-20100729/xhtml-lat1.ent REC-xhtml-modularization-20100729/xhtml-symbol.ent"
XENTS="$XENTS REC-xhtml-modularization-20100729/xhtml-special.ent"
put 2.0 IETF/html.dtd IETF/ISOlat1.ent
put 3.2 REC-html32-19970114/HTML32.dtd IETF/ISOlat1.ent
put 4.0 REC-html40-19980424/strict.dtd REC-html40-19980424/loose.dtd REC-html40-19980424/frameset.dtd $ENTS
put 4.01 $H401/strict.dtd $H401/loose.dtd $H401/frameset.dtd $ENTS
put ISO ISO-HTML/15445.dtd $ENTS
put a4 CR-wai-aria-20110118/html4-aria-1.dtd
put r11h4 WD-rdfa-in-html-20110525/html401-rdfa11-1.dtd $ENTS
put r1h4 $ENTS
for d in r11h4 r1h4; do cp "$W3C/$H401/loose.dtd" "$OUT/$d/html401-loose.mod"; done
put 1.0 REC-xhtml1-20020801/xhtml1-strict.dtd REC-xhtml1-20020801/xhtml1-transitional.dtd
put 1.0 REC-xhtml1-20020801/xhtml1-frameset.dtd $XENTS
put 5.0 REC-xml-entity-names-20100401/htmlmathml-f.ent
put 5.1 REC-xml-entity-names-20100401/htmlmathml-f.ent

# local system identifiers; name groups joined by "|" only; no declarations of ISO 15445's nontab
# entity (a bare space) and short reference map, of HTML 2.0's fixed SDA attributes (their values hold
# "<" and ">") and of the ARIA default value with a space (Attribute takes single words); HTML
# 2.0's NAMES declared value read as NMTOKENS
perl -0pi -e '
    my %local = ("ISO 8879-1986//ENTITIES Added Latin 1//EN//HTML" => "ISOlat1.ent",
        "-//W3C//ENTITIES Full Latin 1//EN//HTML" => "HTMLlat1.ent",
        "-//W3C//ENTITIES Symbolic//EN//HTML" => "HTMLsymbol.ent",
        "-//W3C//ENTITIES Special//EN//HTML" => "HTMLspecial.ent",
        "-//W3C//DTD HTML 4.0 Transitional//EN" => "loose.dtd",
        "-//W3C//DTD HTML 4.01 Transitional//EN" => "loose.dtd");
    s{"https?://[^"]*/([^"/]+\.ent)"}{"$1"}g;
    s{(<!ENTITY\s+%\s+\S+\s+PUBLIC\s+"([^"]*)")\s*>}{$1 "$local{$2}">}g;
    s{(<!(?:ELEMENT|ATTLIST)\s+\()([^)]*)}{$1 . ($2 =~ tr/,&/||/r)}ge;
    s{<!ENTITY\s+nontab[^>]*>|<!(SHORTREF|USEMAP)[^>]*>|%SDA\w+;\s*"[^"]*"}{}g;
    s{<!ATTLIST\s+(\([^)]*\)|[\w.]+)\s*>}{}g;
    s{\x27additions text\x27}{#IMPLIED}g;
    s{\bNAMES\b}{NMTOKENS}g;
' "$OUT"/{2.0,3.2,4.0,4.01,ISO,a4,r11h4}/*.dtd

# flatten DIR DRIVER: the driver and its modules as one DTD of the same name in OUT/DIR
flatten() {
    perl "$BUILD/flatten-dtd.pl" "$W3C/catalog.xml" "$2" "$OUT/$1/$(basename "$2")"
}
flatten 1.1 "$W3C/REC-xhtml11-20101123/xhtml11.dtd"
flatten b1.0 "$W3C/REC-xhtml-basic-20001219/xhtml-basic10.dtd"
flatten b1.1 "$W3C/REC-xhtml-basic-20101123/xhtml-basic11.dtd"
flatten p1.0 "$W3C/REC-xhtml-print-20101123/xhtml-print10.dtd"
flatten a11 "$W3C/CR-wai-aria-20110118/xhtml-aria-1.dtd"
flatten r1.0 "$W3C/REC-rdfa-syntax-20081014/xhtml-rdfa-1.dtd"
flatten r1.1 "$W3C/WD-xhtml-rdfa-20120131/xhtml-rdfa-2.dtd"
flatten m1.2 "$BUILD/../main/dtds/m1.2/xhtml-mobile12.dtd"
