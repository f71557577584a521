#!/usr/bin/env bash
# The Android part of the build that Maven can't do (run by maven-antrun in generate-sources):
# unpacks the library AARs (their classes into target/classes, their resources beside), compiles
# all resources with Debian's aapt into the app's R, one R per library package and the resource
# APK, and tells Robolectric where those are (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
T=target
APP=com.normerex.tacticalnavigation
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/r
mkdir -p $T/aar $T/classes $GEN $T/aapt $T/test-classes/com/android/tools

for aar in $T/aars/*.aar; do
  [ -e "$aar" ] || continue
  d=$T/aar/$(basename "$aar" .aar)
  [ -f "$d/.done" ] && continue
  rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d $T/classes; fi
  done
  if [ -d "$d/res" ]; then
    # aapt 1 knows none of aapt2's newer forms: drop the v30+ folders, rewrite the rest
    find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
    find "$d/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e '
      s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
      s{<id name="([^"]+)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
      s{(<attr name="android:[^"]+")\s+format="[^"]*"}{$1}g;
      s{<attr format="[^"]*"\s+(name="android:[^"]+")}{<attr $1}g;
      s{<dimen name="([^"]+)">([0-9.]+)%</dimen>}{"<item name=\"$1\" type=\"dimen\" format=\"float\">".($2/100)."</item>"}ge;
    ' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
  fi
  touch "$d/.done"
done

resdirs=(-S src/main/res)
for r in $T/aar/*/res; do
  if [ -n "$(ls -A "$r" 2>/dev/null)" ]; then resdirs+=(-S "$r"); fi
done
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
rm -rf $GEN; mkdir -p $GEN
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${resdirs[@]}" "${assets[@]}" -I $FRAMEWORK \
  -J $GEN --output-text-symbols $T/aapt -F $T/resources.ap_

# one small R a library package, its symbols with the app's values (non-final, like a library's R)
python3 - "$T" "$GEN" "$APP" <<'PY'
import os, re, sys, glob
T, GEN, APP = sys.argv[1:]
values = {}
for line in open(os.path.join(T, 'aapt', 'R.txt')):
    kind, typ, name, val = line.rstrip('\n').split(' ', 3)
    values[(typ, name)] = (kind, val)
packages = {}
for d in sorted(glob.glob(os.path.join(T, 'aar', '*'))):
    rtxt, man = os.path.join(d, 'R.txt'), os.path.join(d, 'AndroidManifest.xml')
    if not (os.path.isfile(rtxt) and os.path.isfile(man)):
        continue
    m = re.search(r'package="([^"]+)"', open(man, encoding='utf-8').read())
    if not m or m.group(1) == APP:
        continue
    syms = packages.setdefault(m.group(1), {})
    for line in open(rtxt):
        parts = line.split(' ', 3)
        if len(parts) == 4 and (parts[1], parts[2]) in values:
            syms.setdefault(parts[1], set()).add(parts[2])
for pkg, syms in packages.items():
    out = ['package %s;' % pkg, '', 'public final class R {']
    for typ in sorted(syms):
        out.append('  public static final class %s {' % typ)
        for name in sorted(syms[typ]):
            kind, val = values[(typ, name)]
            out.append('    public static %s %s = %s;' % (kind, name, val))
        out.append('  }')
    out.append('}')
    path = os.path.join(GEN, *pkg.split('.'))
    os.makedirs(path, exist_ok=True)
    open(os.path.join(path, 'R.java'), 'w').write('\n'.join(out) + '\n')
PY

{
  echo "android_resource_apk=$base/$T/resources.ap_"
  echo "android_merged_manifest=$base/src/main/AndroidManifest.xml"
  echo "android_custom_package=$APP"
  if [ -d src/main/assets ]; then echo "android_merged_assets=$base/src/main/assets"; fi
} > $T/test-classes/com/android/tools/test_config.properties
