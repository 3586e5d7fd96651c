#!/usr/bin/env bash
# Unpacks Debian's libnode (Node as a shared library) and what it lacks here into target/,
# then builds the project's JNI glue libmarco_node.so against it. Idempotent; run as root.
set -euo pipefail
cd "$(dirname "$0")/.."
T="$PWD/target"
DEBS="$T/native-debs"
ROOT="$T/libnode"
OUT="$T/native"
LIB="$ROOT/usr/lib/$(gcc -print-multiarch)"
if [ ! -f "$LIB/libnode.so.108" ] || [ ! -f "$ROOT/usr/include/node/node.h" ] \
        || [ ! -f "$LIB/libcares.so.2" ] || [ ! -x "$ROOT/usr/bin/patchelf" ] \
        || [ ! -f "$ROOT/usr/share/nodejs/undici/undici-fetch.js" ]; then
    mkdir -p "$DEBS" "$ROOT"
    # libnode108 conflicts with the machine's nodejs package, so it is unpacked, not installed.
    # libc-ares2 is the one run-time library of libnode108 that the machine lacks (ldd);
    # node-acorn, node-cjs-module-lexer and node-undici hold the builtins it reads at start.
    # apt writes into the folder as its unprivileged user, so the folder must be open to it.
    chmod 777 "$DEBS"
    fetch() { (cd "$DEBS" && apt-get download -q libnode108 libnode-dev libc-ares2 patchelf \
        node-acorn node-cjs-module-lexer node-undici); }
    fetch || { apt-get update -qq && fetch; }
    for deb in "$DEBS"/*.deb; do dpkg -x "$deb" "$ROOT"; done
fi
# libnode loads these builtins from fixed /usr/share/nodejs paths compiled into it.
for f in cjs-module-lexer/lexer.js cjs-module-lexer/dist/lexer.js undici/undici-fetch.js \
        acorn/dist/acorn.js acorn-walk/dist/walk.js; do
    if [ ! -f "/usr/share/nodejs/$f" ]; then
        install -D -m 644 "$ROOT/usr/share/nodejs/$f" "/usr/share/nodejs/$f"
    fi
done
mkdir -p "$OUT"
# System.loadLibrary("node") asks for libnode.so; its RUNPATH $ORIGIN finds libcares beside it.
if [ ! -f "$OUT/libnode.so" ] || [ "$LIB/libnode.so.108" -nt "$OUT/libnode.so" ]; then
    cp -L "$LIB/libnode.so.108" "$OUT/libnode.so"
    cp -L "$LIB/libcares.so.2" "$OUT/libcares.so.2"
    "$ROOT/usr/bin/patchelf" --set-rpath '$ORIGIN' "$OUT/libnode.so"
    ln -sf libnode.so "$OUT/libnode.so.108"
fi
SRC=src/main/c/marco_node.cc
if [ ! -f "$OUT/libmarco_node.so" ] || [ "$SRC" -nt "$OUT/libmarco_node.so" ]; then
    JAVA_HOME="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
    g++ -std=c++17 -O2 -fPIC -shared -o "$OUT/libmarco_node.so" "$SRC" \
        -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -I"$ROOT/usr/include/node" \
        -L"$OUT" -l:libnode.so.108 -Wl,-rpath-link,"$OUT" -Wl,-rpath,'$ORIGIN'
fi
