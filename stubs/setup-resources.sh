#!/usr/bin/env bash
# Stands in for the Windows app's resources folder (compose.application.resources.dir) on Debian:
#   vlc/libvlc.dll, vlc/libvlccore.dll -> Debian's libVLC 3 (libvlc.so.5, libvlccore.so.9)
#   torrent-runtime/node.exe           -> this machine's node
#   torrent-runtime/{backend.cjs,server.js,engine-loader.cjs,node_modules} -> stubs/torrent-runtime
#   reference-player/player.cjs        -> stubs/reference-player (the local reference test's player)
# Usage: stubs/setup-resources.sh [target dir, default ./build/resources]. Idempotent: installs
# missing Debian packages (root or sudo) and runs `npm ci` only when node_modules is absent.
# libVLC finds its plugins from libvlccore's real path (/usr/lib/<arch>/vlc/plugins); should a
# build not, export the VLC_PLUGIN_PATH this script prints.
set -euo pipefail
stubs="$(cd "$(dirname "$0")" && pwd)"
target="$(mkdir -p "${1:-./build/resources}" && cd "${1:-./build/resources}" && pwd)"
packages=(libvlc5 libvlccore9 libvlc-bin vlc-plugin-base vlc-plugin-video-output)

missing=()
for package in "${packages[@]}"; do
  dpkg-query -W -f='${Status}' "$package" 2>/dev/null | grep -q 'install ok installed' || missing+=("$package")
done
if [ ${#missing[@]} -gt 0 ]; then
  as_root=(); [ "$(id -u)" -eq 0 ] || as_root=(sudo)
  echo "installing ${missing[*]}"
  "${as_root[@]}" apt-get update -qq
  DEBIAN_FRONTEND=noninteractive "${as_root[@]}" apt-get install -y -qq --no-install-recommends "${missing[@]}" > /dev/null
fi
libvlc="$(dpkg -L libvlc5 | grep '/libvlc\.so\.5$' | head -1)"
libvlccore="$(dpkg -L libvlccore9 | grep '/libvlccore\.so\.9$' | head -1)"
plugins="$(dirname "$libvlccore")/vlc/plugins"
mkdir -p "$target/vlc"
# libvlc.dll is Debian's libVLC behind stubs/vlc-hwnd.c, which draws into the window it is handed.
rm -f "$target/vlc/libvlc.dll"
gcc -shared -fPIC -o "$target/vlc/libvlc.dll" "$stubs/vlc-hwnd.c" "$libvlc" -Wl,-rpath,"$(dirname "$libvlc")"
ln -sfn "$libvlccore" "$target/vlc/libvlccore.dll"

runtime="$stubs/torrent-runtime"
if [ ! -d "$runtime/node_modules" ]; then
  # Scripts stay off: the one native download in the tree (node-datachannel, WebRTC) is never loaded.
  (cd "$runtime" && npm ci --ignore-scripts --omit=optional --no-audit --no-fund)
fi
mkdir -p "$target/torrent-runtime"
ln -sfn "$(readlink -f "$(command -v node)")" "$target/torrent-runtime/node.exe"
for name in backend.cjs server.js engine-loader.cjs node_modules; do
  ln -sfn "$runtime/$name" "$target/torrent-runtime/$name"
done
mkdir -p "$target/reference-player"
ln -sfn "$stubs/reference-player/player.cjs" "$target/reference-player/player.cjs"

echo "resources: $target"
echo "VLC_PLUGIN_PATH=$plugins"
