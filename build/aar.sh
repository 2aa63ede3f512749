#!/usr/bin/env bash
# Desempaqueta los AAR que copió Maven (DIR/aar-files), junta sus clases en DIR/aar-classes
# y compila con el aapt de Debian los recursos de la app y de cada librería: escribe DIR/gen
# (R.java de la app y de cada paquete de librería) y DIR/resources.apk, que lee Robolectric.
# Uso: build/aar.sh [DIR]   (DIR: el directorio de compilación, target por defecto)
set -euo pipefail
cd "$(dirname "$0")/.."
t=$(realpath -m "${1:-target}")
hecho="$t/aar-classes/.hecho"
if [ ! -f "$hecho" ] || [ -n "$(find "$t/aar-files" -newer "$hecho" -name '*.aar')" ]; then
  rm -rf "$t/aar" "$t/aar-classes"
  mkdir -p "$t/aar" "$t/aar-classes"
  for f in "$t"/aar-files/*.aar; do
    d="$t/aar/$(basename "$f" .aar)"
    mkdir -p "$d" && (cd "$d" && jar xf "$f")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$t/aar-classes" && jar xf "$j")
    done
  done
  rm -rf "$t/aar-classes/META-INF"
  # framework-res de Debian es API 29: no conoce android:lStar; y el aapt 10 escribe los ids
  # como <item type="id">
  find "$t/aar" -path '*/res/values*/*.xml' -exec sed -i -e '/<attr name="android:lStar"\/>/d' \
    -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
  touch "$hecho"
fi
res=(); paquetes=()
for d in "$t"/aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then
    paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$t/gen" && mkdir -p "$t/gen"
extra=$(IFS=:; echo "${paquetes[*]}")
aapt package -f -m -J "$t/gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --auto-add-overlay --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.apk"
