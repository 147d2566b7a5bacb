#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AARs that the dependency plugin
# copied, puts their classes on the class paths, makes their res/ readable by Debian's aapt (v1),
# and links the app's and the libraries' resources into R.java and a resource apk for Robolectric.
# Env: TARGET (Maven's target folder), APP_PACKAGE.
set -euo pipefail
T=${TARGET:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

extract() { # archive dest [members...]
  local a=$1 d=$2; shift 2; mkdir -p "$d"
  if command -v unzip >/dev/null; then unzip -qo "$a" "$@" -d "$d" || [ $? = 11 ]
  else (cd "$d" && jar xf "$a" "$@"); fi
}

unpack() { # aar folder, class output
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); dir=$T/aar/$name
    [ "$dir/.done" -nt "$aar" ] && continue
    rm -rf "$dir"; mkdir -p "$dir" "$2"
    extract "$(realpath "$aar")" "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && extract "$(realpath "$jar")" "$2" -x 'META-INF/*'
    done
    fix_res "$dir"
    touch "$dir/.done"
  done
}

fix_res() { # aapt v1 reads no aapt2-era resources: rewrite them in place
  local res=$1/res
  [ -d "$res" ] || return 0
  find "$res" -maxdepth 1 -type d -regex '.*-v\(3[1-9]\|[4-9][0-9]\).*' -exec rm -rf {} +
  python3 - "$res" <<'PY'
import os, re, sys
res = sys.argv[1]
files = [os.path.join(d, f) for d, _, fs in os.walk(res) for f in fs if f.endswith('.xml')]
macros = {}
for f in files:
    for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()):
        macros[m.group(1)] = m.group(2).strip()
for f in files:
    s = open(f, encoding='utf-8').read()
    t = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', s)
    t = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], t)
    t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
    t = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', t)
    t = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', t)
    t = t.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    t = re.sub(r'<dimen name="([^"]+)">(-?[0-9.]+%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', t)
    if '/layout' in f:
        t = re.sub(r'"@id/', '"@+id/', t)
    if t != s:
        open(f, 'w', encoding='utf-8').write(t)
PY
}

unpack "$T/aars-main" "$T/classes"
unpack "$T/aars-test" "$T/test-classes"

# assets: the libraries' (each AAR's assets/), then the app's
rm -rf "$T/aapt"; mkdir -p "$T/aapt/gen" "$T/aapt/assets"
for a in "$T"/aars-main/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/aapt/assets/"
done
[ -d assets ] && cp -r assets/. "$T/aapt/assets/"

args=(-S res) pkgs=()
for a in "$T"/aars-main/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f | head -1)" ]; then
    args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M AndroidManifest.xml "${args[@]}" -A "$T/aapt/assets" \
  -I "$FRAMEWORK" -J "$T/aapt/gen" --custom-package "$APP_PACKAGE" --extra-packages "$extra" \
  -F "$T/aapt/app.ap_"
