#!/bin/sh
# Makes a folder to try the program in, and starts the stand-ins it talks to (all on 127.0.0.1):
#   <dir>/ETManager.jar, runme.updater.bat   the program (build it first: mvn -B package)
#   <dir>/stats, <dir>/log                   where the quick-launch tracker writes its files
#   <dir>/ETManager.ini                      every host pointed at this machine
#   <dir>/game                               a game folder (stubs/gamefolder); etlaunchpath = game/et, a link to stubs/game/et
#   <dir>/maphost, <dir>/updatehost          HTTP folders on ports 8764 and 8765
#   game servers on UDP 27960 (rcon password "secret") and 27961, TeamSpeak query on TCP 51234
# Usage: sh stubs/try.sh <dir>      then: cd <dir> && java -jar ETManager.jar
# The stand-ins' process ids are written to <dir>/stubs.pid (stop them: kill $(cat <dir>/stubs.pid)).
set -e
[ -n "$1" ] || { echo "usage: $0 <dir>" >&2; exit 1; }
ROOT=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$1/stats" "$1/log"
DIR=$(cd "$1" && pwd)
cp "$ROOT/target/ETManager.jar" "$ROOT/runme.updater.bat" "$DIR/"
java "$ROOT/stubs/gamefolder/MakeGameFolder.java" "$DIR/game"
ln -sf "$ROOT/stubs/game/et" "$DIR/game/et"
java "$ROOT/stubs/maphost/MakeMapHost.java" "$DIR/maphost"
sh "$ROOT/stubs/updatehost/make.sh" "$DIR/updatehost"

cat > "$DIR/ETManager.ini" <<INI
[global]
etpath=$DIR/game
etlaunchpath=$DIR/game/et
lang=english
[backup]
bckfolder=$DIR/game/backup
[rotation]
url1=http://127.0.0.1:8764/maps.txt
[quicklaunch]
dlgHost=127.0.0.1
dlgPort=27960
[server]
count=3
server1=127.0.0.1:27960
server2=127.0.0.1:27961
server3=127.0.0.1:27962
tsCount=1
tsServer1=127.0.0.1:8767
[rcon]
con_host=127.0.0.1
con_port=27960
[update]
host=http://127.0.0.1:8765/
INI

cd "$ROOT"
: > "$DIR/stubs.pid"
java stubs/gameserver/GameServer.java 27960 secret > "$DIR/gameserver1.log" 2>&1 & echo $! >> "$DIR/stubs.pid"
java stubs/gameserver/GameServer.java 27961 secret sv_hostname=Second mapname=radar > "$DIR/gameserver2.log" 2>&1 & echo $! >> "$DIR/stubs.pid"
java stubs/teamspeak/TeamSpeakServer.java 8767 > "$DIR/teamspeak.log" 2>&1 & echo $! >> "$DIR/stubs.pid"
python3 -m http.server --bind 127.0.0.1 8764 --directory "$DIR/maphost" > "$DIR/maphost.log" 2>&1 & echo $! >> "$DIR/stubs.pid"
python3 -m http.server --bind 127.0.0.1 8765 --directory "$DIR/updatehost" > "$DIR/updatehost.log" 2>&1 & echo $! >> "$DIR/stubs.pid"
echo "ready: cd $DIR && java -jar ETManager.jar"
