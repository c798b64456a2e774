"""Stand-in for the SDK's backend, for the example and the tests: a small working replacement, not the real service.

Usage: python3 stubs/server.py [PORT]   (port 0 or none picks a free port)
Serves the SDK endpoints (/config, /events/register, /metrics, /campaigns),
solid-colour PNGs under /images/RRGGBB.png, and /admin/state, /admin/widgets.
All replies are computed from data.json (next to this file) and in-memory state.
"""
import copy
import hashlib
import json
import os
import re
import signal
import struct
import sys
import threading
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")

# Keys of each data entry that are sent in /config (everything else stays on the server).
CONFIG_KEYS = {
    "flows": ["flowId", "triggerEvents", "flowType", "clientElementId", "userFilters",
              "repeatTrigger", "priority", "sessionLimitExempt", "labels"],
    "studies": ["studyId", "triggerEvents", "userFilters", "priority", "sessionLimitExempt"],
    "journeys": ["journeyId", "triggerEvents", "userFilters", "priority", "labels"],
    "stories": ["storyId", "triggerEvents", "userFilters", "priority"],
}
IMAGE_RE = re.compile(r"^/images/(?:[^?#]*/)?([0-9a-fA-F]{6})\.png$")


class State:
    """Everything the server holds; all access goes through the lock."""

    def __init__(self, data):
        self.lock = threading.Lock()
        self.data = data
        self.counter = 0
        self.widgets = []        # current widgets, in order
        self.versions = {}       # clientElementId -> version
        self.seen = {}           # userId -> {clientElementId: version last sent}
        self.events = list(data["settings"].get("events", []))
        self.config_requests = []
        self.registered = []
        self.metrics = []
        self.campaign_requests = []
        for w in data.get("widgets", []):
            self.put_widget(w)

    def put_widget(self, widget):
        self.counter += 1
        cid = widget.get("clientElementId")
        self.versions[cid] = self.counter
        for i, w in enumerate(self.widgets):
            if w.get("clientElementId") == cid:
                self.widgets[i] = widget
                return
        self.widgets.append(widget)

    def take_updated(self, user):
        """Widgets newer than what `user` last got; marks them seen."""
        seen = self.seen.setdefault(user, {})
        out = []
        for w in self.widgets:
            cid = w.get("clientElementId")
            if self.versions[cid] > seen.get(cid, 0):
                out.append(w)
                seen[cid] = self.versions[cid]
        return out


def bucket(text, mod):
    return int(hashlib.sha256(text.encode("utf-8")).hexdigest()[:8], 16) % mod


def feature_flag(flag, user):
    key = flag.get("key", "")
    in_target = bucket(f"{key}:{user}", 100) < flag.get("rolloutPercentage", 0)
    payload, variant_id = flag.get("payload", ""), ""
    variants = flag.get("variants") or []
    if in_target and flag.get("experimentType") == "multi-variate" and variants:
        total = sum(v.get("weight", 0) for v in variants)
        if total > 0:
            point, acc = bucket(f"{key}:{user}:variant", total), 0
            for v in variants:
                acc += v.get("weight", 0)
                if point < acc:
                    variant_id = v.get("variantId", "")
                    payload = v.get("payload", payload)
                    break
    return {"featureFlagId": flag.get("featureFlagId"), "key": key,
            "experimentType": flag.get("experimentType"), "inTargetGroup": in_target,
            "variantId": variant_id if in_target else "",
            "payload": payload if in_target else "", "userFilters": []}


def pick(entry, keys):
    return {k: copy.deepcopy(entry[k]) for k in keys if k in entry}


def png(rgb, size=16):
    def chunk(kind, body):
        return (struct.pack(">I", len(body)) + kind + body
                + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF))
    raw = (b"\x00" + rgb * size) * size
    ihdr = struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", ihdr)
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def with_base(value, base):
    if isinstance(value, str):
        return value.replace("{{base}}", base)
    if isinstance(value, list):
        return [with_base(v, base) for v in value]
    if isinstance(value, dict):
        return {k: with_base(v, base) for k, v in value.items()}
    return value


class BadRequest(Exception):
    pass


class Handler(BaseHTTPRequestHandler):
    state = None  # set in main()

    def log_message(self, *args):
        pass

    def send(self, status, body, ctype="application/json"):
        if ctype == "application/json":
            body = json.dumps(with_base(body, self.base())).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def base(self):
        return "http://127.0.0.1:%d" % self.server.server_address[1]

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            obj = json.loads(self.rfile.read(length).decode("utf-8"))
        except (ValueError, UnicodeDecodeError):
            raise BadRequest("bad JSON")
        if not isinstance(obj, dict):
            raise BadRequest("bad JSON")
        return obj

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        url = urlsplit(self.path)
        path, query = url.path, parse_qs(url.query)
        sdk = {("GET", "/config"): self.config, ("POST", "/events/register"): self.register,
               ("POST", "/metrics"): self.post_metrics, ("POST", "/campaigns"): self.campaigns}
        admin = {("GET", "/admin/state"): self.admin_state,
                 ("POST", "/admin/widgets"): self.admin_widgets}
        try:
            if (method, path) in sdk:
                if not self.headers.get("apiKey"):
                    return self.send(401, {"error": "missing apiKey"})
                result = sdk[(method, path)](query)
            elif (method, path) in admin:
                result = admin[(method, path)]()
            elif method == "GET" and path.startswith("/images/"):
                m = IMAGE_RE.match(path)
                if not m:
                    return self.send(404, {"error": "not found"})
                return self.send(200, png(bytes.fromhex(m.group(1))), "image/png")
            else:
                return self.send(404, {"error": "not found"})
        except BadRequest as e:
            return self.send(400, {"error": str(e)})
        self.send(200, {"data": result})

    # --- SDK endpoints ---

    def config(self, query):
        st, user = self.state, query.get("userId", [""])[0]
        data = st.data
        with st.lock:
            st.config_requests.append(user)
            settings = copy.deepcopy(data["settings"])
            settings["events"] = list(st.events)
            out = {"settings": settings}
            for kind, keys in CONFIG_KEYS.items():
                out[kind] = [pick(e, keys) for e in data.get(kind, [])]
            out["widgets"] = copy.deepcopy(st.widgets)
            st.take_updated(user)
        out["featureFlags"] = [feature_flag(f, user) for f in data.get("featureFlags", [])]
        return out

    def register(self, _query):
        body, st = self.body(), self.state
        event = body.get("event")
        if not isinstance(event, str) or not event:
            raise BadRequest("missing event")
        props = body.get("properties") or []
        with st.lock:
            st.registered.append({"userId": body.get("userId", ""), "event": event,
                                  "properties": list(props)})
            if event not in st.events:
                st.events.append(event)
        return {"event": event, "registered": True}

    def post_metrics(self, _query):
        body, st = self.body(), self.state
        metrics, user = body.get("metrics") or [], body.get("userId", "")
        if not isinstance(metrics, list):
            raise BadRequest("metrics must be a list")
        with st.lock:
            st.metrics.extend(dict(m, userId=user) if isinstance(m, dict) else
                              {"metric": m, "userId": user} for m in metrics)
            updated = copy.deepcopy(st.take_updated(user))
        return {"received": len(metrics), "updatedWidgets": updated}

    def campaigns(self, _query):
        body, st = self.body(), self.state
        with st.lock:
            st.campaign_requests.append(body)
        index = self.campaign_index()
        not_shown, not_entered, result = [], [], {"campaignType": "NONE"}
        for cand in body.get("campaigns") or []:
            cid = cand.get("campaignId") if isinstance(cand, dict) else None
            if cid not in index:
                continue
            kind, entry, journey_id = index[cid]
            if entry.get("controlGroup"):
                if kind == "flow":
                    not_shown.append(cid)
                elif kind == "journey":
                    not_entered.append(cid)
                continue
            result = self.campaign(kind, entry, journey_id)
            break
        if not_shown:
            result["newFlowsNotShown"] = not_shown
        if not_entered:
            result["newJourneysNotEntered"] = not_entered
        return result

    def campaign_index(self):
        data, index = self.state.data, {}
        for f in data.get("flows", []):
            index[f["flowId"]] = ("flow", f, None)
        for j in data.get("journeys", []):
            index[j["journeyId"]] = ("journey", j, None)
            if j.get("nextFlow"):
                index[j["nextFlow"]["flowId"]] = ("flow", j["nextFlow"], j["journeyId"])
        for s in data.get("studies", []):
            index[s["studyId"]] = ("study", s, None)
        for s in data.get("stories", []):
            index[s["storyId"]] = ("story", s, None)
        return index

    @staticmethod
    def campaign(kind, entry, journey_id):
        entry = copy.deepcopy(entry)
        if kind == "study":
            return {"campaignType": "STUDY",
                    "studyData": dict({"studyId": entry["studyId"]}, **entry.get("content", {}))}
        if kind == "flow":
            flow = {"flowId": entry["flowId"], "flowSteps": entry.get("steps", [])}
            if entry.get("labels"):
                flow["labels"] = entry["labels"]
            flow["triggerSource"] = "FE"
            if journey_id:
                flow["journeyId"] = journey_id
            return {"campaignType": "FLOW", "flowData": flow}
        if kind == "journey":
            nxt = {k: v for k, v in entry.get("nextFlow", {}).items() if k != "steps"}
            nxt["journeyId"] = entry["journeyId"]
            return {"campaignType": "JOURNEY", "journeyData": {"nextFlow": nxt}}
        content = entry.get("storyContent", {})
        return {"campaignType": "STORY",
                "storyData": {"storiesData": [content.get("story")],
                              "storySettings": content.get("storySettings"),
                              "slideIndex": content.get("slideIndex", 0)}}

    # --- admin endpoints ---

    def admin_state(self):
        st = self.state
        with st.lock:
            return copy.deepcopy({"configRequests": st.config_requests,
                                  "registeredEvents": st.registered, "metrics": st.metrics,
                                  "campaignRequests": st.campaign_requests,
                                  "widgets": st.widgets})

    def admin_widgets(self):
        widgets, st = self.body().get("widgets"), self.state
        if not isinstance(widgets, list) or not all(
                isinstance(w, dict) and w.get("clientElementId") for w in widgets):
            raise BadRequest("widgets must be a list of widgets with clientElementId")
        with st.lock:
            for w in widgets:
                st.put_widget(w)
            return {"widgets": copy.deepcopy(st.widgets)}


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 0
    with open(DATA_FILE, encoding="utf-8") as f:
        Handler.state = State(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True

    def stop(*_):
        threading.Thread(target=server.shutdown, daemon=True).start()

    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    print("listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
