#!/usr/bin/env bash
# The EPUB reader page's libraries: installs epub.js and JSZip from the npm registry and copies the
# files that src/main/assets/epubreader/index.html loads into <work folder>/assets/epubreader,
# which build/android.sh hands to aapt as a second assets folder.
# Usage: epubjs.sh <work folder>
set -euo pipefail
out=$1
npm install --no-save --no-package-lock --ignore-scripts --prefer-offline --no-audit --no-fund \
  --prefix "$out/npm" epubjs@0.3.93 jszip@3.10.1
mkdir -p "$out/assets/epubreader"
cp "$out/npm/node_modules/jszip/dist/jszip.min.js" "$out/npm/node_modules/epubjs/dist/epub.min.js" "$out/assets/epubreader/"
