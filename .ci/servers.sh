#!/bin/bash
# Starts the CalDAV (Radicale, 127.0.0.1:5232) and WebDAV (Apache mod_dav, 127.0.0.1:8081/aurora/)
# servers the app's sync talks to. User "tasks", password "tasks-password" on both. Idempotent.
set -euo pipefail
DIR=${TASKS_SERVERS_DIR:-/tmp/tasks-servers}
USER_NAME=tasks PASSWORD=tasks-password
if ! command -v radicale >/dev/null || [ ! -e /usr/lib/apache2/modules/mod_dav_fs.so ] || ! command -v htpasswd >/dev/null; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -q && apt-get install -y -q --no-install-recommends radicale python3-passlib apache2 apache2-utils curl
fi
mkdir -p "$DIR/collections" "$DIR/dav/aurora" "$DIR/run" "$DIR/lock"
htpasswd -cbm "$DIR/users" "$USER_NAME" "$PASSWORD" 2>/dev/null
cat > "$DIR/radicale.conf" <<CONF
[server]
hosts = 127.0.0.1:5232
[auth]
type = htpasswd
htpasswd_filename = $DIR/users
htpasswd_encryption = md5
delay = 0
[storage]
filesystem_folder = $DIR/collections
[logging]
level = warning
CONF
M=/usr/lib/apache2/modules
cat > "$DIR/httpd.conf" <<CONF
ServerRoot "$DIR"
ServerName 127.0.0.1
Listen 127.0.0.1:8081
PidFile $DIR/run/httpd.pid
ErrorLog $DIR/httpd-error.log
$([ "$(id -u)" = 0 ] && printf "User www-data\nGroup www-data")
LoadModule mpm_event_module $M/mod_mpm_event.so
LoadModule authz_core_module $M/mod_authz_core.so
LoadModule authz_user_module $M/mod_authz_user.so
LoadModule authn_core_module $M/mod_authn_core.so
LoadModule authn_file_module $M/mod_authn_file.so
LoadModule auth_basic_module $M/mod_auth_basic.so
LoadModule dav_module $M/mod_dav.so
LoadModule dav_fs_module $M/mod_dav_fs.so
LoadModule mime_module $M/mod_mime.so
TypesConfig /etc/mime.types
FileETag Digest
DavLockDB $DIR/lock/DavLock
DocumentRoot "$DIR/dav"
<Directory "$DIR/dav">
  Dav On
  AuthType Basic
  AuthName "Tasks"
  AuthUserFile $DIR/users
  Require valid-user
</Directory>
CONF
if [ "$(id -u)" = 0 ]; then chown -R www-data "$DIR/dav" "$DIR/lock"; fi
up() { curl -s -o /dev/null -w '%{http_code}' -X PROPFIND -H 'Depth: 0' -u "$USER_NAME:$PASSWORD" "$1" 2>/dev/null | grep -q '^207'; }
if ! up http://127.0.0.1:5232/; then
  nohup setsid /usr/bin/python3 -m radicale --config "$DIR/radicale.conf" >"$DIR/radicale.log" 2>&1 < /dev/null &
fi
if ! up http://127.0.0.1:8081/aurora/; then
  # A pid file left by a run that was killed may name a pid now in other use.
  rm -f "$DIR/run/httpd.pid"
  /usr/sbin/apache2 -f "$DIR/httpd.conf" -k start
fi
for i in $(seq 1 60); do
  if up http://127.0.0.1:5232/ && up http://127.0.0.1:8081/aurora/; then
    echo "servers up: CalDAV http://127.0.0.1:5232/ WebDAV http://127.0.0.1:8081/aurora/ user $USER_NAME"; exit 0
  fi
  sleep 0.5
done
echo "servers did not start; see $DIR/*.log" >&2; tail -n 20 "$DIR"/*.log >&2 || true; exit 1
