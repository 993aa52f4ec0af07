# Run by exec-maven-plugin in generate-sources (from the project root): unpacks each AndroidX/material .aar, puts its
# classes.jar into target/classes, and builds R and target/resources.apk from the app's and every library's resources.
set -e
T=target; mkdir -p $T/generated-sources/r $T/classes
S=""; P=""
for f in $T/aar/*.aar; do d=${f%.aar}; rm -rf $d; mkdir -p $d; unzip -q -o $f -d $d; unzip -q -o $d/classes.jar -d $T/classes -x 'META-INF/*'
  if [ -d $d/res ]; then S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"; fi; done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $S \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${P#:} -F $T/resources.apk
