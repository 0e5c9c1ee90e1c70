#!/usr/bin/env bash
# The start command (README): installs and starts Prosody, the XMPP server, with the seed's users,
# and the UMS stand-in server, then runs StartApp, which starts the XSI stand-in and the app under
# Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
command -v prosody >/dev/null || DEBIAN_FRONTEND=noninteractive apt-get install -y -qq prosody
stubs/prosody/run.sh 5232 > /dev/null &
xmpp=$!
trap 'kill $xmpp ${ums:-} 2>/dev/null || true' EXIT
mvn -B -ntp -q -f stubs/pom.xml package -DskipTests
java -cp "stubs/target/stubs-1.jar:stubs/target/lib/*" com.smartucone.android.stubs.UmsServer 8091 > /dev/null &
ums=$!
for port in 5232 8091; do
  for i in $(seq 1 50); do
    (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break
    sleep 0.2
  done
done
mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
