#!/bin/bash
# Usage: native-placeholders.sh <sourcedir> <outdir>
# The host's copies of the app's native libraries: for each name that the app's System.loadLibrary
# calls name, an empty shared library lib<name>.so built with this machine's gcc (so x86 or Arm, as
# the JVM), in <outdir>, which surefire puts on java.library.path. The JVM loads them as a phone
# loads the real ones; they hold no code: the engine is the ShadowAudioUtilsJNI stand-in.
set -euo pipefail
SRC="$1"; OUT="$2"
mkdir -p "$OUT"
for name in $(grep -rhoE 'System\.loadLibrary\("[^"]+"\)' "$SRC" | sed -E 's/.*\("([^"]+)"\)/\1/' | sort -u); do
  [ -e "$OUT/lib$name.so" ] || gcc -shared -x c /dev/null -o "$OUT/lib$name.so"
done
