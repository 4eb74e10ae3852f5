#!/usr/bin/env bash
# Starts the program: the stub server, then MainActivity launched under Robolectric as the
# launcher does. Prints the texts of the screen in front and saves its picture as target/screen.png.
#   ./start.sh [maven options]      (STUB_BIND chooses the stub's loopback address, as in test.sh)
cd "$(dirname "$0")"
bash stubs/server/stub.sh start || exit 1
mvn -B -q test -Dtest=ProgramStart -Dsurefire.failIfNoSpecifiedTests=false "$@"; rc=$?
bash stubs/server/stub.sh stop
exit $rc
