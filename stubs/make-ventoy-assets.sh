#!/usr/bin/env bash
# STAND-IN: writes stand-ins for Ventoy's binary files into the app's assets folder ($1).
# Ventoy's real boot code can't be had here; these files only have the sizes and the layout that
# VirtualDisk and VentoyDetector expect, and hold no boot code at all:
#   boot.img         512 bytes: a marker text and the 0x55AA signature.
#   core.img         1,048,064 bytes: a marker text, then zeros.
#   ventoy.disk.img  32 MiB FAT16 "VTOYEFI" with /grub/grub.cfg naming the version in ventoy.version.
#   ventoy.version   copied from stubs/ventoy.version: the stand-in's own version line.
set -euo pipefail
out=$1
mkdir -p "$out"
cp "$(dirname "$0")/ventoy.version" "$out/ventoy.version"
marker='MultiBooter stand-in, not Ventoy: no boot code.'
{ printf '%s' "$marker"; head -c $((510 - ${#marker})) /dev/zero; printf '\x55\xaa'; } > "$out/boot.img"
{ printf '%s' "$marker"; head -c $((1048064 - ${#marker})) /dev/zero; } > "$out/core.img"
version=$(head -n 1 "$out/ventoy.version")
img="$out/ventoy.disk.img"
rm -f "$img"
mkfs.fat -C -F 16 -n VTOYEFI "$img" 32768 > /dev/null
printf 'set VENTOY_VERSION="%s"\n# %s\n' "$version" "$marker" > "$out/grub.cfg.tmp"
MTOOLS_SKIP_CHECK=1 mmd -i "$img" ::/grub
MTOOLS_SKIP_CHECK=1 mcopy -i "$img" "$out/grub.cfg.tmp" ::/grub/grub.cfg
rm -f "$out/grub.cfg.tmp"
