#!/usr/bin/env bash
# Set the config values the app reads, with the master key over REST. Re-running replaces them.
set -euo pipefail
cd "$(dirname "$0")"
B=http://127.0.0.1:1337/parse
H=(-H "X-Parse-Application-Id: testAppId" -H "X-Parse-Master-Key: testMasterKey")
json() { node -p "JSON.parse(process.argv[1])$2 || ''" "$1"; }
# Drop the welcome file of an earlier run, then upload welcome.txt afresh.
OLD=$(json "$(curl -fsS "${H[@]}" "$B/config")" '.params.WelcomeMsgFile?.name')
[ -z "$OLD" ] || curl -fs -X DELETE "${H[@]}" "$B/files/$OLD" >/dev/null || true
F=$(curl -fsS "${H[@]}" -H "Content-Type: text/plain" --data-binary @welcome.txt "$B/files/welcome.txt")
FILE="{\"__type\":\"File\",\"name\":\"$(json "$F" .name)\",\"url\":\"$(json "$F" .url)\"}"
curl -fsS -X PUT "${H[@]}" -H "Content-Type: application/json" -d "{\"params\":{
  \"ObsoleteAppVer\": 0,
  \"ObsoleteMsg\": \"This version is no longer supported. Please download the new version.\",
  \"ObsoleteDownloadUrl\": \"https://example.com/download\",
  \"WelcomeMsgFile\": $FILE}}" "$B/config"; echo
