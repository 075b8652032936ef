#!/usr/bin/env bash
# Stand-in for the signer's hardware token (a device, not rebuilt here): a SoftHSM2 token, from
# Debian's softhsm2, holding an RSA key pair and a self-signed certificate whose subject
# SERIALNUMBER is the ci. The program reaches it through SunPKCS11 as it reaches a real token.
#
# Usage: bash stubs/token-softhsm.sh FOLDER [CI] [PIN]    (defaults: 1234567, 123456)
# Prints the line for ~/.jacobitus.properties. Start the program with
# SOFTHSM2_CONF=FOLDER/softhsm2.conf so that the driver finds this token.
set -euo pipefail
dir=$(realpath -m "$1")
ci=${2:-1234567}
pin=${3:-123456}
rm -rf "$dir/tokens"
mkdir -p "$dir/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\n' "$dir" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF="$dir/softhsm2.conf"
lib=$(ls /usr/lib/softhsm/libsofthsm2.so /usr/lib/*/softhsm/libsofthsm2.so 2>/dev/null | head -n 1)
softhsm2-util --init-token --free --label jacobitus --pin "$pin" --so-pin "$pin" > /dev/null
printf 'name=SoftHSM\nlibrary=%s\n' "$lib" > "$dir/pkcs11.cfg"
keytool -genkeypair -keystore NONE -storetype PKCS11 -addprovider SunPKCS11 \
    -providerArg "$dir/pkcs11.cfg" -storepass "$pin" -alias firma -keyalg RSA -keysize 2048 \
    -validity 3650 -dname "CN=Firmante de prueba, SERIALNUMBER=$ci" > /dev/null
echo "libreriaToken=$lib"
