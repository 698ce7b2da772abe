#!/usr/bin/env bash
# Builds the mod and the stand-in host, then starts the stand-in server with the mod in run/
# (its config/ folder is created there). Console lines come from standard input; type help.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B install -DskipTests
mkdir -p run
cd run
exec java -cp "../mod/target/selvavio-1.0.0.jar:$(cat ../mod/target/classpath.txt)" standin.launch.Launcher
