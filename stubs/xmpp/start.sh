#!/bin/bash
# Starts Debian's Prosody as the chat (XMPP) server of the stand-in learning platform
# (stubs/server) on 127.0.0.1:5222, domain "localhost", rooms on "conference.localhost".
# It first registers every user of the server's data (XMPP password = the user's password).
# Usage: stubs/xmpp/start.sh [data.xml]   (default: stubs/server/data.xml)
# Prosody's data, pid and log go to $MLPLAYER_XMPP_DIR (default: a folder under $TMPDIR or /tmp);
# stop it with: kill "$(cat "$MLPLAYER_XMPP_DIR/prosody.pid")"
set -e
here=$(cd "$(dirname "$0")" && pwd)
data_xml=${1:-$here/../server/data.xml}
export MLPLAYER_XMPP_DIR=${MLPLAYER_XMPP_DIR:-${TMPDIR:-/tmp}/mlplayer-xmpp}
config=$here/prosody.cfg.lua
mkdir -p "$MLPLAYER_XMPP_DIR/data"

answers() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }

# One <user .../> element per line, then its UserName and password attributes.
tr '\n\t' '  ' < "$data_xml" | grep -o '<user [^>]*>' | while read -r user; do
	name=$(echo "$user" | sed -n 's/.* UserName="\([^"]*\)".*/\1/p')
	pass=$(echo "$user" | sed -n 's/.* password="\([^"]*\)".*/\1/p')
	prosodyctl --config "$config" register "$name" localhost "$pass" >/dev/null
done

if answers; then
	echo "Prosody already answers on 127.0.0.1:5222"
	exit 0
fi
nohup prosody --config "$config" -F >"$MLPLAYER_XMPP_DIR/prosody.out" 2>&1 &
for _ in $(seq 1 100); do
	if answers; then
		echo "Prosody on 127.0.0.1:5222 (data in $MLPLAYER_XMPP_DIR)"
		exit 0
	fi
	sleep 0.1
done
echo "Prosody did not start; see $MLPLAYER_XMPP_DIR/prosody.log and prosody.out" >&2
exit 1
