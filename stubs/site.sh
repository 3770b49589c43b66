#!/usr/bin/env bash
# Stand-in update site: builds stubs/standin into a jar of the given version, writes the site's
# app.xml with fxlauncher.CreateManifest and serves target/update-site at the uri of
# src/main/resources/app.xml with python3 -m http.server.
# Run it again with another version, while the first one serves, to publish an update.
set -euo pipefail
version=${1:-1.0}
cd "$(dirname "$0")/.."
uri=$(sed -n 's/.* uri="\([^"]*\)".*/\1/p' src/main/resources/app.xml)
port=$(echo "$uri" | sed -n 's#.*:\([0-9]*\)/.*#\1#p')
cache_dir=$(sed -n 's:.*<cacheDir>\(.*\)</cacheDir>.*:\1:p' src/main/resources/app.xml)
work=target/standin
rm -rf "$work" && mkdir -p "$work/classes" target/update-site
javac -d "$work/classes" stubs/standin/StandInApp.java
printf 'Implementation-Version: %s\n' "$version" > "$work/MANIFEST.MF"
jar --create --file target/update-site/standin.jar --manifest "$work/MANIFEST.MF" -C "$work/classes" .
mvn -q exec:java -Dexec.mainClass=fxlauncher.CreateManifest \
    -Dexec.args="$uri standin.StandInApp target/update-site --cache-dir=$cache_dir"
echo "published version $version at $uri"
if ! curl -sf -o /dev/null "${uri}app.xml"; then
    exec python3 -m http.server "$port" --bind localhost --directory target/update-site
fi
