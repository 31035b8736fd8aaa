# Puts the AARs' classes on the class path, and has aapt2 make R and the resource APK
# (target/app.apk) from the AARs' resources and the app's.
set -e
cd target
mkdir -p x flat classes r
for a in aar/*.aar; do
  n=$(basename "$a" .aar)
  unzip -qo "$a" -d "x/$n"
  [ ! -f "x/$n/classes.jar" ] || unzip -qo "x/$n/classes.jar" -d classes
  if [ -d "x/$n/res" ]; then
    aapt2 compile --dir "x/$n/res" -o "flat/$n.zip"
    libs="$libs -R flat/$n.zip"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "x/$n/AndroidManifest.xml" | head -1)"
  fi
done
aapt2 compile --dir ../src/main/res -o flat/app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest ../src/main/AndroidManifest.xml \
  $libs -R flat/app.zip --auto-add-overlay -A ../src/main/assets --extra-packages "${packages#:}" --java r -o app.apk
javac -nowarn -d classes $(find r -name '*.java')
