#!/bin/sh
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to target/aars,
# puts their classes on the class path (target/classes) and compiles src/main/res with the AARs' res
# into R (hk.schoolink.skhycmcj.R and one R per library package) and target/resources.ap_, which
# Robolectric loads. Also writes BuildConfig, as the Android build would.
set -e
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/r
mkdir -p $T/aar $T/classes $GEN
RES=""
PKGS="com.quemb.qmbform"
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
    # Debian's aapt reads neither the short <id name=".."/> tag nor android:lStar (API 31).
    find "$d" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
      -e 's|<id name="([^"]*)"[[:space:]]*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
  fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res $RES --extra-packages "$PKGS" -I $FW -A src/main/assets -J $GEN -F $T/resources.ap_
# androidx.core reads the android:lStar item of ColorStateListItem: point it at the app's lStar.
find $GEN -name R.java -exec sed -i -E \
  's/^( *)(public static final int ColorStateListItem_)lStar=([0-9]+);/&\n\1\2android_lStar=\3;/' {} +
V=$(sed -n 's/.*android:versionName="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n 1)
C=$(sed -n 's/.*android:versionCode="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n 1)
mkdir -p $GEN/hk/schoolink/skhycmcj
cat > $GEN/hk/schoolink/skhycmcj/BuildConfig.java <<JAVA
package hk.schoolink.skhycmcj;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "hk.schoolink.skhycmcj";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = $C;
    public static final String VERSION_NAME = "$V";
}
JAVA
