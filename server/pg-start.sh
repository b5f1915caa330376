#!/usr/bin/env bash
# Start a private PostgreSQL cluster on 127.0.0.1:5433 with database "parse" (as root, no systemd).
set -euo pipefail
PGROOT=${PGROOT:-/tmp/pg}
if ! ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
PGBIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
mkdir -p "$PGROOT"; chown postgres:postgres "$PGROOT"
if [ ! -f "$PGROOT/data/PG_VERSION" ]; then
  su postgres -c "$PGBIN/initdb -D $PGROOT/data -U postgres -A trust -E UTF8 --locale=C.UTF-8" >"$PGROOT/initdb.log"
fi
if ! su postgres -c "$PGBIN/pg_ctl -D $PGROOT/data status" >/dev/null; then
  su postgres -c "$PGBIN/pg_ctl -D $PGROOT/data -l $PGROOT/postgres.log -w -t 60 \
    -o '-c listen_addresses=127.0.0.1 -p 5433 -c unix_socket_directories=$PGROOT' start"
fi
psql -h 127.0.0.1 -p 5433 -U postgres -tAc "select 1 from pg_database where datname='parse'" | grep -q 1 \
  || psql -h 127.0.0.1 -p 5433 -U postgres -c "create database parse"
