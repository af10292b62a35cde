#!/usr/bin/env bash
# Starts the app here: the LIVE board stand-in (stubs/live_board_server.py) on a free local port, then the
# app in Robolectric, its host on this machine, pointed at it; prints the screen the app ends on.
# Usage: bash start.sh [LINK] [SEED_FILE]     e.g. bash start.sh 'airlertlive://pair?code=123456' seed.json
set -euo pipefail
cd "$(dirname "$0")"
bash tools/need-aapt.sh
out=$(mktemp)
python3 -u stubs/live_board_server.py 0 ${2:+--seed "$2"} >"$out" 2>"$out.log" &
server=$!
trap 'kill $server 2>/dev/null; rm -f "$out" "$out.log"' EXIT
base=""
for _ in $(seq 100); do
  base=$(grep -o 'http://127.0.0.1:[0-9]*' "$out" | head -n 1) && [ -n "$base" ] && break
  kill -0 $server 2>/dev/null || { cat "$out" "$out.log"; exit 1; }
  sleep 0.1
done
mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dairlert.link="${1:-}" \
  -Dairlert.apiBaseUrl="$base/php/api/v1/live_board" -Dairlert.updatesBaseUrl="$base/php" 2>&1 \
  | grep -v "WARN: Android SDK 3[67] requires"
