#!/usr/bin/env bash
# Makes the search assets from Debian's elpa-pyim-basedict (a pinyin dictionary taken from libpinyin,
# GPL-3+): its lines are "syl-syl word word…", the words of one spelling most frequent first.
#   search/pinyin-characters.tsv  "syllable<TAB>characters" (committed: made with --characters)
#   search/pinyin-words.tsv       "text<TAB>spelling<TAB>weight" (large: made at build time)
# The words table joins the build's assets in target/merged-assets (made by .ci/assets.sh first).
set -euo pipefail
cd "$(dirname "$0")/.."
T="$PWD/target"
DEBS="$T/pinyin-debs"
dict() { find "$T/pinyin-dict" -name pyim-basedict.pyim 2>/dev/null | head -n 1; }
if [ -z "$(dict)" ]; then
    mkdir -p "$DEBS"
    # apt writes into the folder as its unprivileged user, so the folder must be open to it.
    chmod 777 "$DEBS"
    fetch() { (cd "$DEBS" && apt-get download -q elpa-pyim-basedict); }
    fetch || { apt-get update -qq && fetch; }
    dpkg -x "$DEBS"/elpa-pyim-basedict_*.deb "$T/pinyin-dict"
fi
DICT="$(dict)"
if [ "${1:-}" = "--characters" ]; then
    # One syllable per line: its characters, most frequent first.
    { echo "# syllable<TAB>characters, most frequent first; made by .ci/pinyin-tables.sh from pyim-basedict"
      grep -v '^;' "$DICT" | awk '$1 !~ /-/ { s = $1; $1 = ""; gsub(/ /, ""); print s "\t" $0 }'
    } > src/main/assets/search/pinyin-characters.tsv
    exit 0
fi
# Words of several syllables; the first word of a spelling weighs most.
grep -v '^;' "$DICT" | awk '$1 ~ /-/ { s = $1; gsub(/-/, " ", s)
    for (i = 2; i <= NF; i++) { w = 1000 - 100 * (i - 2); if (w < 1) w = 1; print $i "\t" s "\t" w } }' \
    > "$T/merged-assets/search/pinyin-words.tsv"
