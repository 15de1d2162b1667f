# Stands in for the third-party add-on servers Aurora installs by default: the Aurora Atlas catalog
# (https://addons.example/aurora/atlas/, also on hub.example, secure.hub.example and vendor.example),
# OpenSubtitles v3 (https://addons.example/opensubtitles/) and the pack's torrent streams
# (https://pack-host.example/aurora/streams/). A small working add-on server: manifests come from
# the app's own src/main/resources files, titles from data/titles.json, subtitles from
# data/subtitles/*.srt, posters are solid-colour PNGs made at start, and every stream points at the
# loopback seed (stubs/seed.cjs). Loaded by stubs/serve.py; Python 3 standard library only.
import json
import os
import struct
import time
import unicodedata
import zlib
from urllib.parse import unquote

JSON = "application/json; charset=utf-8"


def png(width, height, colour):
    """A solid-colour RGB PNG."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\x00" + bytes(colour) * width
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height, 9)) + chunk(b"IEND", b""))


def folded(text):
    """Lower case without accents, so "acao" finds "Ação"."""
    return "".join(c for c in unicodedata.normalize("NFD", text) if not unicodedata.combining(c)).casefold()


def parse(rest):
    """`{resource}/{type}/{id}.json` or `{resource}/{type}/{id}/{k=v&...}.json` -> (resource, type, id, args)."""
    parts = rest.split("/")
    if len(parts) not in (3, 4) or not parts[-1].endswith(".json"):
        return None
    parts[-1] = parts[-1][:-5]
    args = {}
    if len(parts) == 4:
        for pair in parts[3].split("&"):
            name, _, value = pair.partition("=")
            args[unquote(name)] = unquote(value)
    return parts[0], parts[1], unquote(parts[2]), args


class AddonServer:
    def __init__(self, data, resources, seed):
        self.data, self.seed = data, seed
        with open(os.path.join(data, "titles.json"), encoding="utf-8") as f:
            config = json.load(f)
        self.page = int(config["pageSize"])
        self.titles = config["titles"]

        def resource(name):
            with open(os.path.join(resources, name), encoding="utf-8") as f:
                return json.load(f)
        self.atlas_manifest = resource("catalog-live.json")
        listed = {a["manifest"]["id"]: a["manifest"] for a in resource("default-addons.json") + resource("super-pack-addons.json")}
        self.subtitles_manifest = listed["org.stremio.opensubtitlesv3"]
        self.pack_manifest = listed["org.example.aurora.pack"]
        self.members_manifest = listed["org.example.aurora.members"]
        self.images = {}
        for title in self.titles:
            colour = bytes.fromhex(title["color"].lstrip("#"))
            self.images["posters/%s.png" % title["id"]] = png(200, 300, colour)
            self.images["backgrounds/%s.png" % title["id"]] = png(640, 360, colour)
        self.subtitle_files = sorted(n for n in os.listdir(os.path.join(data, "subtitles")) if n.endswith(".srt"))

    # -- lookups ---------------------------------------------------------------------------------
    def title(self, kind, ident):
        """(title, season, episode) for a movie or series id, or an episode id `tt…:S:E`, else None."""
        base, *numbers = ident.split(":")
        for title in self.titles:
            if title["id"] != base or title["type"] != kind:
                continue
            if not numbers:
                return title, None, None
            if kind == "series" and len(numbers) == 2 and all(n.isdigit() for n in numbers):
                season, episode = int(numbers[0]), int(numbers[1])
                for block in title["seasons"]:
                    if block["season"] == season and 1 <= episode <= len(block["episodes"]):
                        return title, season, episode
        return None

    def playable(self, kind, ident):
        """A movie or an episode (not a whole series)."""
        found = self.title(kind, ident)
        return found if found and (kind == "movie" or found[1] is not None) else None

    def streams(self, kind, ident, label):
        """Streams for a known movie or episode: the loopback seed's file, fileIdx 0."""
        found = self.playable(kind, ident)
        if found is None or not self.seed:
            return []
        title, season, episode = found
        name = os.path.basename(self.seed["file"])
        size = os.path.getsize(self.seed["file"]) if os.path.exists(self.seed["file"]) else None
        what = title["name"] + (" S%02dE%02d" % (season, episode) if season is not None else "")
        hints = {"filename": name, "bingeGroup": "aurora-seed-720p"}
        if size:
            hints["videoSize"] = size
        return [{
            "name": "%s\n720p" % label,
            "title": "%s 720p\n%s\n👤 1" % (what, name),
            "infoHash": self.seed["infoHash"],
            "fileIdx": 0,
            "sources": ["tracker:" + self.seed["tracker"]],
            "behaviorHints": hints,
        }]

    def preview(self, title, host):
        return {
            "id": title["id"], "type": title["type"], "name": title["name"], "imdb_id": title["id"],
            "poster": "https://%s/aurora/atlas/posters/%s.png" % (host, title["id"]),
            "genres": title["genres"], "releaseInfo": title["releaseInfo"], "description": title["description"],
        }

    # -- Atlas catalog ---------------------------------------------------------------------------
    def atlas(self, method, rest, query, headers, body, host):
        if method not in ("GET", "HEAD"):
            return 405, {"error": "Só GET."}
        if rest == "manifest.json":
            return 200, self.atlas_manifest
        if rest in self.images:
            return 200, self.images[rest], "image/png"
        request = parse(rest)
        if request is None:
            return 404, {"error": "Não encontrado."}
        resource, kind, ident, args = request
        if resource == "catalog":
            return self.catalog(kind, ident, args, host)
        if resource == "meta":
            return self.meta(kind, ident, args, host)
        return 404, {"error": "Recurso desconhecido."}

    def catalog(self, kind, ident, args, host):
        declared = next((c for c in self.atlas_manifest["catalogs"] if c["type"] == kind and c["id"] == ident), None)
        if declared is None:
            return 404, {"error": "Catálogo desconhecido."}
        extras = {e["name"]: e for e in declared.get("extra", [])}
        for name, value in args.items():
            options = extras.get(name, {}).get("options")
            if name not in extras or (options is not None and value not in options):
                return 400, {"error": "Argumento não suportado: %s" % name}
        try:
            skip = int(args.get("skip", "0"))
        except ValueError:
            return 400, {"error": "skip inválido."}
        rows = [t for t in self.titles if t["type"] == kind]
        if args.get("search"):
            needle = folded(args["search"].strip())
            rows = [t for t in rows if needle in folded(t["name"])]
        if args.get("genre"):
            rows = [t for t in rows if args["genre"] in t["genres"]]
        country = args.get("cinema", "").upper()
        if "cinema" in args:
            rows = [t for t in rows if country in t.get("cinema", []) or "*" in t.get("cinema", [])]
        page = rows[max(skip, 0):max(skip, 0) + self.page]
        metas = []
        for title in page:
            item = self.preview(title, host)
            if "cinema" in args:
                # A day's showing window at most, as CinemaStatus.isCurrent expects.
                item["cinema"] = {"region": country, "validUntil": int(time.time() * 1000) + 6 * 3600 * 1000}
            metas.append(item)
        more = skip + len(page) < len(rows)
        reply = {"metas": metas, "hasMore": more}
        if more:
            reply["nextSkip"] = skip + len(page)
        return 200, reply

    def meta(self, kind, ident, args, host):
        found = self.title(kind, ident)
        if found is None or found[1] is not None:
            return 404, {"error": "Título desconhecido."}
        title = found[0]
        item = self.preview(title, host)
        item.update({
            "background": "https://%s/aurora/atlas/backgrounds/%s.png" % (host, title["id"]),
            "originalLanguage": title["originalLanguage"],
        })
        if kind == "series":
            wanted = args.get("season")
            item["seasons"] = [block["season"] for block in title["seasons"]]
            item["videos"] = [{
                "id": "%s:%d:%d" % (title["id"], block["season"], number),
                "title": name, "season": block["season"], "episode": number,
                "overview": "%s, temporada %d, episódio %d." % (title["name"], block["season"], number),
                "thumbnail": item["background"], "runtime": 1,
            } for block in title["seasons"] if wanted is None or str(block["season"]) == wanted
                for number, name in enumerate(block["episodes"], start=1)]
        return 200, {"meta": item}

    # -- OpenSubtitles v3 ------------------------------------------------------------------------
    def subtitles_addon(self, method, rest, query, headers, body, host):
        if rest == "manifest.json":
            return 200, self.subtitles_manifest
        if rest.startswith("files/") and rest[6:] in self.subtitle_files:
            with open(os.path.join(self.data, "subtitles", rest[6:]), "rb") as f:
                return 200, f.read(), "application/x-subrip; charset=utf-8"
        request = parse(rest)
        if request is None or request[0] != "subtitles":
            return 404, {"error": "Não encontrado."}
        _, kind, ident, _ = request
        if self.playable(kind, ident) is None:
            return 200, {"subtitles": []}
        return 200, {"subtitles": [{
            "id": "%s-%s" % (ident, name.split(".")[-2]),
            "url": "https://%s/opensubtitles/files/%s" % (host, name),
            "lang": name.split(".")[-2],
            "subtitleFileName": name,
        } for name in self.subtitle_files]}

    # -- Pack streams ----------------------------------------------------------------------------
    def pack(self, method, rest, query, headers, body, host):
        if rest == "manifest.json":
            return 200, self.pack_manifest
        request = parse(rest)
        if request is None or request[0] != "stream":
            return 404, {"error": "Não encontrado."}
        return 200, {"streams": self.streams(request[1], request[2], "Aurora Pack")}
