#!/bin/sh
# Starts the stand-in server (stubserver.StubServer) on 127.0.0.1; port: first argument, default 8089.
d=$(cd "$(dirname "$0")" && pwd)
out=${TMPDIR:-/tmp}/stubserver-classes
mkdir -p "$out/stubserver" && javac -d "$out" "$d"/java/stubserver/*.java && cp "$d"/data/*.csv "$out/stubserver/" \
  && exec java -cp "$out" stubserver.StubServer "${1:-8089}"
