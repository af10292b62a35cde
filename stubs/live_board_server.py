#!/usr/bin/env python3
"""Stand-in for the LIVE board server (the portal's /php/api/v1/live_board/ API, the board page
it bridges to, and the published-version file), which cannot be had on this machine.

Usage: python3 stubs/live_board_server.py PORT [--seed FILE]

Binds 127.0.0.1 only; state lives in memory. Admin calls (no key) are JSON POSTs under /admin/:
user, pairing_code, message, outbound_log, arc, version. --seed FILE is a JSON list of
{"path": "/admin/...", "body": {...}} applied through the same handler at start.
"""
import hmac
import html
import json
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

API = "/php/api/v1/live_board/"
VERSION_FILE = "/php/downloads/AIRlert-LIVE-VERSION.txt"
BOARD_PAGE = "/php/iot_live/index.html"
SESSION_COOKIE = "PHPSESSID"
SUPPORT_EMAIL = "support@board-portal.example"
DEVICE_FIELDS = ("apk_version", "android_release", "device_manufacturer", "device_model",
                 "battery_pct", "charging", "bg_ok")
DAY = 86400

lock = threading.Lock()
state = {"users": {}, "codes": {}, "keys": {}, "sessions": {}, "messages": [], "logs": [],
         "arc": {"arc_configured": False, "links": []}, "version": None, "next_id": 1}
board_build = str(int(time.time()))  # the board's cache-buster (_cb), fixed per server run


class ApiError(Exception):
    def __init__(self, status, error):
        super().__init__(error)
        self.status, self.error = status, error


def stamp(t=None):
    return time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime(time.time() if t is None else t))


def next_id():
    n = state["next_id"]
    state["next_id"] += 1
    return n


def newest_first(rows):
    return sorted(rows, key=lambda r: (r["created_at"], r["id"]), reverse=True)


def need(body, name):
    value = str(body.get(name) or "").strip()
    if not value:
        raise ApiError(400, "missing " + name)
    return value


# ---- admin calls ----

def admin_user(body):
    name = need(body, "username")
    state["users"][name] = {"username": name, "role": str(body.get("role") or "user")}
    return {"ok": True, "user": state["users"][name]}


def admin_pairing_code(body):
    name = need(body, "username")
    if name not in state["users"]:
        raise ApiError(400, "unknown user " + name)
    code = str(body.get("code") or "").strip()
    if not code:
        while not code or code in state["codes"]:
            code = "%06d" % secrets.randbelow(1000000)
    elif not (len(code) == 6 and code.isdigit()):
        raise ApiError(400, "code must be 6 digits")
    elif code in state["codes"] and not state["codes"][code]["used"]:
        raise ApiError(400, "code already issued and unclaimed")
    state["codes"][code] = {"username": name, "label": str(body.get("label") or ""), "used": False}
    return {"ok": True, "code": code}


def admin_row(target, fields, body):
    row = {f: str(body.get(f) or "") for f in fields}
    row["severity"] = row["severity"] or "info"
    row.update(id=next_id(), created_at=str(body.get("created_at") or stamp()))
    state[target].append(row)
    return {"ok": True, "id": row["id"]}


def admin_message(body):
    return admin_row("messages", ("hub_name", "device_code", "message", "severity", "location",
                                  "outbound_status"), body)


def admin_outbound_log(body):
    return admin_row("logs", ("hub_name", "channel", "channel_label", "message", "severity",
                              "destination", "outbound_status"), body)


def admin_arc(body):
    links = body.get("links") or []
    if not isinstance(links, list):
        raise ApiError(400, "links must be a list")
    state["arc"] = {"arc_configured": bool(body.get("arc_configured", bool(links))), "links": links}
    return {"ok": True, **state["arc"]}


def admin_version(body):
    code = str(body.get("versionCode") or "").strip()
    code = int(code) if code.isdigit() else 0
    if code <= 0:
        raise ApiError(400, "versionCode must be a positive number")
    state["version"] = {"versionName": str(body.get("versionName") or code), "versionCode": code}
    return {"ok": True, **state["version"]}


ADMIN = {"user": admin_user, "pairing_code": admin_pairing_code, "message": admin_message,
         "outbound_log": admin_outbound_log, "arc": admin_arc, "version": admin_version}


def run_admin(path, body):
    call = ADMIN.get(path[len("/admin/"):].strip("/"))
    if call is None:
        raise ApiError(404, "unknown admin call " + path)
    if not isinstance(body, dict):
        raise ApiError(400, "body must be a JSON object")
    with lock:
        return call(body)


# ---- keyed API ----

def diag_of(key):
    now = time.time()
    last_hb = key["heartbeats"][-1] if key["heartbeats"] else None
    fails = [e for e in key["events"] if e["event_type"] == "bg_fail"]
    if last_hb is None:
        connection = "never_seen"
    else:
        connection = "connected" if now - last_hb["at"] < 15 * 60 else "stale"
    rotate_due = key["created"] + 90 * DAY
    return {
        "key": {"connection": connection, "needs_rotate": now >= rotate_due,
                "needs_reconnect": connection == "stale", "key_id": key["key_id"],
                "label": key["label"], "status": "active", "created_at": stamp(key["created"]),
                "rotated_at": "", "expires_at": stamp(key["created"] + 365 * DAY),
                "rotate_due_at": stamp(rotate_due), "support_email": SUPPORT_EMAIL},
        "bound_user": state["users"][key["username"]],
        "device": {f: last_hb["body"][f] for f in DEVICE_FIELDS if last_hb and f in last_hb["body"]},
        "traffic": {"last_heartbeat_at": stamp(last_hb["at"]) if last_hb else "",
                    "poll_ok_count": sum(1 for h in key["heartbeats"] if h["body"].get("poll_ok") is True),
                    "poll_fail_count": len(fails),
                    "last_error": fails[-1]["message"] if fails else ""},
        "recent_events": [{k: e[k] for k in ("created_at", "event_type", "message")}
                          for e in reversed(key["events"][-20:])],
    }


def intarg(query, name, default):
    try:
        return max(0, int(query.get(name, [default])[0]))
    except ValueError:
        raise ApiError(400, "bad " + name)


def keyed(handler, name, query, body):
    key = state["keys"].get(handler.headers.get("X-Airlert-Key-Id", "").strip())
    secret = handler.headers.get("X-Airlert-Key-Secret", "").strip()
    if key is None or not hmac.compare_digest(key["secret"].encode(), secret.encode()):
        raise ApiError(401, "Unknown app key or wrong secret")
    user = state["users"][key["username"]]
    if name == "whoami.php":
        return {"ok": True, "key_id": key["key_id"], "label": key["label"], "bound_user": user}
    if name == "session_bridge.php":
        token = secrets.token_hex(16)
        state["sessions"][token] = key["key_id"]
        handler.cookie = "%s=%s; Path=/php; HttpOnly" % (SESSION_COOKIE, token)
        port = handler.server.server_address[1]
        return {"ok": True, "board_url": "http://127.0.0.1:%d%s?_cb=%s" % (port, BOARD_PAGE, board_build),
                "key_id": key["key_id"], "label": key["label"], "bound_user": user}
    if name == "messages.php":
        rows = newest_first(state["messages"])
        skip, limit = intarg(query, "skip", 0), intarg(query, "limit", 200)
        return {"messages": rows[skip:skip + limit], "total": len(rows)}
    if name == "outbound_logs.php":
        channels = {c.strip().lower() for c in query.get("channels", [""])[0].split(",") if c.strip()}
        rows = newest_first(r for r in state["logs"] if not channels or r["channel"].lower() in channels)
        return {"logs": rows[:intarg(query, "limit", 80)], "total": len(rows)}
    if name == "heartbeat.php":
        key["heartbeats"].append({"at": time.time(), "body": body})
        return {"ok": True, "diag": diag_of(key)}
    if name == "event.php":
        key["events"].append({"created_at": stamp(), "event_type": str(body.get("event_type") or "event"),
                              "severity": str(body.get("severity") or "info"),
                              "message": str(body.get("message") or "")})
        return {"ok": True}
    if name == "arc_status.php":
        return dict(state["arc"])
    if name == "diag.php":
        return diag_of(key)
    raise ApiError(404, "not found")


def claim(body):
    code = str(body.get("code") or "").strip()
    entry = state["codes"].get(code)
    if entry is None or entry["used"]:
        return {"ok": False, "message": "Pairing code not found or already used."}
    entry["used"] = True
    key_id = "lbk_" + secrets.token_hex(6)
    state["keys"][key_id] = {"key_id": key_id, "secret": secrets.token_urlsafe(24), "label": entry["label"],
                             "username": entry["username"], "created": time.time(),
                             "heartbeats": [], "events": []}
    k = state["keys"][key_id]
    return {"ok": True, "key_id": key_id, "secret": k["secret"], "label": k["label"],
            "message": "Paired to " + entry["username"]}


POST_ONLY = {"claim.php", "heartbeat.php", "event.php"}


class Handler(BaseHTTPRequestHandler):
    cookie = None

    def reply(self, status, payload, ctype="application/json"):
        data = (json.dumps(payload) if ctype == "application/json" else payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        if self.cookie:
            self.send_header("Set-Cookie", self.cookie)
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            return json.loads(raw or b"{}")
        except ValueError:
            raise ApiError(400, "body is not JSON")

    def handle_any(self, method):
        url = urlsplit(self.path)
        try:
            if url.path.startswith("/admin/") and method == "POST":
                return self.reply(200, run_admin(url.path, self.body()))
            if url.path == VERSION_FILE and method == "GET":
                v = state["version"]
                if v is None:
                    return self.reply(404, "not published\n", "text/plain")
                return self.reply(200, "versionName=%(versionName)s\nversionCode=%(versionCode)d\n" % v,
                                  "text/plain")
            if url.path == BOARD_PAGE and method == "GET":
                return self.board_page()
            if not url.path.startswith(API):
                raise ApiError(404, "not found")
            name = url.path[len(API):]
            if (method == "POST") != (name in POST_ONLY):
                raise ApiError(405, "method not allowed")
            body = self.body() if method == "POST" else {}
            if not isinstance(body, dict):
                raise ApiError(400, "body must be a JSON object")
            with lock:
                out = claim(body) if name == "claim.php" else keyed(self, name, parse_qs(url.query), body)
            self.reply(200, out)
        except ApiError as e:
            self.reply(e.status, {"ok": False, "error": e.error})

    def board_page(self):
        cookies = dict(p.strip().split("=", 1) for p in self.headers.get("Cookie", "").split(";") if "=" in p)
        with lock:
            key = state["keys"].get(state["sessions"].get(cookies.get(SESSION_COOKIE, ""), ""))
            rows = newest_first(state["messages"])[:50]
        if key is None:
            return self.reply(401, "<p>No board session: open the board through the app.</p>", "text/html")
        items = "".join("<li>%s · %s · %s</li>" % tuple(html.escape(r[f]) for f in ("created_at", "hub_name", "message")) for r in rows)
        self.reply(200, "<html><body><h1>LIVE board · %s</h1><ul>%s</ul></body></html>"
                   % (html.escape(key["username"]), items), "text/html")

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")


def main(argv):
    if len(argv) not in (2, 4) or (len(argv) == 4 and argv[2] != "--seed"):
        sys.exit("usage: python3 stubs/live_board_server.py PORT [--seed FILE]")
    if len(argv) == 4:
        with open(argv[3]) as f:
            for step in json.load(f):
                try:
                    print("seed", step["path"], json.dumps(run_admin(step["path"], step.get("body", {}))))
                except ApiError as e:
                    sys.exit("seed %s failed: %s" % (step["path"], e.error))
    server = ThreadingHTTPServer(("127.0.0.1", int(argv[1])), Handler)
    print("LIVE board stand-in on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main(sys.argv)
