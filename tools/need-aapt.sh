#!/usr/bin/env bash
# Installs Debian's aapt and the API 29 framework resources when this machine lacks them (the build needs both).
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  apt-get install -y -qq aapt android-framework-res
fi
