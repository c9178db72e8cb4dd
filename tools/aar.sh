#!/bin/sh
# usage (from the project dir): tools/aar.sh LOCAL_REPO "MAIN_LIBS" "TEST_LIBS"   (lists as in pom.xml)
# Fetches exactly the listed libraries through a throwaway POM, unpacks their classes into target/classes
# or target/test-classes, and runs aapt over app + AAR resources: target/resources.ap_ (what Robolectric
# loads) and the libraries' R classes. The app's R is the committed src/main/java/ru/solviro/android/R.java.
set -eu
dep() {  # $1 list, $2 scope -> one <dependency> per entry, without its transitives
  printf '%s\n' $1 | while IFS=: read -r g a v t; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-aar}</type><scope>$2</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done
}
mkdir -p target/aar target/r
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>0</version><dependencies>'
  dep "$2" compile; dep "$3" test; echo '</dependencies></project>'; } > target/aar/pom.xml
# -> target/aar/compile/* and target/aar/test/*
mvn -q -f target/aar/pom.xml -Dmaven.repo.local="$1" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
  -Dmdep.useSubDirectoryPerScope -DoutputDirectory=.
res= pkgs=
for f in target/aar/*/*.?ar; do
  d=${f%.?ar} o=target/classes
  case $f in */test/*) o=target/test-classes; esac
  case $f in *.jar) unzip -qo "$f" -d $o; continue; esac
  unzip -qo "$f" -d "$d"; unzip -qo "$d/classes.jar" -d $o
  if [ -d "$d/res" ]; then
    # aapt (v1) rejects aapt2's <id name="x"/>; Debian's framework-res (API 29) lacks android:lStar (API 31):
    # a private attr keeps the R.styleable.ColorStateListItem_android_lStar field that androidx.core reads.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' {} +
    res="$res -S $d/res"
  fi
  if [ -s "$d/R.txt" ]; then pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"; fi
done
# Debian's aapt links against framework-res of API 29: attributes of later APIs are left out of its copy of the
# manifest (Robolectric reads src/main/AndroidManifest.xml itself).
mkdir -p target/manifest
sed 's/ android:\(dataExtractionRules\|foregroundServiceType\)="[^"]*"//' src/main/AndroidManifest.xml > target/manifest/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M target/manifest/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" -J target/r -F target/resources.ap_
rm target/r/ru/solviro/android/R.java
javac -nowarn -d target/classes $(find target/r -name R.java)
