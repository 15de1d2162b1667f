# Stands in for Aurora's Windows update feed: https://desktop-updates.example/aurora/windows/ (base
# edition) and https://servico.desktop-updates.example/aurora/windows/ (service edition). Each serves
# latest.json = {payload: b64, signature: b64}, an Ed25519 signature over the payload bytes made with
# update-signing-key.txt (whose public half is src/main/resources/windows-update-key.txt), for one
# patch version above edition.properties' version, and the installer it names: 1.5 MB of
# deterministic bytes written at start. Signs with the `cryptography` module when present, else
# with `openssl pkeyutl -sign -rawin`. Loaded by stubs/serve.py; Python 3 standard library only.
import base64
import hashlib
import json
import os
import subprocess
import tempfile

INSTALLER_BYTES = 1_500_000


def sign(der, payload):
    try:
        from cryptography.hazmat.primitives.serialization import load_der_private_key
        return load_der_private_key(der, None).sign(payload)
    except ImportError:
        pass
    with tempfile.TemporaryDirectory() as folder:
        key, data, out = (os.path.join(folder, n) for n in ("key.pem", "payload", "signature"))
        with open(key, "w") as f:
            f.write("-----BEGIN PRIVATE KEY-----\n%s\n-----END PRIVATE KEY-----\n" % base64.b64encode(der).decode())
        with open(data, "wb") as f:
            f.write(payload)
        subprocess.run(["openssl", "pkeyutl", "-sign", "-rawin", "-inkey", key, "-in", data, "-out", out], check=True)
        with open(out, "rb") as f:
            return f.read()


def installer(name):
    """Deterministic bytes: a SHA-256 chain seeded with the installer's name."""
    out, block = bytearray(), name.encode()
    while len(out) < INSTALLER_BYTES:
        block = hashlib.sha256(block).digest()
        out += block
    return bytes(out[:INSTALLER_BYTES])


class UpdateFeed:
    def __init__(self, key_file, resources, work):
        with open(key_file) as f:
            der = base64.b64decode([line for line in f.read().splitlines() if line and not line.startswith("#")][0])
        with open(os.path.join(resources, "edition.properties")) as f:
            current = dict(line.strip().split("=", 1) for line in f if "=" in line)["version"]
        major, minor, patch = (int(p) for p in current.split("-")[0].split("."))
        self.version = "%d.%d.%d" % (major, minor, patch + 1)
        os.makedirs(work, exist_ok=True)
        self.editions = {}
        for edition in ("base", "service"):
            name = "aurora-%s-%s.exe" % (edition, self.version)
            data = installer(name)
            with open(os.path.join(work, name), "wb") as f:
                f.write(data)
            payload = json.dumps({"schema": 1, edition: {
                "version": self.version, "installer": name, "bytes": len(data),
                "sha256": hashlib.sha256(data).hexdigest(),
            }}).encode()
            latest = {"payload": base64.b64encode(payload).decode(), "signature": base64.b64encode(sign(der, payload)).decode()}
            self.editions[edition] = {"latest.json": (json.dumps(latest).encode(), "application/json"),
                                      name: (data, "application/octet-stream")}

    def serve(self, edition, method, rest):
        if method not in ("GET", "HEAD"):
            return 405, {"error": "Só GET."}
        found = self.editions[edition].get(rest)
        return (200, found[0], found[1]) if found else (404, {"error": "Não encontrado."})

    def base(self, method, rest, query, headers, body, host):
        return self.serve("base", method, rest)

    def service(self, method, rest, query, headers, body, host):
        return self.serve("service", method, rest)
