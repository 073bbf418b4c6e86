#!/usr/bin/env bash
# Stand-in for the game's Parse backend: parse-server on PostgreSQL, on 127.0.0.1:1337, log in stubs/parse.log.
# The app id and client key are those of src/main/res/values/strings.xml.
set -e
cd "$(dirname "$0")"
npm install --no-audit --no-fund --loglevel=error
pg_ctlcluster 15 main start 2>/dev/null || true
su postgres -c "psql -qc \"ALTER USER postgres PASSWORD 'stand-in'\""
nohup node_modules/.bin/parse-server --appId gamelandcore --clientKey gamelandcore-client --masterKey stand-in-master \
  --databaseURI postgres://postgres:stand-in@127.0.0.1:5432/postgres --cloud main.js \
  --allowClientClassCreation true --host 127.0.0.1 --port 1337 > parse.log 2>&1 &
echo $! > parse.pid
for i in $(seq 90); do
  curl -sf http://127.0.0.1:1337/parse/health > /dev/null && exit 0
  sleep 1
done
echo "parse-server did not answer, see stubs/parse.log" >&2; exit 1
