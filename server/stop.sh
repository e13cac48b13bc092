#!/usr/bin/env bash
# Stops exactly the processes start.sh started, by PID.
HERE=$(cd "$(dirname "$0")" && pwd)
RUN=${RUN:-$HERE/run}
for f in parse s3 pg; do
  if [ -f "$RUN/$f.pid" ]; then
    pid=$(cat "$RUN/$f.pid")
    kill -TERM "$pid" 2>/dev/null || true     # SIGTERM = "smart" shutdown for postgres
    for _ in $(seq 1 40); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
    rm -f "$RUN/$f.pid"
  fi
done
