#!/usr/bin/env bash
# Makes sample data for the sign-service hub stand-in (stubs/hub), for trying and testing the
# client; none of it is real. Needs only openssl 3 and coreutils.
#   make-sample-data.sh HUB_DATA_DIR CARD_DIR [HUB_PORT]     (HUB_PORT defaults to 8080)
# HUB_DATA_DIR gets version.txt, RootCerts/test-root.crt and requests/<code>.json;
# CARD_DIR gets test-card.p12 (PIN 1234), a test signing card issued by that root.
set -euo pipefail

if [[ $# -lt 2 || $# -gt 3 ]]; then
    echo "usage: $0 HUB_DATA_DIR CARD_DIR [HUB_PORT]" >&2
    exit 2
fi
hub_dir=$1
card_dir=$2
port=${3:-8080}
pin=1234
export LC_ALL=C # byte-exact string lengths for the PDF offsets

tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
mkdir -p "$hub_dir/RootCerts" "$hub_dir/requests" "$card_dir"

# 1. Test root CA.
cat > "$tmp/root.ext" <<'EOF'
basicConstraints=critical,CA:true
keyUsage=critical,keyCertSign,cRLSign
subjectKeyIdentifier=hash
EOF
openssl genrsa -out "$tmp/root.key" 2048 2>/dev/null
openssl req -new -key "$tmp/root.key" -subj "/CN=SeltaRix Test Root" -out "$tmp/root.csr"
openssl x509 -req -in "$tmp/root.csr" -signkey "$tmp/root.key" -days 3650 -sha256 \
    -set_serial "0x$(openssl rand -hex 8)" -extfile "$tmp/root.ext" -out "$tmp/root.crt" 2>/dev/null
cp "$tmp/root.crt" "$hub_dir/RootCerts/test-root.crt"

# 2. Test card: a qualified-looking signing certificate issued by the root, in a PKCS#12 file.
cat > "$tmp/card.ext" <<'EOF'
basicConstraints=critical,CA:false
keyUsage=critical,digitalSignature,nonRepudiation
subjectKeyIdentifier=hash
authorityKeyIdentifier=keyid
1.3.6.1.5.5.7.1.3=DER:30:0a:30:08:06:06:04:00:8e:46:01:01
EOF
openssl genrsa -out "$tmp/card.key" 2048 2>/dev/null
openssl req -new -key "$tmp/card.key" -subj "/C=TR/serialNumber=12345678901/CN=Test Signer" -out "$tmp/card.csr"
openssl x509 -req -in "$tmp/card.csr" -CA "$tmp/root.crt" -CAkey "$tmp/root.key" -days 365 -sha256 \
    -set_serial "0x$(openssl rand -hex 8)" -extfile "$tmp/card.ext" -out "$tmp/card.crt" 2>/dev/null
openssl pkcs12 -export -inkey "$tmp/card.key" -in "$tmp/card.crt" -certpbe NONE \
    -passout "pass:$pin" -name "Test Card" -out "$card_dir/test-card.p12"

# 3. Root certificate version.
echo 2 > "$hub_dir/version.txt"

# 4. One sign request per sign type. A small valid one-page PDF first, its xref offsets counted.
pdf="%PDF-1.4"$'\n'
offsets=()
add_object() { offsets+=("${#pdf}"); pdf+="$1"$'\n'; }
content="BT /F1 18 Tf 72 760 Td (SeltaRix deneme belgesi) Tj ET"
add_object "1 0 obj"$'\n'"<< /Type /Catalog /Pages 2 0 R >>"$'\n'"endobj"
add_object "2 0 obj"$'\n'"<< /Type /Pages /Kids [3 0 R] /Count 1 >>"$'\n'"endobj"
add_object "3 0 obj"$'\n'"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>"$'\n'"endobj"
add_object "4 0 obj"$'\n'"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"$'\n'"endobj"
add_object "5 0 obj"$'\n'"<< /Length ${#content} >>"$'\n'"stream"$'\n'"$content"$'\n'"endstream"$'\n'"endobj"
xref=${#pdf}
pdf+="xref"$'\n'"0 $(( ${#offsets[@]} + 1 ))"$'\n'"0000000000 65535 f "$'\n'
for offset in "${offsets[@]}"; do pdf+=$(printf '%010d 00000 n ' "$offset")$'\n'; done
pdf+="trailer"$'\n'"<< /Size $(( ${#offsets[@]} + 1 )) /Root 1 0 R >>"$'\n'"startxref"$'\n'"$xref"$'\n'"%%EOF"$'\n'
printf '%s' "$pdf" > "$tmp/belge.pdf"

printf 'SeltaRix deneme belgesi.\nBu dosya test amaçlıdır.\n' > "$tmp/belge.txt"
printf '<?xml version="1.0" encoding="UTF-8"?>\n<belge><konu>Deneme</konu><icerik>SeltaRix test belgesi</icerik></belge>\n' > "$tmp/belge.xml"

timestamp="{\"url\":\"http://localhost:$port/timestamp\",\"userId\":1,\"password\":\"test\"}"
request() { # id code type requestType then either data TEXT or fileName NAME FILE
    local body="{\"id\":$1,\"digitKey\":\"$2\",\"type\":\"$3\",\"requestType\":\"$4\","
    if [[ $4 == Data ]]; then
        body+="\"data\":\"$5\","
    else
        body+="\"fileName\":\"$5\",\"fileBase64\":\"$(base64 -w0 "$6")\","
    fi
    printf '%s\n' "$body\"timeStamp\":$timestamp}" > "$hub_dir/requests/$2.json"
}
request 1 111111 Cades Data "Merhaba SeltaRix"
request 2 222222 Cades File belge.txt "$tmp/belge.txt"
request 3 333333 Xades Data "<belge><konu>Deneme</konu></belge>"
request 4 444444 Xades File belge.xml "$tmp/belge.xml"
request 5 555555 Pades File belge.pdf "$tmp/belge.pdf"

# 5. Report.
echo "Hub data in $hub_dir:"
echo "  version.txt (2), RootCerts/test-root.crt (CN=SeltaRix Test Root)"
echo "  requests: 111111 Cades Data, 222222 Cades File, 333333 Xades Data, 444444 Xades File, 555555 Pades File"
echo "  timestamp URL in the requests: http://localhost:$port/timestamp"
echo "Test card: $card_dir/test-card.p12 (CN=Test Signer), PIN: $pin"
