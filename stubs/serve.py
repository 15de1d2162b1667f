#!/usr/bin/env python3
# Stands in for the fixed https hosts Aurora talks to (members.example, addons.example, hub.example,
# secure.hub.example, vendor.example, servico.vendor.example, desktop-updates.example,
# servico.desktop-updates.example, pack-host.example): one TLS server on 127.0.0.1 that picks the
# stand-in by the Host header. The JVM reaches it through -Djdk.net.hosts.file and trusts its
# certificate through -Djavax.net.ssl.trustStore (both made by stubs/tls.sh).
#   python3 stubs/serve.py --cert build/tls/leaf.pem --key build/tls/leaf.key \
#       --members build/member-state.json --seed build/seed/seed.json [--port 443] [--work build/stand-ins]
# --seed names a file holding stubs/seed.cjs's JSON line ({magnet, infoHash, tracker, file}).
# Python 3 standard library only.
import argparse
import json
import os
import ssl
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qsl

STUBS = os.path.dirname(os.path.abspath(__file__))
sys.dont_write_bytecode = True  # no __pycache__ in the source tree
for folder in ("member-service", "addon-server", "updates"):
    sys.path.insert(0, os.path.join(STUBS, folder))
import member_service  # noqa: E402
import addon_server  # noqa: E402
import update_feed  # noqa: E402


def routes(options):
    """Host -> list of (path prefix, handler). A handler takes (method, path after the prefix, query
    dict, headers, body bytes, host) and returns (status, JSON value or bytes[, content type])."""
    resources = options.resources
    seed = json.load(open(options.seed)) if options.seed else None
    addons = addon_server.AddonServer(os.path.join(STUBS, "addon-server", "data"), resources, seed)
    members = member_service.MemberService(options.members, addons)
    feed = update_feed.UpdateFeed(os.path.join(STUBS, "updates", "update-signing-key.txt"), resources,
                                  os.path.join(options.work, "updates"))
    atlas = ("/aurora/atlas/", addons.atlas)
    service = ("/aurora/service/", members.handle)
    return {
        "members.example": [service],
        "secure.hub.example": [service, atlas],
        "hub.example": [atlas],
        "addons.example": [atlas, ("/opensubtitles/", addons.subtitles_addon)],
        "pack-host.example": [("/aurora/streams/", addons.pack)],
        "vendor.example": [atlas],
        "servico.vendor.example": [service],
        "desktop-updates.example": [("/aurora/windows/", feed.base)],
        "servico.desktop-updates.example": [("/aurora/windows/", feed.service)],
    }


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "aurora-stand-in"
    table = {}

    def log_message(self, format, *args):
        sys.stderr.write("%s %s\n" % (self.headers.get("Host", "-") if hasattr(self, "headers") else "-", format % args))

    def answer(self, method):
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length > 0 else b""
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        parts = urlsplit(self.path)
        query = dict(parse_qsl(parts.query, keep_blank_values=True))
        reply = (404, {"error": "Não encontrado."})
        for prefix, handler in self.table.get(host, []):
            if parts.path.startswith(prefix):
                try:
                    reply = handler(method, parts.path[len(prefix):], query, self.headers, body, host)
                except Exception as error:  # a stand-in bug shows as a 500, never as a dropped connection
                    sys.stderr.write("error %s %s: %r\n" % (host, self.path, error))
                    reply = (500, {"error": "Erro interno do stand-in."})
                break
        status, payload = reply[0], reply[1]
        kind = reply[2] if len(reply) > 2 else "application/json; charset=utf-8"
        data = payload if isinstance(payload, bytes) else json.dumps(payload, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Cache-Control", "no-store")
        self.end_headers()
        if method != "HEAD":
            self.wfile.write(data)

    def do_GET(self):
        self.answer("GET")

    def do_HEAD(self):
        self.answer("HEAD")

    def do_POST(self):
        self.answer("POST")


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def get_request(self):
        # The TLS handshake runs in the connection's own thread (on its first read), so one slow
        # client never holds up accept().
        sock, address = super().get_request()
        return self.context.wrap_socket(sock, server_side=True, do_handshake_on_connect=False), address

    def handle_error(self, request, client_address):
        sys.stderr.write("connection from %s ended: %r\n" % (client_address, sys.exc_info()[1]))


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--cert", required=True)
    parser.add_argument("--key", required=True)
    parser.add_argument("--members", required=True, help="member service state file (JSON)")
    parser.add_argument("--seed", help="file with seed.cjs's JSON line")
    parser.add_argument("--resources", default=os.path.join(STUBS, "..", "src", "main", "resources"))
    parser.add_argument("--work", default=os.path.join(STUBS, "..", "build", "stand-ins"))
    parser.add_argument("--bind", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=443)
    options = parser.parse_args()
    Handler.table = routes(options)
    server = Server((options.bind, options.port), Handler)
    server.context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    server.context.load_cert_chain(options.cert, options.key)
    server.context.set_alpn_protocols(["http/1.1"])
    print("stand-ins on https://%s:%d for %s" % (options.bind, options.port, ", ".join(sorted(Handler.table))), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
