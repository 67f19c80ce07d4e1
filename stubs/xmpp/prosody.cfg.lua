-- Prosody (Debian's XMPP server) configuration for the chat of the stand-in learning platform
-- (stubs/server): stands in for the platform's chat server. start.sh registers the users of
-- stubs/server/data.xml and starts Prosody with this file. Everything Prosody writes (accounts,
-- rooms, pid, log) goes to $MLPLAYER_XMPP_DIR, a temporary folder that start.sh sets.

local dir = ENV_MLPLAYER_XMPP_DIR or "/tmp/mlplayer-xmpp"

run_as_root = true
data_path = dir .. "/data"
pidfile = dir .. "/prosody.pid"
log = { info = dir .. "/prosody.log" }
certificates = dir

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = {}

authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
s2s_require_encryption = false

modules_enabled = {
	"roster"; "saslauth"; "disco"; "private"; "vcard_legacy"; "ping"; "time"; "version"; "posix";
}
modules_disabled = { "s2s" }

VirtualHost "localhost"

Component "conference.localhost" "muc"
	muc_room_locking = false
