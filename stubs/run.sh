#!/bin/bash
# Starts the stand-ins (stubs/StubServer.java on 127.0.0.1:11434, the stand-in microphone and
# stubs/whisperx) and then AudioManager pointed at them.
# Usage: stubs/run.sh [speech.wav]   (the WAV the stand-in microphone plays; default: generated)
set -e
cd "$(dirname "$0")/.."
STUBS="$PWD/stubs"
PORT=11434
BASE="http://127.0.0.1:$PORT"

MIC_WAV="${1:-}"
mkdir -p target
if [ -z "$MIC_WAV" ]; then
    MIC_WAV="$PWD/target/stub-mic.wav"
    espeak-ng -s 150 -w "$MIC_WAV" "hello this is the live microphone speaking. the quick brown fox jumps over the lazy dog. thank you for listening to this test."
fi

java "$STUBS/StubServer.java" "$PORT" > target/stub-server.log 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
until grep -q "StubServer listening" target/stub-server.log 2>/dev/null; do sleep 0.5; done

mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
mkdir -p target/stub-mic
javac -d target/stub-mic $(find "$STUBS/mic/java" -name '*.java')
cp -r "$STUBS/mic/resources/." target/stub-mic/

CP="$(cat target/classpath.txt)"
FX=$(echo "$CP" | tr ':' '\n' | grep '/org/openjfx/' | paste -sd: -)
java --module-path "$FX" --add-modules javafx.controls \
    -cp "target/classes:target/stub-mic:$CP" \
    -Daudiomanager.whisperx="$STUBS/whisperx" \
    -Daudiomanager.update.url="$BASE/update/feed.json" \
    -Daudiomanager.license.url="$BASE/license" \
    -Daudiomanager.alignment.url="$BASE/alignment/model.pth" \
    -Daudiomanager.stub.mic="$MIC_WAV" \
    audiomanager.Studio
