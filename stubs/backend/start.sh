#!/usr/bin/env bash
# Starts the backend stand-in on loopback: PostgreSQL from Debian, a fresh database, Parse Server
# from npm with the mail_new cloud function, and the seed data. It can be run again: each run
# stops the server it started before and seeds anew.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules ] || npm ci --no-audit --no-fund
service postgresql start
if [ -f server.pid ]; then kill "$(cat server.pid)" 2>/dev/null || true; rm -f server.pid; sleep 1; fi
su postgres -c "psql -q -v ON_ERROR_STOP=1" <<'SQL'
DROP DATABASE IF EXISTS scarletsails;
DO $$ BEGIN
  IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'scarletsails') THEN
    CREATE ROLE scarletsails LOGIN PASSWORD 'scarletsails';
  END IF;
END $$;
CREATE DATABASE scarletsails OWNER scarletsails;
SQL
rm -rf files
nohup node_modules/.bin/parse-server config.json > server.log 2>&1 &
echo $! > server.pid
for _ in $(seq 60); do
  curl -sf http://127.0.0.1:1337/parse/health > /dev/null && break
  sleep 1
done
curl -sf http://127.0.0.1:1337/parse/health > /dev/null || { cat server.log; exit 1; }
node seed.js
