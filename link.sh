#!/bin/sh
# Installs Capacitor from npm, unpacks the AARs that Maven copied to target/aar (their classes go to
# target/classes, where javac and surefire see them) and links all resources with Debian's aapt.
set -e
cd "$(dirname "$0")"
npm ci --no-audit --no-fund
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar-x target/gen target/assets
mkdir -p target/classes target/gen target/assets target/aar-x
RES="-S src/main/res -S $CAP/res"
PKGS=com.getcapacitor.android
for aar in target/aar/*.aar; do
  dir=target/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d target/classes
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
  if [ -d "$dir/res" ]; then
    # Debian's aapt reads no <id name="..."/>; it takes the older <item type="id" .../> form.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    RES="$RES -S $dir/res"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $RES -J target/gen \
  --extra-packages "$PKGS" -F target/resources.ap_
# The app's own R is src/main/java/ru/evretec/helper/R.java; public.xml keeps its ids.
rm target/gen/ru/evretec/helper/R.java
cp -r $CAP/assets/. src/main/assets/. target/assets/
