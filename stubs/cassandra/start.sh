#!/usr/bin/env bash
# Starts the real Cassandra from Maven Central in the background on 127.0.0.1:9042, with its data
# and log in stubs/cassandra/data; does nothing when something already answers on that port.
set -e
cd "$(dirname "$0")"
port_open() { (</dev/tcp/127.0.0.1/9042) 2>/dev/null; }
port_open && exit 0
[ -s cp.txt ] || mvn -q dependency:build-classpath -Dmdep.outputFile=cp.txt
mkdir -p data
nohup java -Xmx512m -Dcassandra-foreground=yes \
  --add-exports java.base/jdk.internal.ref=ALL-UNNAMED \
  --add-opens java.base/sun.nio.ch=ALL-UNNAMED --add-opens java.base/java.io=ALL-UNNAMED \
  -Dcassandra.config="file://$PWD/cassandra.yaml" -Dlogback.configurationFile=logback.xml \
  -cp "$(cat cp.txt)" org.apache.cassandra.service.CassandraDaemon > data/cassandra.log 2>&1 &
for i in $(seq 120); do port_open && exit 0; sleep 1; done
echo "Cassandra did not answer on 9042; see stubs/cassandra/data/cassandra.log" >&2
exit 1
