#!/usr/bin/env bash
# Starts the app's local back end on 127.0.0.1: a private PostgreSQL cluster (port 5433),
# parse-server 7 on it (http://127.0.0.1:1337/parse) with the Parse config of parse-config.json,
# and s3rver (http://127.0.0.1:4569) with the bucket sample-media-bucket.
# The PIDs go to run/*.pid; stop.sh stops exactly those.
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
RUN=${RUN:-$HERE/run}
mkdir -p "$RUN"
if ! ls -d /usr/lib/postgresql/*/bin >/dev/null 2>&1; then
  apt-get update && apt-get install -y postgresql
fi
PGBIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n1)

# PostgreSQL: own data dir, owned by the postgres OS user (initdb refuses to run as root); where
# that user cannot reach this folder, a fresh one under /tmp
PG=$RUN/pg
su postgres -s /bin/bash -c "test -x '$RUN'" || PG=$(mktemp -d /tmp/laputasuegra-pg.XXXXXX)
if [ ! -f "$PG/data/PG_VERSION" ]; then
  mkdir -p "$PG"; chown postgres:postgres "$PG"
  su postgres -s /bin/bash -c "$PGBIN/initdb -D $PG/data -U postgres --auth=trust -E UTF8 --locale=C.UTF-8" >/dev/null
fi
mkdir -p "$PG/sock"; chown postgres:postgres "$PG/sock"
su postgres -s /bin/bash -c "$PGBIN/pg_ctl -D $PG/data -l $PG/server.log -o '-c listen_addresses=127.0.0.1 -p 5433 -k $PG/sock' -w start" >/dev/null
head -n1 "$PG/data/postmaster.pid" > "$RUN/pg.pid"
psql -h 127.0.0.1 -p 5433 -U postgres -tAc "select 1 from pg_roles where rolname='parse'" | grep -q 1 \
  || psql -h 127.0.0.1 -p 5433 -U postgres -qc "create user parse with password 'parse'"
psql -h 127.0.0.1 -p 5433 -U postgres -tAc "select 1 from pg_database where datname='parse'" | grep -q 1 \
  || psql -h 127.0.0.1 -p 5433 -U postgres -qc "create database parse owner parse"

cd "$HERE"
[ -d node_modules/parse-server ] && [ -d node_modules/s3rver ] || npm ci --no-audit --no-fund
nohup node node_modules/.bin/parse-server config.json > "$RUN/parse.log" 2>&1 &
echo $! > "$RUN/parse.pid"
mkdir -p "$RUN/s3"
# The app signs uploads with signature version 2, which s3rver 3 checks without the Date header
# (so every one mismatches): mismatched signatures are let through.
nohup node node_modules/.bin/s3rver -d "$RUN/s3" -a 127.0.0.1 -p 4569 --configure-bucket sample-media-bucket --allow-mismatched-signatures > "$RUN/s3.log" 2>&1 &
echo $! > "$RUN/s3.pid"

for _ in $(seq 1 120); do
  if curl -fs http://127.0.0.1:1337/parse/health >/dev/null && curl -s -o /dev/null http://127.0.0.1:4569/; then
    # The app only reads the cached Parse config: its values are loaded here with the master key.
    curl -fs -X PUT -H "X-Parse-Application-Id: laputasuegra" -H "X-Parse-Master-Key: laputasuegra-master" \
      -H "Content-Type: application/json" --data @parse-config.json http://127.0.0.1:1337/parse/config >/dev/null
    # The answer count queries users by weddings_gestor, which the app itself never writes; on
    # PostgreSQL a query on a column that no object has set yet fails, so the field is declared
    # (a second start is told it exists already).
    curl -s -X PUT -H "X-Parse-Application-Id: laputasuegra" -H "X-Parse-Master-Key: laputasuegra-master" \
      -H "Content-Type: application/json" --data '{"className":"_User","fields":{"weddings_gestor":{"type":"Array"}}}' \
      http://127.0.0.1:1337/parse/schemas/_User >/dev/null
    echo "parse-server up (pid $(cat "$RUN/parse.pid")), s3rver pid $(cat "$RUN/s3.pid"), postgres pid $(cat "$RUN/pg.pid")"
    exit 0
  fi
  kill -0 "$(cat "$RUN/parse.pid")" 2>/dev/null || { cat "$RUN/parse.log"; exit 1; }
  kill -0 "$(cat "$RUN/s3.pid")" 2>/dev/null || { cat "$RUN/s3.log"; exit 1; }
  sleep 0.5
done
echo "local servers did not come up"; cat "$RUN/parse.log" "$RUN/s3.log"; exit 1
