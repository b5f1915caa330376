#!/usr/bin/env bash
# Stop the parse-server that start.sh started.
cd "$(dirname "$0")"
PID=$(cat server.pid 2>/dev/null) || exit 0
kill "$PID" 2>/dev/null || true
for i in $(seq 1 40); do kill -0 "$PID" 2>/dev/null || break; sleep 0.25; done
kill -9 "$PID" 2>/dev/null || true
rm -f server.pid
