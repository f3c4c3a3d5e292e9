#!/usr/bin/env bash
# Starts the app: the API server stand-in, then MainActivity under Robolectric (the host here),
# then runs the plugin actions given as pairs of an action name and its JSON arguments, e.g.
#   ./start.sh getTerminalId '[]' getProfile '[]'
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target
printf '%s\n' "$@" > target/start-actions.txt
exec mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.actions="$PWD/target/start-actions.txt"
