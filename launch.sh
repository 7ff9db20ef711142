#!/usr/bin/env bash
# Starts the launcher (host.Main) with the demo seed data: bash launch.sh [--script file] [more seed files]
cd "$(dirname "$0")"
[ -f target/classpath.txt ] || mvn -B -q package -DskipTests
exec java -cp "target/classes:$(cat target/classpath.txt)" host.Main stubs/data/demo.json "$@"
