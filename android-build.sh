#!/bin/bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aars onto the class
# path, makes R and the resources apk with aapt, and tells Robolectric where they are.
set -e
cd target
res=() packages=()
for aar in aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    case $aar in aars/androidx.test.*) classes=test-classes ;; *) classes=classes ;; esac
    unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F resources.apk
cat > test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$(realpath ../src/main/AndroidManifest.xml)
android_resource_apk=$(realpath resources.apk)
android_custom_package=com.zalritor.translationkeyboard
EOF
