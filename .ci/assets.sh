#!/usr/bin/env bash
# Builds target/merged-assets: src/main/assets plus the third-party script libraries, fetched from
# the npm registry by pinned name and version (checked against their registry integrity) and not
# kept in the repository. aapt (-A) and Robolectric (android_merged_assets) read the merged folder.
# Safe to run again: fetched packages are kept in target/npm-packages and the output is rebuilt.
set -euo pipefail
cd "$(dirname "$0")/.."

out=target/merged-assets
packages=target/npm-packages
mkdir -p "$packages"

# name version sha512-integrity
PINNED='
crypto-js 4.2.0 sha512-KALDyEYgpY+Rlob/iriUtjV6d5Eq+Y191A5g4UqLAi8CyGP9N1+FdVbkc1SxKc2r4YAYqG8JzO2KGL+AizD70Q==
lodash 4.17.21 sha512-v2kDEe57lecTulaDIuNTPy3Ry4gLGJ6Z1O3vE1krgXZNrsQ+LFTGHVxVjcXPs17LhbZVGedAJv8XZ1tvj5FvSg==
jsonpath-plus 10.3.0 sha512-8TNmfeTCk2Le33A3vRRwtuworG/L5RrgMvdjhKZxvyShO+mBu2fP50OWUjRLNtvw344DdDarFh9buFAZs5ujeA==
skulpt 1.2.0 sha512-T0cv0sdSOXLlIJTuyXSeYJ3TFdWYSZfX2PcBLpRKrKZ3dTbVQXRMiYudSuko2xzcyMif47DS2ShatCwjCbsSsA==
'

# Unpacks name@version into $packages/name (fetching the tarball once) and prints that folder.
fetch() {
    local name=$1 version=$2 integrity=$3
    local tarball="$packages/$name-$version.tgz"
    if [ ! -f "$tarball" ] || [ "sha512-$(openssl dgst -sha512 -binary "$tarball" | base64 -w0)" != "$integrity" ]; then
        rm -f "$tarball"
        (cd "$packages" && npm pack --silent "$name@$version" >/dev/null)
    fi
    if [ "sha512-$(openssl dgst -sha512 -binary "$tarball" | base64 -w0)" != "$integrity" ]; then
        echo "assets.sh: $name@$version does not match its pinned integrity" >&2
        exit 1
    fi
    rm -rf "${packages:?}/$name"
    mkdir -p "$packages/$name"
    tar -xzf "$tarball" -C "$packages/$name" --strip-components=1
}

while read -r name version integrity; do
    [ -n "$name" ] && fetch "$name" "$version" "$integrity"
done <<< "$PINNED"

rm -rf "$out"
mkdir -p "$out"
cp -R src/main/assets/. "$out/"
rm -f "$out/.keep"
mkdir -p "$out/js-host/vendor" "$out/python-host"

# Global script (sets CryptoJS) and, inside JsEngine's module wrapper, module.exports.
cp "$packages/crypto-js/crypto-js.js" "$out/js-host/crypto-js.js"
# Loaded by lodash-shim.mjs as a module; sets the global _.
cp "$packages/lodash/lodash.min.js" "$out/js-host/vendor/lodash.min.js"
# ES module exporting JSONPath; imported by jsonpath.mjs.
cp "$packages/jsonpath-plus/dist/index-browser-esm.min.js" "$out/js-host/vendor/jsonpath-plus.mjs"
# Python runtime and its library, evaluated as global scripts by JsEngine.
cp "$packages/skulpt/dist/skulpt.min.js" "$out/python-host/skulpt.min.js"
cp "$packages/skulpt/dist/skulpt-stdlib.js" "$out/python-host/skulpt-stdlib.js"

# JsEngine reads each asset with a 1 MiB cap (2 MiB for catpaw/drpy-dependencies.js).
too_large=$(find "$out" -type f -size +1048576c ! -path "$out/catpaw/drpy-dependencies.js";
            find "$out" -type f -path "$out/catpaw/drpy-dependencies.js" -size +2097152c)
if [ -n "$too_large" ]; then
    echo "assets.sh: over the 1 MiB asset limit: $too_large" >&2
    exit 1
fi
