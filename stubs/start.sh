#!/bin/bash
# Starts the backend stand-in (stubs/backend.py: stands in for the app's HTTPS backend, SMS gateway
# and time server) on 127.0.0.1 ports 10000 and 443 (HTTPS) and 37 (time). Makes, if missing, the
# self-signed certificate for the app's host names and the trust store run/truststore.p12
# (password changeit) for the JVM. Log in run/backend.log, pid in run/backend.pid.
cd "$(dirname "$0")" || exit 1
mkdir -p run
if [ -f run/backend.pid ]; then
    pid=$(cat run/backend.pid)
    if grep -q backend.py "/proc/$pid/cmdline" 2>/dev/null; then
        kill "$pid"
        while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done
    fi
    rm -f run/backend.pid
fi
if [ ! -f run/cert.pem ] || [ ! -f run/key.pem ] || [ ! -f run/truststore.p12 ]; then
    rm -f run/cert.pem run/key.pem run/truststore.p12
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -keyout run/key.pem -out run/cert.pem \
        -subj "/CN=store.example" \
        -addext "subjectAltName=DNS:store.example,DNS:topup.example,DNS:store.topup.example,DNS:store.shop.example,DNS:store.raldario.dz,DNS:time.nist.gov,DNS:localhost" \
        2>/dev/null || { echo "openssl failed" >&2; exit 1; }
    keytool -importcert -noprompt -alias backend-stand-in -file run/cert.pem \
        -keystore run/truststore.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1 \
        || { echo "keytool failed" >&2; exit 1; }
fi
nohup python3 -u backend.py > run/backend.log 2>&1 &
echo $! > run/backend.pid
for i in $(seq 1 100); do
    if (exec 3<>/dev/tcp/127.0.0.1/10000 && exec 4<>/dev/tcp/127.0.0.1/443 && exec 5<>/dev/tcp/127.0.0.1/37) 2>/dev/null; then
        echo "backend stand-in running (pid $(cat run/backend.pid)), log: $(pwd)/run/backend.log"
        exit 0
    fi
    kill -0 "$(cat run/backend.pid)" 2>/dev/null || break
    sleep 0.1
done
echo "backend stand-in did not start, see $(pwd)/run/backend.log:" >&2
tail -n 20 run/backend.log >&2
exit 1
