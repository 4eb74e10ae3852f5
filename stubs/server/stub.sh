#!/usr/bin/env bash
# Starts (in the background, waiting until ports 80 and 443 answer) or stops the stub server.
#   stubs/server/stub.sh start | stop
# STUB_BIND chooses the loopback address (default 127.0.0.1).
set -e
here="$(cd "$(dirname "$0")" && pwd)"
bind="${STUB_BIND:-127.0.0.1}"
pidfile="$here/target/stub-$bind.pid"
case "$1" in
  start)
    (cd "$here" && mvn -q -B package -DskipTests >/dev/null)
    nohup java -cp "$here/target/classes:$here/target/dependency/*" stub.StubServer "$bind" "$here/.." \
      > "$here/target/stub-$bind.log" 2>&1 &
    echo $! > "$pidfile"
    for i in $(seq 1 120); do
      if (exec 3<>"/dev/tcp/$bind/80") 2>/dev/null && (exec 3<>"/dev/tcp/$bind/443") 2>/dev/null; then
        echo "stub server up on $bind"; exit 0
      fi
      kill -0 "$(cat "$pidfile")" 2>/dev/null || { cat "$here/target/stub-$bind.log"; exit 1; }
      sleep 0.5
    done
    echo "stub server did not start"; exit 1 ;;
  stop)
    [ -f "$pidfile" ] && kill "$(cat "$pidfile")" 2>/dev/null; rm -f "$pidfile"; true ;;
  *) echo "usage: $0 start|stop"; exit 2 ;;
esac
