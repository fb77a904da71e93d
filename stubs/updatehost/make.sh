#!/bin/sh
# Stand-in for the program's update host, used to try/test the update tab and the Updater.
# Builds the folder to serve: version.txt (the format etm.update.Version reads), an info text
# per entry and the files the entries name, made on the spot (no binaries in git).
#   stubs/updatehost/make.sh /tmp/updatehost
#   cd /tmp/updatehost && python3 -m http.server --bind 127.0.0.1 8765
# then set in ETManager.ini:  [update]  host=http://127.0.0.1:8765/
# ETManager.jar is a copy of target/ETManager.jar when built (else a small jar holding a note);
# BIGSIZE (MB, default 40) sizes the big file of entry 4, slow enough to try Cancel.
set -e
[ -n "$1" ] || { echo "usage: $0 <dir>" >&2; exit 1; }
HERE=$(cd "$(dirname "$0")" && pwd)
ROOT=$(cd "$HERE/../.." && pwd)
OUT=$1
mkdir -p "$OUT/info"
OUT=$(cd "$OUT" && pwd)
TMP=$(mktemp -d)
trap 'rm -rf "$TMP"' EXIT
NOW=$(date +%s)000

# entry 1: the program itself and its readme
if [ -f "$ROOT/target/ETManager.jar" ]; then
	cp "$ROOT/target/ETManager.jar" "$OUT/ETManager.jar"
else
	echo "ETManager 2.3.2 stand-in, made by make.sh on $(date)" > "$TMP/update-note.txt"
	(cd "$TMP" && jar cf "$OUT/ETManager.jar" update-note.txt)
fi
printf 'ET Manager 2.3.2 readme\nmade %s\n' "$(date)" > "$OUT/readme.txt"

# entry 2: a zip the Updater extracts (served and saved as extras.zip.new)
mkdir -p "$TMP/zip/misc"
printf 'extra file 1, made %s\n' "$(date)" > "$TMP/zip/misc/extra1.txt"
printf 'extra file 2, made %s\n' "$(date)" > "$TMP/zip/extra2.txt"
rm -f "$OUT/extras.zip.new"
(cd "$TMP/zip" && jar cfM "$OUT/extras.zip.new" misc/extra1.txt extra2.txt)

# entry 3: a look-and-feel jar
mkdir -p "$TMP/lnf"
javac -nowarn --release 8 -d "$TMP/lnf" "$HERE/lnf/GreenMetalLookAndFeel.java"
(cd "$TMP/lnf" && jar cf "$OUT/GreenMetal.jar" lnf)

# entry 4: a big file, to try Cancel
head -c "$((${BIGSIZE:-40} * 1024 * 1024))" /dev/zero > "$OUT/bigmaps.pk3"

cat > "$OUT/info/etmanager.txt" <<INFO
ET Manager 2.3.2

- new program jar (saved as ETManager.jar.new, installed by the updater)
- readme.txt
INFO
cat > "$OUT/info/extras.txt" <<INFO
Extra files 1.0

A zip saved as extras.zip.new; the updater extracts it into the program folder:
misc/extra1.txt and extra2.txt.
INFO
cat > "$OUT/info/greenmetal.txt" <<INFO
Green Metal look and feel 1.0

Saved in LnF/ and added to the look-and-feel list.
INFO
cat > "$OUT/info/bigmaps.txt" <<INFO
Big map pack 0.9

${BIGSIZE:-40} MB of zeros; big enough to press Cancel while it downloads.
INFO

cat > "$OUT/version.txt" <<VER
[global]
count=4
updated=$NOW
[1]
name=^1ET ^0Manager
version=2.3.2
state=stable
binDate=$NOW
info=info/etmanager.txt
files=ETManager.jar;readme.txt
restart=1
[2]
name=Extra files
version=1.0
state=beta
date=2007-05-01
info=info/extras.txt
files=extras.zip.new
restart=1
[3]
name=Green Metal look and feel
version=1.0
state=stable
binDate=$NOW
info=info/greenmetal.txt
files=GreenMetal.jar
restart=0
dir=LnF
lnfclass=lnf.GreenMetalLookAndFeel
[4]
name=Big map pack
version=0.9
state=alpha
binDate=1170000000000
info=info/bigmaps.txt
files=bigmaps.pk3
restart=0
VER
echo "update host folder ready: $OUT"
