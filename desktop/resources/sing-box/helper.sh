#!/bin/sh
# macOS full-tunnel helper, run as root by launchd (ru.felsvpn.core.plist) whenever run/tunnel.on
# exists: runs the core with the config the app wrote into run/, and stops it once the flag is gone.
DIR="/Library/Application Support/FELSVPN"
[ -f "$DIR/run/tunnel.on" ] && [ -f "$DIR/run/config.json" ] || exit 0
"$DIR/sing-box" run -c "$DIR/run/config.json" &
core=$!
while [ -f "$DIR/run/tunnel.on" ] && kill -0 "$core" 2>/dev/null; do sleep 1; done
kill -TERM "$core" 2>/dev/null
sleep 3
kill -KILL "$core" 2>/dev/null
exit 0
