# Puts the AARs that Maven copied to target/aar on the classpath and makes R and resources.ap_ with aapt.
set -e
cd target
rm -rf aar-x r
mkdir -p classes r aar-x
res=() pkgs=()
for aar in aar/*.aar; do
  d=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$jar" ] || unzip -qo "$jar" -d classes; done
  if [ -n "$(ls "$d"/res 2>/dev/null)" ]; then
    res+=(-S "$d"/res)
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml))
  fi
done
grep -rl '<id name=' aar-x | xargs -r sed -i 's|<id name=|<item type="id" name=|'
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J r -F resources.ap_
javac -nowarn -d classes $(find r -name R.java)
