#!/bin/sh
# Moves every stored id of the server's database to another server id block (see README.md).
# Usage: bin/migrateId.sh <new server id 1-100> [--config]
#        bin/migrateId.sh <managed server's old id> <its new id>    (admin server)
cd "$(dirname "$0")/.." || exit 1
mkdir -p logs
exec java -Dwebnms.rootdir=working -cp "target/classes:target/lib/*" com.calvodex.appmanager.migration.idmigration.IdMigration "$@"
