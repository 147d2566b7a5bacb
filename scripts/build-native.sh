#!/bin/sh
# Builds the stand-in native library libAudioDecoder.so (stubs/jni/AudioDecoder.c) into $1.
# usage: scripts/build-native.sh OUTDIR   (needs gcc and a JDK: JAVA_HOME or the javac on PATH)
set -e
out=$1
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$out/libAudioDecoder.so" "$(dirname "$0")/../stubs/jni/AudioDecoder.c"
