#!/bin/bash
# Makes a runnable stand-in product home in a folder: copies this home, runs initdb into its
# pgsql/data (as user postgres when root), creates the database, its user and tables, marks the
# product as started once, and stops PostgreSQL again. Needs `mvn -B package` to have run.
# Usage: stubs/home/setup.sh DIR [DBPORT]   (web port DBPORT+1, central server port DBPORT+2)
set -e
here=$(cd "$(dirname "$0")" && pwd)
project=$(cd "$here/../.." && pwd)
port=${2:-55432}
mkdir -p "$1"
home=$(cd "$1" && pwd)
cp -r "$here/conf" "$here/html" "$here/pgsql" "$home/"
cp "$project/target/classes/data-dictionary.xml" "$home/conf/"
sed -i "s/@PORT@/$port/g" "$home/conf/database_params.conf"
sed -i "s/@WEBPORT@/$((port + 1))/; s/@NOCPORT@/$((port + 2))/" "$home/conf/serverparameters.conf"
mkdir -p "$home/backup" "$home/bin" "$home/pgsql/data"
chmod 755 "$home"
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
[ "$(id -u)" = 0 ] && chown postgres "$home/pgsql/data"
pgbin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
as_pg "$pgbin/initdb" -D "$home/pgsql/data" -U postgres -A trust >/dev/null
printf "port = %s\nlisten_addresses = 'localhost'\nunix_socket_directories = '/tmp'\n" "$port" >> "$home/pgsql/data/postgresql.conf"
"$home/pgsql/bin/pg_ctl" -D "$home/pgsql/data" -l "$home/pgsql/data/pgsql.log" -w start >/dev/null
psql="psql -q -h localhost -p $port -U postgres -v ON_ERROR_STOP=1"
$psql -c "CREATE USER opmuser PASSWORD 'opmpass'" -c "CREATE DATABASE opmdb OWNER opmuser"
printf '%s\n' "System.setProperty(\"server.conf\", \"$home/conf\");" \
    "new jdbc.StandAlonePersistenceOPMExtn().runStandAlone();" \
    "jdbc.CreateSchema.main(new String[]{\"NMS_HOME\", \"$home\"});" "/exit" \
    | jshell -q --class-path "$project/target/classes$(printf ":%s" "$project"/target/lib/*.jar)" -R-Dwebnms.rootdir="$home" - >/dev/null
$psql -U opmuser -d opmdb -c "INSERT INTO DBPrepopulatedDetails (MODULE_NAME, ISPREPOPULATED) VALUES ('isFreshStart', 'false')"
"$home/pgsql/bin/pg_ctl" -D "$home/pgsql/data" -m fast -w stop >/dev/null
echo "Product home ready in $home (PostgreSQL port $port, stopped)"
