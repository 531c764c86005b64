#!/usr/bin/env bash
# Builds the native stand-ins (see mvibe_engine.c and mvibe_tunnel.c) for this machine, x86_64 or
# aarch64: OUTDIR/libmvibe_engine.so and OUTDIR/libmvibe_tunnel.so, loaded by core/NativeLibs.
# Usage: stubs/native/build.sh OUTDIR
set -euo pipefail
out=${1:?usage: build.sh OUTDIR}
src=$(cd "$(dirname "$0")" && pwd)
if [ -z "${JAVA_HOME:-}" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$out"
for lib in mvibe_engine mvibe_tunnel; do
    gcc -shared -fPIC -O2 -Wall -pthread -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
        -o "$out/lib$lib.so" "$src/$lib.c"
done
