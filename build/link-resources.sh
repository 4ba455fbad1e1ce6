#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars, puts their classes into target/classes and
# links all resources with Debian's aapt into target/resources.ap_, which Robolectric reads.
# The checked-in R.java stays as it is (res/values/public.xml pins its ids); only the libraries'
# R classes are compiled.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/gen
mkdir -p $t/aar $t/gen $t/classes
res=()
pkgs=()
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'; fi
  if [ -d "$d/res" ]; then
    # What aapt1 can't read: <id name=...> and the API 31 attribute android:lStar.
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's|<attr name="android:lStar" */>|<attr name="android_lStar" format="float"/>|g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/gen -F $t/resources.ap_
rm $t/gen/com/quadenex/app/R.java
find $t/gen -name R.java -print0 | xargs -0 javac -nowarn -d $t/classes
