-- Prosody (Debian's prosody package), the XMPP server the app's chat session talks to in tests and
-- in the start command. run.sh fills in @PORT@ and @DIR@ and starts it in the foreground.
run_as_root = true
pidfile = "@DIR@/prosody.pid"
data_path = "@DIR@/data"
log = { info = "@DIR@/prosody.log"; error = "@DIR@/prosody.err" }
interfaces = { "127.0.0.1" }
c2s_ports = { @PORT@ }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
modules_disabled = { "s2s"; "tls" }
modules_enabled = {
  "roster"; "saslauth"; "disco"; "private"; "vcard"; "pep"; "ping"; "offline"; "presence";
  "message"; "iq"; "mam";
}
-- The message archive (XEP-0313) keeps every message a user sends or gets; the UMS stand-in reads
-- its change log from there.
default_archive_policy = true
VirtualHost "example.com"
Component "conference.example.com" "muc"
  modules_enabled = { "muc_unique" }
Component "pubsub.example.com" "pubsub"
  -- Any user's subscribe or publish creates a missing node (the app's per-user sync nodes), and
  -- the seed's users own the nodes, so each of their clients may publish on them.
  autocreate_on_subscribe = true
  autocreate_on_publish = true
  admins = { "alice@example.com"; "bob@example.com" }
