#!/usr/bin/env bash
# Starts the stand-in for the key-catalog server (stubs/test-java/stubs/catalog/CatalogServer.java):
# serves CATALOG.json, signed with the stand-in's Ed25519 key, at http://127.0.0.1:PORT/catalog.json.
# Usage: stubs/catalog-server/serve.sh CATALOG.json [PORT]   (PORT defaults to 18089)
# It signs with the app's own CatalogNormalizer, so it needs the compiled app (mvn compile) and the
# app's class path (android-all for org.json, kotlin-stdlib), which it asks Maven for once.
set -euo pipefail
cd "$(dirname "$0")/../.."
[ $# -ge 1 ] || { echo "usage: $0 CATALOG.json [PORT]" >&2; exit 2; }
catalog=$(realpath "$1")
[ -f target/classes/com/zendalor/keyhub/CatalogNormalizer.class ] || mvn -q compile
cp_file=target/stubs-classpath.txt
[ -s "$cp_file" ] || mvn -q dependency:build-classpath -Dmdep.outputFile="$cp_file" >/dev/null
exec java -cp "target/classes:$(cat "$cp_file")" stubs/test-java/stubs/catalog/CatalogServer.java "$catalog" "${@:2}"
