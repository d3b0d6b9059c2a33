#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the unpacked AARs' classes on the class path
# (target/classes) and makes R and the resource apk (target/app.apk) with Debian's aapt.
set -e
cd "$(dirname "$0")"
t=target
# Nothing to do when the apk is newer than the app's resources and the pom.
[ -f $t/app.apk ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml pom.xml -newer $t/app.apk)" ] && exit 0
rm -rf $t/res; mkdir -p $t/res $t/classes $t/generated-sources/r
res=(-S src/main/res); pk=()
for f in $t/aar/*.aar; do
  n=$(basename "$f" .aar); a=$t/aar/$n/
  [ -d "$a" ] || unzip -qo "$f" -x 'jni/*' -d "$a"
  for j in "$a"classes.jar "$a"libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
  [ -d "$a"res ] || continue
  cp -r "$a"res $t/res/$n; res+=(-S $t/res/$n)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a"AndroidManifest.xml)
  [ "$p" != androidx.recyclerview ] && pk+=("$p")
done
# aapt 1 does not know some forms that newer AARs use: rewrite the copies.
find $t/res -name '*.xml' -path '*/values*' -exec sed -i -E 's|<id name="([^"]*)"/>|<item type="id" name="\1"/>|g;
  s|<dimen name="([^"]*)">([0-9.]+%)</dimen>|<item type="dimen" name="\1">\2</item>|g;
  s|(<attr name="android:[^"]*") format="[^"]*"|\1|g; s|<attr format="[^"]*" (name="android:)|<attr \1|g' {} +
macros=$(grep -rhoE '<macro name="[^"]*">[^<]*</macro>' $t/res | sed -E 's|<macro name="([^"]*)">([^<]*)</macro>|s#@macro/\1([^a-z0-9_])#\2\\1#g;|' | tr -d '\n')
find $t/res -name '*.xml' -exec sed -i -E "/<macro /d;${macros}" {} +
find $t/res -name '*.xml' ! -path '*/values*' -exec sed -i 's|"@id/|"@+id/|g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pk[*]}")" -I "${FRAMEWORK:-$t/android-all-14.jar}" \
  -J $t/generated-sources/r -F $t/app.apk
