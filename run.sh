#!/usr/bin/env bash
# Starts MPOB as a user runs it: the headset stand-in (stubs/) on BlueCove's
# emulated Bluetooth radio, then MicroEmulator with the MIDlet in a window.
# MP3 files go in card/ (the phone's memory card). The stand-in writes what
# it receives to received.mp3.
set -e
cd "$(dirname "$0")"
mvn -q -ntp -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:target/test-classes:$(cat target/classpath.txt)"
port=$(sed -n 's/^headset.port=//p' stubs/headset.properties)
mkdir -p card phone/.microemulator/filesystem
ln -sfn "$PWD/card" phone/.microemulator/filesystem/card

java -cp "$cp" headset.Headset &
trap 'kill $!' EXIT
sleep 3
java -Duser.home="$PWD/phone" -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost \
	-Dbluecove.emu.rmiRegistryPort="$port" -Dbluecove.jsr82.psm_minimum_off=true -cp "$cp" \
	org.microemu.app.Main --logCallLocation false --appclassloader system --rms file \
	--impl org.microemu.cldc.file.FileSystem mpob.MpobJavaMIDlet
