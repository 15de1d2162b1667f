#!/usr/bin/env python3
"""Stand-in for an IPTV provider (Aurora's IPTV page, playlists and playback): a plain-HTTP server
on 127.0.0.1 only, with an M3U list (/list.m3u), Xtream replies (/player_api.php: user_info,
get_live_categories, get_live_streams for user "u", password "p"), a logo (/logo.png) and a short
HLS stream made at start with ffmpeg (/live/{user}/{pass}/{id}.m3u8 and its segments). It also
writes the list as a local file (canais.m3u) for the import. Usage: iptv-server.py [--port 8089]
[--dir DIR]; the addresses to type into the IPTV page are printed at start."""
import argparse, json, os, shutil, signal, struct, subprocess, sys, tempfile, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

args = argparse.ArgumentParser()
args.add_argument("--port", type=int, default=8089)
args.add_argument("--dir")
args = args.parse_args()
made = args.dir is None
args.dir = args.dir or tempfile.mkdtemp(prefix="aurora-iptv-")
base = f"http://127.0.0.1:{args.port}"
hls = os.path.join(args.dir, "hls")
os.makedirs(hls, exist_ok=True)
# Ten seconds of test picture and tone, as an HLS playlist of 2 s segments.
subprocess.run(["ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=640x360:rate=25",
                "-f", "lavfi", "-i", "sine=frequency=440", "-t", "10", "-c:v", "libx264", "-g", "50", "-pix_fmt", "yuv420p",
                "-c:a", "aac", "-f", "hls", "-hls_time", "2", "-hls_list_size", "0",
                "-hls_segment_filename", os.path.join(hls, "seg%d.ts"), os.path.join(hls, "stream.m3u8")], check=True)


def png(width, height, rgb):
    rows = b"".join(b"\0" + bytes(rgb) * width for _ in range(height))
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


LOGO = png(64, 64, (88, 212, 189))
CATEGORIES = [{"category_id": "1", "category_name": "Notícias"}, {"category_id": "2", "category_name": "Desporto"}]
STREAMS = [{"stream_id": 1, "name": "Canal Um", "category_id": "1", "stream_icon": f"{base}/logo.png"},
           {"stream_id": 2, "name": "Canal Dois", "category_id": "2", "stream_icon": f"{base}/logo.png"}]
M3U = "#EXTM3U\n" + "".join(
    f'#EXTINF:-1 tvg-logo="{base}/logo.png" group-title="{group}",{name}\n{base}/live/u/p/{n}.m3u8\n'
    for n, name, group in [(1, "Notícias 24", "News"), (2, "Desporto 1", "Sport"), (3, "Filmes", "Sport")])
with open(os.path.join(args.dir, "canais.m3u"), "w", encoding="utf-8") as out:
    out.write(M3U)


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, kind):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        parts = url.path.strip("/").split("/")
        if url.path == "/list.m3u":
            return self.send(200, M3U.encode(), "audio/x-mpegurl")
        if url.path == "/logo.png":
            return self.send(200, LOGO, "image/png")
        if url.path == "/player_api.php":
            if (query.get("username"), query.get("password")) != ("u", "p"):
                reply = {"user_info": {"auth": 0}}
            else:
                reply = {"get_live_categories": CATEGORIES, "get_live_streams": STREAMS}.get(
                    query.get("action"), {"user_info": {"auth": "1", "status": "Active", "username": "u"}})
            return self.send(200, json.dumps(reply).encode(), "application/json")
        # Every channel plays the same stream: /live/u/p/{id}.m3u8, with its segments beside it.
        if len(parts) == 4 and parts[0] == "live" and parts[1:3] == ["u", "p"]:
            name = "stream.m3u8" if parts[3].endswith(".m3u8") else os.path.basename(parts[3])
            path = os.path.join(hls, name)
            if os.path.isfile(path):
                kind = "application/vnd.apple.mpegurl" if name.endswith(".m3u8") else "video/mp2t"
                return self.send(200, open(path, "rb").read(), kind)
        self.send(404, b"", "text/plain")

    do_HEAD = do_GET


print(f"IPTV stand-in on {base}\n  M3U list: {base}/list.m3u\n  Xtream: server {base}, user u, password p\n"
      f"  file to import: {os.path.join(args.dir, 'canais.m3u')}", flush=True)
signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
try:
    ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()
except KeyboardInterrupt:
    pass
finally:
    if made:
        shutil.rmtree(args.dir, ignore_errors=True)
