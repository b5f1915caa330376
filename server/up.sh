#!/usr/bin/env bash
# PostgreSQL + parse-server (npm ci by start.sh if needed) on 127.0.0.1:1337/parse, seeded. Stop with down.sh.
set -euo pipefail
cd "$(dirname "$0")"
bash pg-start.sh
bash start.sh
bash seed.sh
