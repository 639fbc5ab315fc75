#!/usr/bin/env python3
"""Stand-in for a Jellyfin server, for trying the app on this machine (tests use MockWebServer).

Answers only the requests that the app's JellyfinApi makes, computed from the request and from
library.json beside this file: login, items (filtered by type, parent and search term, paged),
views, episodes, live TV channels, PlaybackInfo, and media (every stream is media/sample.ts, every
image media/placeholder.png, master.m3u8 an HLS playlist over the clip, a plain stand-in for a
transcoder). API calls need the token from the login; media needs none.

    python3 stubs/jellyfin/server.py [--port 8096]      (listens on 127.0.0.1 only)
"""
import argparse
import json
import os
import re
import uuid
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "library.json"), encoding="utf-8") as f:
    LIB = json.load(f)
USER = LIB["User"]
ITEMS = {i["Id"]: i for i in LIB["Items"]}
for lib in LIB["Libraries"]:
    ITEMS[lib["Id"]] = dict(lib, Type="CollectionFolder")
for ch in LIB["Channels"]:
    ITEMS[ch["Id"]] = dict(ch, Type="TvChannel")
TOKENS = set()
CLIP_SECONDS = 6


def media(name):
    with open(os.path.join(HERE, "media", name), "rb") as f:
        return f.read()


def public(item):
    """The item as the API shows it: without its library-file extras, with image tags and UserData."""
    out = {k: v for k, v in item.items() if k not in ("DateCreated",)}
    tag = "%08x" % zlib.crc32(item["Id"].encode())
    out.setdefault("ImageTags", {"Primary": "p" + tag})
    if item["Type"] in ("Movie", "Series", "Video"):
        out.setdefault("BackdropImageTags", ["b" + tag])
    out.setdefault("UserData", {"PlaybackPositionTicks": 0, "Played": False})
    return out


def under(item, parent_id, recursive):
    p = item.get("ParentId")
    while p:
        if p == parent_id:
            return True
        if not recursive:
            return False
        p = ITEMS.get(p, {}).get("ParentId")
    return False


def page(items, q):
    start = int(q.get("StartIndex", ["0"])[0])
    limit = int(q.get("Limit", [str(len(items))])[0])
    return {"Items": [public(i) for i in items[start:start + limit]], "TotalRecordCount": len(items),
            "StartIndex": start}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, code, body=b"", ctype="application/json"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def authorized(self, q):
        m = re.search(r'Token="([^"]*)"', self.headers.get("Authorization", ""))
        token = m.group(1) if m else (q.get("ApiKey") or q.get("api_key") or [""])[0]
        return token in TOKENS

    def do_GET(self):
        url = urlparse(self.path)
        q = parse_qs(url.query)
        path = url.path.rstrip("/")
        if re.fullmatch(r"/Items/[^/]+/Images/(Primary|Backdrop)", path):
            return self.send(200, media("placeholder.png"), "image/png")
        if re.fullmatch(r"/Videos/[^/]+/stream(\.ts)?", path):
            return self.send(200, media("sample.ts"), "video/mp2t")
        m = re.fullmatch(r"/Videos/([^/]+)/master\.m3u8", path)
        if m:
            playlist = ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:%d\n#EXT-X-MEDIA-SEQUENCE:0\n"
                        "#EXTINF:%d.0,\nstream.ts?Static=true\n#EXT-X-ENDLIST\n") % (CLIP_SECONDS, CLIP_SECONDS)
            return self.send(200, playlist.encode(), "application/vnd.apple.mpegurl")
        if path == "/web/cyvilia-livetv-groups.json":
            return self.send(200, LIB.get("WebGroups", {}))
        if not self.authorized(q):
            return self.send(401, {"message": "Unauthorized"})
        users = r"/Users/" + re.escape(USER["Id"])
        if path == users + "/Views":
            return self.send(200, page([ITEMS[lib["Id"]] for lib in LIB["Libraries"]], {}))
        if path == users + "/Items/Resume":
            items = [i for i in LIB["Items"] if i.get("UserData", {}).get("PlaybackPositionTicks", 0) > 0]
            items.sort(key=lambda i: i["UserData"].get("LastPlayedDate", ""), reverse=True)
            return self.send(200, page(items, q))
        if path == users + "/Items/Latest":
            types = q.get("IncludeItemTypes", ["Movie,Series"])[0].split(",")
            items = sorted((i for i in LIB["Items"] if i["Type"] in types and "DateCreated" in i),
                           key=lambda i: i["DateCreated"], reverse=True)
            limit = int(q.get("Limit", ["20"])[0])
            return self.send(200, [public(i) for i in items[:limit]])
        if path == users + "/Items":
            items = list(ITEMS.values())
            if "IncludeItemTypes" in q:
                types = q["IncludeItemTypes"][0].split(",")
                items = [i for i in items if i["Type"] in types]
            recursive = q.get("Recursive", ["false"])[0].lower() == "true"
            if "ParentId" in q:
                items = [i for i in items if under(i, q["ParentId"][0], recursive)]
            elif not recursive:
                items = [ITEMS[lib["Id"]] for lib in LIB["Libraries"]]
            if "SearchTerm" in q:
                term = q["SearchTerm"][0].lower()
                items = [i for i in items if term in i["Name"].lower()]
            items.sort(key=lambda i: i["Name"].lower())
            return self.send(200, page(items, q))
        m = re.fullmatch(users + r"/Items/([^/]+)", path)
        if m:
            item = ITEMS.get(m.group(1))
            return self.send(200, public(item)) if item else self.send(404, {"message": "Item not found"})
        m = re.fullmatch(r"/Shows/([^/]+)/Episodes", path)
        if m:
            if ITEMS.get(m.group(1), {}).get("Type") != "Series":
                return self.send(404, {"message": "Series not found"})
            eps = [i for i in LIB["Items"] if i["Type"] == "Episode" and i.get("SeriesId") == m.group(1)]
            eps.sort(key=lambda i: (i.get("ParentIndexNumber", 0), i.get("IndexNumber", 0)))
            return self.send(200, page(eps, {}))
        if path == "/LiveTv/Channels":
            return self.send(200, page([ITEMS[c["Id"]] for c in LIB["Channels"]], q))
        self.send(404, {"message": "Not found"})

    def do_POST(self):
        url = urlparse(self.path)
        q = parse_qs(url.query)
        length = int(self.headers.get("Content-Length", "0"))
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return self.send(400, {"message": "Invalid JSON"})
        if url.path == "/Users/AuthenticateByName":
            if body.get("Username") != USER["Name"] or body.get("Pw") != USER["Password"]:
                return self.send(401, {"message": "Invalid username or password"})
            token = uuid.uuid4().hex
            TOKENS.add(token)
            return self.send(200, {"AccessToken": token, "User": {"Id": USER["Id"], "Name": USER["Name"]},
                                   "ServerId": "cyvilia-stand-in"})
        if not self.authorized(q):
            return self.send(401, {"message": "Unauthorized"})
        m = re.fullmatch(r"/Items/([^/]+)/PlaybackInfo", url.path)
        if m and m.group(1) in ITEMS:
            item_id = m.group(1)
            session = uuid.uuid4().hex
            direct = body.get("EnableDirectPlay", True)
            source = {"Id": item_id, "Container": "ts", "Protocol": "Http",
                      "SupportsDirectPlay": direct, "SupportsDirectStream": body.get("EnableDirectStream", True)}
            if ITEMS[item_id]["Type"] == "TvChannel":
                source["LiveStreamId"] = "live-" + session[:8]
            if direct:
                source["DirectStreamUrl"] = "/Videos/%s/stream?Static=true&MediaSourceId=%s" % (item_id, item_id)
            else:
                source["TranscodingUrl"] = ("/Videos/%s/master.m3u8?MediaSourceId=%s&PlaySessionId=%s"
                                            "&VideoCodec=h264&AudioCodec=aac" % (item_id, item_id, session))
            return self.send(200, {"MediaSources": [source], "PlaySessionId": session})
        self.send(404, {"message": "Not found"})

    def log_message(self, fmt, *args):
        print("jellyfin stand-in: " + fmt % args, flush=True)


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=8096)
    port = ap.parse_args().port
    print("jellyfin stand-in on http://127.0.0.1:%d (user %s)" % (port, USER["Name"]), flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()


if __name__ == "__main__":
    main()
