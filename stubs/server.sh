#!/usr/bin/env bash
# Starts and stops the clinic's server, replaced here (stubs/server/server.js), on https://127.0.0.1:443.
#   stubs/server.sh start        node in the background (pid stubs/server.pid, log stubs/server.log),
#                                back once GET /health answers over TLS with stubs/certs/server.crt
#   stubs/server.sh stop         stops that process
#   stubs/server.sh run CMD...   start, run CMD, stop (when this call started it); exits with CMD's status
# Needs root (port 443) and stubs/setup.sh run once.
set -uo pipefail
S=$(cd "$(dirname "$0")" && pwd)
PID=$S/server.pid
LOG=$S/server.log

running() { [ -f "$PID" ] && kill -0 "$(cat "$PID")" 2>/dev/null; }
healthy() {
  curl -fsS --max-time 2 --cacert "$S/certs/server.crt" --resolve clinic-portal.example:443:127.0.0.1 \
    https://clinic-portal.example/health >/dev/null 2>&1
}

start() {
  if running; then echo "server already running (pid $(cat "$PID"))"; return 0; fi
  [ -f "$S/certs/server.crt" ] && [ -d "$S/server/node_modules" ] || { echo "run stubs/setup.sh first" >&2; return 1; }
  nohup node "$S/server/server.js" >>"$LOG" 2>&1 &
  echo $! >"$PID"
  for _ in $(seq 1 150); do
    if ! running; then echo "server exited; last lines of $LOG:" >&2; tail -n 20 "$LOG" >&2; rm -f "$PID"; return 1; fi
    if healthy && running; then echo "server started (pid $(cat "$PID"), log $LOG)"; return 0; fi
    sleep 0.1
  done
  echo "server did not answer /health in 15 s; see $LOG" >&2
  stop
  return 1
}

stop() {
  if ! running; then rm -f "$PID"; echo "server not running"; return 0; fi
  local pid; pid=$(cat "$PID")
  kill "$pid"
  for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
  kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
  rm -f "$PID"
  echo "server stopped"
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  run)
    shift
    [ $# -gt 0 ] || { echo "usage: $0 run CMD..." >&2; exit 2; }
    if running; then mine=0; else mine=1; start || exit 1; fi
    [ $mine = 1 ] && trap 'stop; exit 130' INT TERM
    "$@"; status=$?
    [ $mine = 1 ] && stop
    exit $status ;;
  *) echo "usage: $0 start|stop|run CMD..." >&2; exit 2 ;;
esac
