#!/usr/bin/env bash
# Starts the program against the stand-in for its outside servers (stubs/StandInServer.java, which
# makes its key and trust stores with keytool when they are absent), and stops the stand-in when
# the program ends. Run as root (ports 80 and 443) after `mvn package`; the program's working
# folder, where downloaded data files go, is the folder this is run from. Arguments go to the
# stand-in, e.g. "-Dlog=MESSAGE,line one,line two" for the message shown at start.
set -eu
top=$(cd "$(dirname "$0")/.." && pwd)
(cd "$top" && exec java "$@" stubs/StandInServer.java) &
stand_in=$!
trap 'kill $stand_in 2>/dev/null' EXIT
for i in $(seq 150); do
  [ -f "$top/stubs/truststore.p12" ] && (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
  sleep 0.2
done
java -Xmx768m -Djdk.net.hosts.file="$top/stubs/hosts" -Dftp.proxyHost=127.0.0.1 -Dftp.proxyPort=80 \
  -Djavax.net.ssl.trustStore="$top/stubs/truststore.p12" -Djavax.net.ssl.trustStorePassword=stand-in \
  -jar "$top/target/afndtools-1.18.jar"
