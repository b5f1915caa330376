#!/usr/bin/env bash
# Stop parse-server and PostgreSQL.
cd "$(dirname "$0")"
bash stop.sh
bash pg-stop.sh
