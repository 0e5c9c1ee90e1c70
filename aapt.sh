# Run by app.xml in generate-sources: R.java for every R package the code imports, and the resource
# table Robolectric loads (android_resource_apk), from src/main/res plus each unpacked AAR's res/.
# android.support.v7.recyclerview is left out: its R.java is part of the sources.
set -e
A=support/target/aar
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
S=""
for d in $A/*/res; do S="$S -S $d"; done
P=org.belrito.android.common:org.belrito.sdk.core:org.belrito.common.ui:org.belrito.dialpad.view
P=$P:org.belrito.client.common:org.belrito.client.app:org.belrito.calls.ui:org.belrito.library.resources
P=$P:org.belrito.client.resources:com.google.android.gms
P=$P:android.support.v7.appcompat:android.support.design:android.support.compat:android.support.coreui:android.support.fragment
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $P \
  -J target/generated-sources/r -F target/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.smartucone.android\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/target/resources.ap_" > target/test-classes/com/android/tools/test_config.properties
