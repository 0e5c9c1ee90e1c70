#!/usr/bin/env bash
# Starts Prosody (the XMPP server of the tests and the start command) in the foreground on 127.0.0.1,
# port $1 (default 5232, the seed's xmppPort), with a fresh data folder, after registering the XMPP
# users that the XSI stand-in's seed (stubs/src/main/resources/xsi-data.xml) provisions.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
port="${1:-5232}"
dir="/tmp/prosody-$port"
rm -rf "$dir"
mkdir -p "$dir/data" "$dir/certs"
sed -e "s#@PORT@#$port#" -e "s#@DIR@#$dir#" \
  "$here/prosody.cfg.lua" > "$dir/prosody.cfg.lua"
seed="$here/../src/main/resources/xsi-data.xml"
paste -d' ' <(grep -o '"xmppUserName">[^<]*' "$seed" | cut -d'>' -f2) \
            <(grep -o '"xmppPassword">[^<]*' "$seed" | cut -d'>' -f2) |
while read -r jid password; do
  prosodyctl --config "$dir/prosody.cfg.lua" register "${jid%@*}" "${jid#*@}" "$password"
done
exec prosody -F --config "$dir/prosody.cfg.lua"
