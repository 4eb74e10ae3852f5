#!/usr/bin/env bash
# Builds the app and runs all its tests, with the stub server started around them.
cd "$(dirname "$0")"
bash stubs/server/stub.sh start || exit 1
mvn -B test "$@"; rc=$?
bash stubs/server/stub.sh stop
exit $rc
