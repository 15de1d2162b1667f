# Stands in for Aurora's member (sign-in) service, https://members.example/aurora/service/ (also
# served as https://secure.hub.example/aurora/service/ and servico.vendor.example): the v1/...
# endpoints MemberClient calls, written from the Kotlin callers. State lives in one JSON file (path
# from the command line of stubs/serve.py), which starts with the accounts a tester writes into it
# (see accounts.example.json and the README); passwords and PINs given in plain text there are
# replaced by salted hashes on the first load. A self-registered account stays pending
# (active=false); an account is active only when an admin creates it with active=true
# (POST v1/admin/users). The same folder's manifest.json is also the "Aurora Serviço" add-on of the
# pack (a `stream` resource answering with the loopback seed). Python 3 standard library only.
import hashlib
import json
import os
import re
import secrets
import threading
import time

from addon_server import parse

AVATARS = {"", "father", "mother", "boy", "girl", "dog", "cat", "fox", "panda", "robot", "astronaut"}
USERNAME = re.compile(r"[A-Za-z0-9._-]{3,32}")
IDENT = r"[A-Za-z0-9_-]{1,100}"
HASH = re.compile(r"[0-9a-fA-F]{40}")
KINDS = {"favorite", "progress", "progress-clear"}
KEEP = 1000  # reports, activity and problems kept per list
PAGE = 100  # admin user list and library sync page size
ONLINE_SECONDS = 300
SESSION_DAYS = 14  # a session unused this long ends, and its device no longer counts


class Refused(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def digest(secret, salt=None):
    salt = salt or secrets.token_hex(16)
    return "pbkdf2$%s$%s" % (salt, hashlib.pbkdf2_hmac("sha256", secret.encode(), salt.encode(), 100_000).hex())


def matches(secret, stored):
    return bool(stored) and isinstance(secret, str) and secrets.compare_digest(digest(secret, stored.split("$")[1]), stored)


def text(body, name, low=0, high=300, default=None):
    value = body.get(name, default)
    if not isinstance(value, str) or not low <= len(value) <= high:
        raise Refused(400, "Campo inválido: %s." % name)
    return value


def number(body, name, low=0, high=2 ** 62):
    value = body.get(name)
    if isinstance(value, bool) or not isinstance(value, int) or not low <= value <= high:
        raise Refused(400, "Campo inválido: %s." % name)
    return value


def now_ms():
    return int(time.time() * 1000)


class MemberService:
    def __init__(self, path, addons):
        self.path, self.addons = path, addons
        self.lock = threading.RLock()
        with open(path, encoding="utf-8") as f:
            self.state = json.load(f)
        for name, empty in (("accounts", []), ("sessions", {}), ("problems", []), ("reports", []),
                            ("activity", []), ("audioLibrary", []), ("trials", []), ("ignoredTorrents", {}),
                            ("subtitlePreferences", {}), ("libraries", {})):
            self.state.setdefault(name, empty)
        names = set()
        for account in self.state["accounts"]:
            name = account.get("username") if isinstance(account, dict) else None
            if not isinstance(name, str) or not USERNAME.fullmatch(name) or name.casefold() in names or not (
                    "password" in account or "passwordHash" in account):
                raise SystemExit("%s: each account needs a unique username (3 to 32 of A-Z a-z 0-9 . _ -) and a password" % path)
            names.add(name.casefold())
            self.normalise(account)
        self.save()

    # -- state -----------------------------------------------------------------------------------
    def normalise(self, account):
        """Fills in a tester-written account: id, hashed password and PINs, limits, profiles."""
        account.setdefault("id", "u" + secrets.token_hex(6))
        if "password" in account:
            account["passwordHash"] = digest(str(account.pop("password")))
        account.setdefault("role", "user")
        account.setdefault("active", False)
        account.setdefault("maxDevices", 1)
        account.setdefault("maxProfiles", 1)
        profiles = account.setdefault("profiles", [])
        for number_, profile in enumerate(profiles, start=1):
            profile.setdefault("id", "p" + secrets.token_hex(6))
            profile.setdefault("name", account["username"] if number_ == 1 else "Perfil %d" % number_)
            profile.setdefault("avatar", "")
            pin = profile.pop("pin", None)
            if pin:
                profile["pinHash"] = digest(str(pin))
            profile.setdefault("pinHash", None)
        while len(profiles) < account["maxProfiles"]:
            name = account["username"] if not profiles else "Perfil %d" % (len(profiles) + 1)
            profiles.append({"id": "p" + secrets.token_hex(6), "name": name, "avatar": "", "pinHash": None})

    def save(self):
        temp = self.path + ".tmp"
        with open(temp, "w", encoding="utf-8") as f:
            json.dump(self.state, f, ensure_ascii=False, indent=1)
        os.replace(temp, self.path)

    def account_by(self, key, value):
        return next((a for a in self.state["accounts"] if (a[key].casefold() if key == "username" else a[key]) == value), None)

    def user(self, account):
        return {key: account[key] for key in ("id", "username", "role", "active", "maxDevices", "maxProfiles")}

    def row(self, account):
        latest = max([s["lastSeen"] for s in self.state["sessions"].values() if s["account"] == account["id"]] or [0])
        return dict(self.user(account), online=now_ms() - latest < ONLINE_SECONDS * 1000)

    def profiles(self, account):
        return account["profiles"][:account["maxProfiles"]]

    def profile(self, account, pid):
        found = next((p for p in self.profiles(account) if p["id"] == pid), None)
        if found is None:
            raise Refused(404, "Perfil desconhecido.")
        return found

    def view(self, profile):
        return {"id": profile["id"], "name": profile["name"], "hasPin": bool(profile["pinHash"]), "avatar": profile["avatar"]}

    def issue(self, account, body):
        device = text(body, "deviceId", 1, 100)
        self.expire()
        sessions = self.state["sessions"]
        devices = {s["deviceId"] for s in sessions.values() if s["account"] == account["id"] and s["deviceId"] != device}
        if len(devices) >= account["maxDevices"]:
            raise Refused(403, "Limite de dispositivos atingido. Termina a sessão noutro computador.")
        for key in [k for k, s in sessions.items() if s["account"] == account["id"] and s["deviceId"] == device]:
            del sessions[key]
        token = secrets.token_urlsafe(32)  # 43 characters of base64url
        key = hashlib.sha256(token.encode()).hexdigest()
        sessions[key] = {"account": account["id"], "deviceId": device, "deviceName": str(body.get("deviceName", ""))[:100],
                         "createdAt": now_ms(), "lastSeen": now_ms(), "profile": None}
        return {"token": token, "user": self.user(account)}

    # -- dispatch --------------------------------------------------------------------------------
    def handle(self, method, rest, query, headers, body, host):
        if rest == "manifest.json":
            return 200, self.addons.members_manifest
        if rest.startswith("stream/"):
            request = parse(rest)
            if request is None or request[0] != "stream":
                return 404, {"error": "Não encontrado."}
            return 200, {"streams": self.addons.streams(request[1], request[2], "Aurora Serviço")}
        if not rest.startswith("v1/"):
            return 404, {"error": "Não encontrado."}
        with self.lock:
            try:
                reply = self.route(method, rest[3:], query, headers, body)
                if method == "POST":
                    self.save()
                return 200, reply
            except Refused as refused:
                return refused.status, {"error": str(refused)}

    def route(self, method, path, query, headers, body):
        known = False
        for verb, pattern, access, action in ROUTES:
            found = re.fullmatch(pattern, path)
            known = known or found is not None
            if found is None or verb != method:
                continue
            data = {}
            if method == "POST":
                try:
                    data = json.loads(body.decode("utf-8"))
                except ValueError:
                    raise Refused(400, "Pedido sem JSON válido.")
                if not isinstance(data, dict):
                    raise Refused(400, "Pedido sem JSON válido.")
            if access == "open":
                return action(self, data, *found.groups())
            key, account = self.authenticated(headers)
            if access in ("active", "admin") and not account["active"]:
                raise Refused(403, "A conta aguarda ativação por um administrador.")
            if access == "admin" and account["role"] != "admin":
                raise Refused(403, "Só administradores.")
            return action(self, Call(key, account, data, query), *found.groups())
        raise Refused(405, "Método não suportado.") if known else Refused(404, "Endpoint desconhecido.")

    def expire(self):
        sessions = self.state["sessions"]
        for key in [k for k, s in sessions.items() if now_ms() - s["lastSeen"] > SESSION_DAYS * 86_400_000]:
            del sessions[key]

    def authenticated(self, headers):
        value = headers.get("Authorization") or ""
        token = value[7:] if value.startswith("Bearer ") else ""
        key = hashlib.sha256(token.encode()).hexdigest()
        session = self.state["sessions"].get(key) if re.fullmatch(r"[A-Za-z0-9_-]{43}", token) else None
        account = session and self.account_by("id", session["account"])
        if not account:
            raise Refused(401, "Sessão inválida ou expirada. Entra de novo.")
        session["lastSeen"] = now_ms()  # written to the file with the next change
        return key, account

    # -- sign-in ---------------------------------------------------------------------------------
    def register(self, body):
        username = text(body, "username", 1, 32).strip()
        if not USERNAME.fullmatch(username):
            raise Refused(400, "O nome de utilizador tem de ter 3 a 32 letras, números, '.', '_' ou '-'.")
        password = text(body, "password", 1, 128)
        if len(password) < 8:
            raise Refused(400, "A senha tem de ter pelo menos 8 caracteres.")
        if self.account_by("username", username.casefold()):
            raise Refused(409, "Este nome de utilizador já existe.")
        account = {"username": username, "password": password, "role": "user", "active": False,
                   "maxDevices": 1, "maxProfiles": 1, "createdAt": now_ms()}
        self.normalise(account)
        self.state["accounts"].append(account)
        return self.issue(account, body)

    def login(self, body):
        account = self.account_by("username", text(body, "username", 1, 32).strip().casefold())
        if not account or not matches(text(body, "password", 1, 128), account["passwordHash"]):
            raise Refused(401, "Utilizador ou senha incorretos.")
        return self.issue(account, body)

    def session(self, call):
        return {"user": self.user(call.account)}

    def logout(self, call):
        self.state["sessions"].pop(call.key, None)
        return {}

    def password(self, call):
        if not matches(text(call.body, "currentPassword", 1, 128), call.account["passwordHash"]):
            raise Refused(403, "A senha atual não está certa.")
        new = text(call.body, "newPassword", 8, 128)
        call.account["passwordHash"] = digest(new)
        sessions = self.state["sessions"]
        for key in [k for k, s in sessions.items() if s["account"] == call.account["id"] and k != call.key]:
            del sessions[key]
        return {}

    # -- profiles --------------------------------------------------------------------------------
    def list_profiles(self, call):
        return {"profiles": [self.view(p) for p in self.profiles(call.account)]}

    def unlock(self, call, pid):
        profile = self.profile(call.account, pid)
        if profile["pinHash"] and not matches(call.body.get("pin"), profile["pinHash"]):
            raise Refused(403, "PIN incorreto.")
        self.state["sessions"][call.key]["profile"] = pid
        return {"profile": self.view(profile)}

    def rename(self, call, pid):
        profile = self.profile(call.account, pid)
        name = text(call.body, "name", 0, 40).strip()
        if not name:
            raise Refused(400, "O nome do perfil não pode ficar vazio.")
        profile["name"] = name
        return {"profile": self.view(profile)}

    def check_pin(self, profile, pin):
        if profile["pinHash"] and not matches(pin, profile["pinHash"]):
            raise Refused(403, "PIN do perfil incorreto.")

    def avatar(self, call, pid):
        profile = self.profile(call.account, pid)
        value = call.body.get("avatar") or ""
        if not isinstance(value, str) or not (value in AVATARS or (value.startswith("data:image/jpeg;base64,") and len(value) <= 90_000)):
            raise Refused(400, "Avatar inválido.")
        self.check_pin(profile, call.body.get("pin"))
        profile["avatar"] = value
        return {"profile": self.view(profile)}

    def pin(self, call, pid):
        profile = self.profile(call.account, pid)
        self.check_pin(profile, call.body.get("oldPin"))
        pin = text(call.body, "pin", 0, 6)
        if pin and not re.fullmatch(r"[0-9]{4,6}", pin):
            raise Refused(400, "O PIN tem de ter 4 a 6 algarismos.")
        profile["pinHash"] = digest(pin) if pin else None
        return {"profile": self.view(profile)}

    # -- problems, reports, activity -------------------------------------------------------------
    def notifications(self, call):
        return {"notifications": [
            {"id": p["id"], "revision": p["revision"], "response": p["response"], "category": p["category"], "issue": p["issue"]}
            for p in self.state["problems"]
            if p["account"] == call.account["id"] and p["response"] and p["revision"] > p["readRevision"]]}

    def read(self, call, problem_id):
        problem = next((p for p in self.state["problems"] if p["id"] == problem_id and p["account"] == call.account["id"]), None)
        if problem is None:
            raise Refused(404, "Problema desconhecido.")
        problem["readRevision"] = max(problem["readRevision"], number(call.body, "revision"))
        return {}

    def problem(self, call):
        ident = text(call.body, "id", 1, 100, default=secrets.token_hex(8))
        if any(p["id"] == ident for p in self.state["problems"]):
            return {"id": ident}
        context = call.body.get("context", {})
        self.state["problems"].append({
            "id": ident, "account": call.account["id"], "profile": self.state["sessions"][call.key]["profile"],
            "category": text(call.body, "category", 1, 100), "issue": text(call.body, "issue", 1, 100),
            "comment": text(call.body, "comment", 0, 500, default=""), "context": context if isinstance(context, dict) else {},
            "createdAt": now_ms(), "response": None, "revision": 0, "readRevision": 0})
        del self.state["problems"][:-KEEP]
        return {"id": ident}

    def report(self, call):
        ident = str(call.body.get("id", ""))[:100]
        if ident and any(r["report"].get("id") == ident for r in self.state["reports"]):
            return {}
        self.state["reports"].append({"account": call.account["id"], "receivedAt": now_ms(), "report": call.body})
        del self.state["reports"][:-KEEP]
        return {}

    def activity(self, call):
        self.state["activity"].append({"account": call.account["id"], "receivedAt": now_ms(), "event": call.body})
        del self.state["activity"][:-KEEP]
        return {}

    # -- sources ---------------------------------------------------------------------------------
    def ignored(self, value):
        return value.lower() in self.state["ignoredTorrents"]

    def audio_library(self, call):
        title = call.query.get("titleId", "")
        return {"sources": [{k: row[k] for k in ("hash", "file_index", "bytes", "quality", "file_name", "languages")}
                            for row in self.state["audioLibrary"] if row["titleId"] == title and not self.ignored(row["hash"])]}

    def observe_audio(self, call):
        body = call.body
        hash_ = text(body, "hash", 40, 40).lower()
        languages = body.get("languages")
        if not HASH.fullmatch(hash_) or not isinstance(languages, list) or not all(isinstance(x, str) for x in languages):
            raise Refused(400, "Observação inválida.")
        key = (text(body, "titleId", 1, 200), hash_, number(body, "fileIndex", 0, 100_000))
        row = next((r for r in self.state["audioLibrary"] if (r["titleId"], r["hash"], r["file_index"]) == key), None)
        if row is None:
            row = {"titleId": key[0], "hash": hash_, "file_index": key[2], "languages": []}
            self.state["audioLibrary"].append(row)
        row.update({"bytes": number(body, "bytes", 1), "quality": text(body, "quality", 1, 20),
                    "file_name": text(body, "fileName", 0, 250, default=""), "title": text(body, "title", 0, 200, default=""),
                    "originalLanguage": text(body, "originalLanguage", 0, 35, default=""),
                    "languages": sorted(set(row["languages"]) | set(languages))[:64], "observedAt": now_ms()})
        return {"ok": True}

    def begin_trial(self, call):
        body = call.body
        hash_ = text(body, "hash", 40, 40).lower()
        if not HASH.fullmatch(hash_):
            raise Refused(400, "Campo inválido: hash.")
        trial = {"id": "t" + secrets.token_hex(8), "account": call.account["id"], "profile": self.state["sessions"][call.key]["profile"],
                 "titleId": text(body, "titleId", 1, 200), "quality": text(body, "quality", 1, 20), "hash": hash_,
                 "fileIndex": number(body, "fileIndex", 0, 100_000), "title": text(body, "title", 0, 200, default=""),
                 "fileName": text(body, "fileName", 0, 250, default=""), "startedAt": now_ms(), "outcome": None}
        self.state["trials"].append(trial)
        return {"id": trial["id"]}

    def finish_trial(self, call, trial_id):
        trial = next((t for t in self.state["trials"] if t["id"] == trial_id and t["account"] == call.account["id"]), None)
        if trial is None:
            raise Refused(404, "Ensaio desconhecido.")
        outcome = text(call.body, "outcome", 1, 40)
        if trial["outcome"] is not None:
            if trial["outcome"] != outcome:
                raise Refused(409, "Este ensaio já tem resultado.")
            return {"ok": True}
        margin = call.body.get("margin")
        if isinstance(margin, bool) or not isinstance(margin, (int, float)):
            raise Refused(400, "Campo inválido: margin.")
        trial.update({"outcome": outcome, "playedMs": number(call.body, "playedMs"), "margin": margin,
                      "startMs": number(call.body, "startMs"), "finishedAt": now_ms()})
        return {"ok": True}

    def proven(self, call):
        title, quality = call.query.get("titleId", ""), call.query.get("quality", "")
        counts = {}
        for t in self.state["trials"]:
            if (t["titleId"], t["quality"], t["outcome"]) == (title, quality, "stable") and t["playedMs"] >= 120_000 and not self.ignored(t["hash"]):
                stable, latest = counts.get((t["hash"], t["fileIndex"]), (0, 0))
                counts[(t["hash"], t["fileIndex"])] = (stable + 1, max(latest, t["finishedAt"]))
        ranked = sorted(counts.items(), key=lambda item: item[1], reverse=True)
        return {"sources": [{"hash": h, "fileIndex": i, "stable": n} for (h, i), (n, _) in ranked]}

    def check_ignored(self, call):
        hashes = call.body.get("hashes")
        if not isinstance(hashes, list) or len(hashes) > 200 or not all(isinstance(h, str) for h in hashes):
            raise Refused(400, "Campo inválido: hashes.")
        return {"hashes": [h for h in hashes if self.ignored(h)]}

    def ignore(self, call):
        hash_ = text(call.body, "hash", 40, 40).lower()
        if not HASH.fullmatch(hash_):
            raise Refused(400, "Campo inválido: hash.")
        self.state["ignoredTorrents"][hash_] = {
            "title": text(call.body, "title", 0, 200, default=""), "fileName": text(call.body, "fileName", 0, 250, default=""),
            "reason": text(call.body, "reason", 0, 500, default=""), "by": call.account["username"], "at": now_ms()}
        return {"ok": True, "hash": hash_}

    def subtitle_preferences(self, call, hash_, index):
        records = self.state["subtitlePreferences"].get("%s/%s" % (hash_.lower(), index), {})
        if call.body:
            language = text(call.body, "language", 1, 35)
            preference, context = call.body.get("preference"), call.body.get("context", {})
            if preference is not None and not isinstance(preference, dict):
                raise Refused(400, "Campo inválido: preference.")
            current = records.get(language, {}).get("revision", 0)
            if number(call.body, "revision") != current:
                raise Refused(409, "A recomendação mudou entretanto.")
            records[language] = {"language": language, "revision": current + 1, "preference": preference,
                                 "context": context if isinstance(context, dict) else {},
                                 "updatedBy": call.account["username"], "updatedAt": now_ms()}
            self.state["subtitlePreferences"]["%s/%s" % (hash_.lower(), index)] = records
        return {"preferences": list(records.values())}

    def set_subtitle_preferences(self, call, hash_, index):
        if call.account["role"] != "admin":
            raise Refused(403, "Só administradores.")
        if not call.body:
            raise Refused(400, "Pedido vazio.")
        return self.subtitle_preferences(call, hash_, index)

    # -- library sync ----------------------------------------------------------------------------
    def sync(self, call, pid):
        self.profile(call.account, pid)
        if self.state["sessions"][call.key]["profile"] != pid:
            raise Refused(403, "Desbloqueia este perfil primeiro.")
        library = self.state["libraries"].setdefault(pid, {"revision": 0, "log": [], "opIds": []})
        cursor = number(call.body, "cursor")
        if cursor > library["revision"]:
            raise Refused(409, "O cursor está à frente do servidor.")
        sent = call.body.get("changes", [])
        if not isinstance(sent, list) or len(sent) > 50:
            raise Refused(400, "Campo inválido: changes.")
        changes = [self.change(c) for c in sent]
        log, acknowledged, resolved = library["log"], [], []
        for change in changes:
            key = [change[k] for k in ("kind", "type", "id", "videoId")]
            existing = next((e for e in log if [e[k] for k in ("kind", "type", "id", "videoId")] == key), None)
            if change["kind"] == "progress" and existing is None and change["importOnly"]:
                existing = next((e for e in log if e["kind"] == "progress-clear" and (e["type"], e["id"]) == (change["type"], change["id"])), None)
            if change["opId"] in library["opIds"]:
                # A repeated round (the reply was lost): acknowledged again, applied once.
                acknowledged.append(change["opId"])
                if existing is not None and existing["opId"] == change["opId"]:
                    resolved.append(existing)
                continue
            library["opIds"] = (library["opIds"] + [change["opId"]])[-5000:]
            acknowledged.append(change["opId"])
            if change["importOnly"] and existing is not None:
                # An import never overwrites what the service already holds: the service's row wins.
                resolved.append(existing)
                continue
            library["revision"] += 1
            entry = dict(change, revision=library["revision"], importOnly=False)
            log[:] = [e for e in log if [e[k] for k in ("kind", "type", "id", "videoId")] != key and not (
                change["kind"] == "progress-clear" and e["kind"] == "progress" and (e["type"], e["id"]) == (change["type"], change["id"]))]
            log.append(entry)
            resolved.append(entry)
        later = sorted((e for e in log if e["revision"] > cursor), key=lambda e: e["revision"])
        page, more = later[:PAGE], len(later) > PAGE
        return {"cursor": page[-1]["revision"] if more else library["revision"], "more": more,
                "acknowledged": acknowledged, "resolved": resolved, "changes": page}

    def change(self, raw):
        if not isinstance(raw, dict) or raw.get("kind") not in KINDS:
            raise Refused(400, "Alteração inválida.")
        change = {"kind": raw["kind"], "type": text(raw, "type", 1, 40), "id": text(raw, "id", 1, 300),
                  "videoId": text(raw, "videoId", 0, 300, default=""), "addonId": text(raw, "addonId", 0, 300, default=""),
                  "metaJson": text(raw, "metaJson", 2, 65_536), "opId": text(raw, "opId", 1, 100)}
        for name in ("position", "duration", "baseRevision"):
            change[name] = number(dict(raw, **{name: raw.get(name, 0)}), name)
        for name in ("deleted", "importOnly"):
            if not isinstance(raw.get(name, False), bool):
                raise Refused(400, "Campo inválido: %s." % name)
            change[name] = raw.get(name, False)
        return change

    # -- admin -----------------------------------------------------------------------------------
    def users(self, call):
        needle = call.query.get("query", "").strip().casefold()
        try:
            offset = max(int(call.query.get("offset", "0")), 0)
        except ValueError:
            raise Refused(400, "offset inválido.")
        rows = sorted((a for a in self.state["accounts"] if needle in a["username"].casefold()), key=lambda a: a["username"].casefold())
        return {"users": [self.row(a) for a in rows[offset:offset + PAGE]], "total": len(rows)}

    def create_user(self, call):
        username = text(call.body, "username", 1, 32).strip()
        if not USERNAME.fullmatch(username):
            raise Refused(400, "O nome de utilizador tem de ter 3 a 32 letras, números, '.', '_' ou '-'.")
        password = text(call.body, "password", 8, 128)
        active = call.body.get("active", False)
        if not isinstance(active, bool):
            raise Refused(400, "Campo inválido: active.")
        if self.account_by("username", username.casefold()):
            raise Refused(409, "Este nome de utilizador já existe.")
        account = {"username": username, "password": password, "role": "user", "active": active,
                   "maxDevices": 1, "maxProfiles": 1, "createdAt": now_ms(), "createdBy": call.account["username"]}
        self.normalise(account)
        self.state["accounts"].append(account)
        return {"user": self.row(account)}

    def target(self, user_id):
        account = self.account_by("id", user_id)
        if account is None:
            raise Refused(404, "Conta desconhecida.")
        return account

    def limits(self, call, user_id):
        account = self.target(user_id)
        account["maxDevices"] = number(call.body, "maxDevices", 1, 5)
        account["maxProfiles"] = number(call.body, "maxProfiles", 1, 5)
        self.normalise(account)
        # Devices past the new limit lose their sessions, least recently seen first.
        sessions = self.state["sessions"]
        mine = sorted((k for k, s in sessions.items() if s["account"] == account["id"]), key=lambda k: sessions[k]["lastSeen"], reverse=True)
        devices = []
        for key in mine:
            if sessions[key]["deviceId"] not in devices:
                devices.append(sessions[key]["deviceId"])
            if devices.index(sessions[key]["deviceId"]) >= account["maxDevices"]:
                del sessions[key]
        return {"user": self.row(account)}

    def role(self, call, user_id):
        account = self.target(user_id)
        role = call.body.get("role")
        if role not in ("user", "admin"):
            raise Refused(400, "Campo inválido: role.")
        if account["id"] == call.account["id"]:
            raise Refused(400, "Não podes mudar o teu próprio papel.")
        account["role"] = role
        return {"user": self.row(account)}

    # Not called by the client: lets a tester answer a reported problem (curl, as an admin), so the
    # problem notifications have something to show.
    def admin_problems(self, call):
        return {"problems": self.state["problems"][-PAGE:]}

    def respond(self, call, problem_id):
        problem = next((p for p in self.state["problems"] if p["id"] == problem_id), None)
        if problem is None:
            raise Refused(404, "Problema desconhecido.")
        problem["response"] = text(call.body, "response", 1, 2000)
        problem["revision"] += 1
        return {"problem": problem}


class Call:
    """One authenticated request: session key, account, JSON body, query."""
    def __init__(self, key, account, body, query):
        self.key, self.account, self.body, self.query = key, account, body, query


S = MemberService
ROUTES = [  # (method, path after v1/, access: open | token | active | admin, action)
    ("POST", "register", "open", S.register),
    ("POST", "login", "open", S.login),
    ("GET", "session", "token", S.session),
    ("POST", "logout", "token", S.logout),
    ("POST", "account/password", "token", S.password),
    ("POST", "reports", "token", S.report),
    ("GET", "profiles", "active", S.list_profiles),
    ("POST", "profiles/(%s)/unlock" % IDENT, "active", S.unlock),
    ("POST", "profiles/(%s)/avatar" % IDENT, "active", S.avatar),
    ("POST", "profiles/(%s)/pin" % IDENT, "active", S.pin),
    ("POST", "profiles/(%s)/library/sync" % IDENT, "active", S.sync),
    ("POST", "profiles/(%s)" % IDENT, "active", S.rename),
    ("GET", "problem-notifications", "active", S.notifications),
    ("POST", "problems/(%s)/read" % IDENT, "active", S.read),
    ("POST", "problems", "active", S.problem),
    ("POST", "activity", "active", S.activity),
    ("GET", "audio-library", "active", S.audio_library),
    ("POST", "audio-library", "active", S.observe_audio),
    ("POST", "source-trials", "active", S.begin_trial),
    ("POST", "source-trials/(%s)" % IDENT, "active", S.finish_trial),
    ("GET", "proven-sources", "active", S.proven),
    ("POST", "ignored-torrents/check", "active", S.check_ignored),
    ("POST", "admin/ignored-torrents", "admin", S.ignore),
    ("GET", "subtitle-preferences/([0-9a-fA-F]{40})/([0-9]{1,6})", "active", S.subtitle_preferences),
    ("POST", "subtitle-preferences/([0-9a-fA-F]{40})/([0-9]{1,6})", "active", S.set_subtitle_preferences),
    ("GET", "admin/users", "admin", S.users),
    ("POST", "admin/users", "admin", S.create_user),
    ("POST", "admin/users/(%s)/limits" % IDENT, "admin", S.limits),
    ("POST", "admin/users/(%s)/role" % IDENT, "admin", S.role),
    ("GET", "admin/problems", "admin", S.admin_problems),
    ("POST", "admin/problems/(%s)/response" % IDENT, "admin", S.respond),
]
