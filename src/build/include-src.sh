#!/bin/bash
# Compile scope: copies src/main/java and stubs/java into target/included-src, leaving out the
# paths (globs, relative to src/main/java) listed in src/build/excluded/*.txt: the files whose
# issue is still open. Each issue takes its files in; the folder goes once nothing is left out.
set -euo pipefail
BASEDIR=$1; OUT=$2
rm -rf "$OUT"; mkdir -p "$OUT"
cp -r "$BASEDIR/src/main/java/." "$OUT/"
[ -d "$BASEDIR/stubs/java" ] && cp -r "$BASEDIR/stubs/java/." "$OUT/"
shopt -s globstar nullglob
for list in "$BASEDIR"/src/build/excluded/*.txt; do
  while read -r pattern; do
    [ -n "$pattern" ] && [ "${pattern:0:1}" != "#" ] || continue
    (cd "$OUT" && rm -rf $pattern)
  done < "$list"
done
