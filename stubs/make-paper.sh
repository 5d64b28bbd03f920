#!/usr/bin/env bash
# Builds the stand-in game server stubs/Paper.java into target/paper.jar.
set -e
cd "$(dirname "$0")/.."
javac -d target/paper stubs/Paper.java
jar cfe target/paper.jar Paper -C target/paper .
