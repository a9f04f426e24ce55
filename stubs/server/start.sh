#!/usr/bin/env bash
# Starts MariaDB, loads the schema and runs the dispatch server stand-in on 127.0.0.1:34000.
set -euo pipefail
cd "$(dirname "$0")/../.."
bash stubs/server/mariadb.sh
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test
exec java -cp "target/test-classes:$(cat target/test.classpath)" haiso.HaisoServer
