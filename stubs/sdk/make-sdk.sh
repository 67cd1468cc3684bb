#!/bin/sh
# Stand-in SDK: lays out the SDK folder that the programs find through -Dmonkeybrains.sdk=<sdk dir>:
#   <sdk dir>/bin      compilerInfo.xml, projectInfo.xml (the product data shipped in the jar) and
#                      api.db, api.debug.xml, api.mir (built here from api/Toybox.mc by apibuild);
#                      default.jungle is written there by the tools when missing; the shell
#                      stand-in (bin/shell, which runs standin.Shell from the jar)
#   <sdk dir>/devices  one folder per device with its compiler.json (the one stand-in device)
# Usage: stubs/sdk/make-sdk.sh <monkeybrains.jar> <sdk dir>
set -e
if [ $# -ne 2 ]; then
    echo "usage: $0 <monkeybrains.jar> <sdk dir>" >&2
    exit 2
fi
HERE=$(cd "$(dirname "$0")" && pwd)
JAR=$(cd "$(dirname "$1")" && pwd)/$(basename "$1")
mkdir -p "$2"
SDK=$(cd "$2" && pwd)

mkdir -p "$SDK/bin" "$SDK/devices" "$SDK/api"
cp -R "$HERE/devices/." "$SDK/devices/"
cp "$HERE/api/Toybox.mc" "$HERE/api/version.txt" "$SDK/api/"
(cd "$SDK/bin" && unzip -o -j -q "$JAR" com/garmin/monkeybrains/compilerInfo.xml com/garmin/monkeybrains/manifest/projectInfo.xml)

# apibuild numbers the API's symbols in symbols.db (rewritten in place) and writes the API files.
# The database starts with the symbols that are not declared in the API source: "globals", the
# global module's name, which the compiler adds to every API build, and the language symbols that
# string resources are keyed by (<valyrian> is the default language). API symbols are numbered from
# 0x800000 up, above the ones an app numbers from 1; the resource modules take the values the PRG
# reader knows them by (prgreader/resourceblock/ResourceBlockProcessor.JumpTableType).
i=$((0x800000))
for symbol in globals "<valyrian>" "<eng>" "<deu>"; do
    i=$((i + 1))
    echo "$symbol $i 1.0.0 p"
done > "$SDK/api/symbols.db"
printf 'Strings %d 1.0.0 p\nDrawables %d 1.0.0 p\nFonts %d 1.0.0 p\nJsonData %d 1.0.0 p\nBarrels %d 1.0.0 p\n' \
    0x8000a2 0x8000a3 0x8000a4 0x8005c8 0x80072c >> "$SDK/api/symbols.db"
java -Dmonkeybrains.sdk="$SDK" -cp "$JAR" com.garmin.monkeybrains.ApiBuildEntry \
    -s "$SDK/api/symbols.db" -y "$SDK/api/version.txt" -o "$SDK/bin" -k -l 1 -i \
    "$SDK/api/Toybox.mc"
rm -f "$SDK/bin/default.jungle"
sed "s|@JAR@|$JAR|" "$HERE/bin/shell" > "$SDK/bin/shell" && chmod +x "$SDK/bin/shell"
echo "SDK ready: $SDK (use java -Dmonkeybrains.sdk=$SDK ...)"
