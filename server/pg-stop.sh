#!/usr/bin/env bash
# Stop the cluster that pg-start.sh started (no-op when it is not running).
set -euo pipefail
PGROOT=${PGROOT:-/tmp/pg}
PGBIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
if su postgres -c "$PGBIN/pg_ctl -D $PGROOT/data status" >/dev/null 2>&1; then
  su postgres -c "$PGBIN/pg_ctl -D $PGROOT/data -m fast -w stop"
fi
