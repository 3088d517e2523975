#!/bin/sh
# Makes what Maven can't: Capacitor from npm, the androidx AARs' classes and resources, and with
# Debian's aapt the R classes and the resource APK that Robolectric reads. Maven runs it first.
set -e
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
CAP=node_modules/@capacitor/android/capacitor/src/main
T=target/android
if [ ! -f $T/aar.done ]; then
  rm -rf $T && mkdir -p $T/aar target/classes
  for a in androidx.activity:activity:1.9.2 androidx.annotation:annotation-experimental:1.4.1 \
    androidx.appcompat:appcompat:1.7.0 androidx.appcompat:appcompat-resources:1.7.0 \
    androidx.arch.core:core-runtime:2.2.0 androidx.coordinatorlayout:coordinatorlayout:1.2.0 \
    androidx.core:core:1.15.0 androidx.cursoradapter:cursoradapter:1.0.0 androidx.customview:customview:1.0.0 \
    androidx.drawerlayout:drawerlayout:1.0.0 androidx.emoji2:emoji2:1.3.0 androidx.emoji2:emoji2-views-helper:1.3.0 \
    androidx.fragment:fragment:1.8.4 androidx.interpolator:interpolator:1.0.0 \
    androidx.lifecycle:lifecycle-livedata:2.6.2 androidx.lifecycle:lifecycle-livedata-core:2.6.2 \
    androidx.lifecycle:lifecycle-process:2.6.2 androidx.lifecycle:lifecycle-runtime:2.6.2 \
    androidx.lifecycle:lifecycle-viewmodel:2.6.2 androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.2 \
    androidx.loader:loader:1.0.0 androidx.profileinstaller:profileinstaller:1.3.1 androidx.savedstate:savedstate:1.2.1 \
    androidx.startup:startup-runtime:1.1.1 androidx.tracing:tracing:1.2.0 androidx.vectordrawable:vectordrawable:1.1.0 \
    androidx.vectordrawable:vectordrawable-animated:1.1.0 androidx.versionedparcelable:versionedparcelable:1.1.1 \
    androidx.viewpager:viewpager:1.0.0 androidx.webkit:webkit:1.12.1 org.apache.cordova:framework:10.1.1 \
    androidx.test:monitor:1.8.0; do
    mvn -B -q dependency:copy -Dartifact=$a:aar -DoutputDirectory=$T/aar
  done
  for f in $T/aar/*.aar; do
    unzip -qo $f -d ${f%.aar}
    for j in ${f%.aar}/classes.jar ${f%.aar}/libs/*.jar; do [ ! -f $j ] || unzip -qqo $j -x 'META-INF/*' -d target/classes; done
  done
  # Debian's aapt knows Android's attributes up to API 29, so android:lStar (API 31) is left out,
  # and it reads ids declared as <item type="id">, not aapt2's <id>.
  sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/' $T/aar/*/res/values/values.xml
  touch $T/aar.done
fi
mkdir -p $T/assets target/generated-sources/r target/test-classes/com/android/tools
cp -r $CAP/assets/. src/main/assets/. $T/assets
PACKAGES=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $CAP/AndroidManifest.xml $T/aar/*/AndroidManifest.xml | tr '\n' :)
aapt package -f -m --auto-add-overlay --extra-packages ${PACKAGES}com.getcapacitor.android -M src/main/AndroidManifest.xml \
  -S $CAP/res $(for r in $T/aar/*/res; do [ ! -d $r ] || echo -S $r; done) -A $T/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F $T/resources.apk
cat > target/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.dorvalia.nixaroq
END
