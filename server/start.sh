#!/usr/bin/env bash
# Start parse-server (config.json) in the background, its log files in /tmp/parse-logs; wait for /parse/health.
set -euo pipefail
cd "$(dirname "$0")"
health() { curl -fsS http://127.0.0.1:1337/parse/health 2>/dev/null | grep -q '"ok"'; }
if health; then echo "parse-server already up"; exit 0; fi
[ -d node_modules/parse-server ] || npm ci --no-audit --no-fund
PARSE_SERVER_LOGS_FOLDER=/tmp/parse-logs nohup node node_modules/parse-server/bin/parse-server config.json > server.log 2>&1 < /dev/null &
echo $! > server.pid
for i in $(seq 1 120); do
  if health; then echo "parse-server up (pid $(cat server.pid))"; exit 0; fi
  kill -0 "$(cat server.pid)" 2>/dev/null || { echo "parse-server died"; tail -50 server.log; exit 1; }
  sleep 0.5
done
echo "parse-server did not come up"; tail -50 server.log; exit 1
