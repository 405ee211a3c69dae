#!/usr/bin/env python3
"""Local stand-in for the servers the app talks to; none of them can be had here.

One HTTP server on 127.0.0.1 (port from the first argument), Python standard library only:
  * relay site / custom OpenAI-style TTS: POST /v1/audio/speech -> real speech from Debian's espeak-ng (WAV)
  * MiMo-style TTS: POST /v1/chat/completions with an "audio" object -> the same WAV, base64
  * LLM endpoint (UI translation): POST /v1/chat/completions without "audio" -> a plain stand-in that
    marks each value of the JSON object it was sent with its target language, e.g. "[en] 原文"
  * LiveTalking GPU renderer (not rebuilt): POST /humanaudio and POST /human -> 200 for a positive
    session id and non-empty audio/text, logged
  * cloud server: POST /api/danmaku/resolve-link (live-room link resolver), POST /api/i18n/translate (a plain
    stand-in for the translation service), POST /api/sdk/ad-reward (stand-in for the ad network's reward
    callback: points kept per target in memory)
  * relay site: POST /api/pay/create -> a billing stand-in that always answers unpaid; no payment is taken
"""
import base64
import json
import os
import re
import subprocess
import sys
import tempfile
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse

POINTS = {}
PLATFORMS = [("douyin", "douyin", "抖音直播"), ("bilibili", "bilibili", "B站直播"), ("b23.tv", "bilibili", "B站直播"),
             ("kuaishou", "kuaishou", "快手直播"), ("tiktok", "tiktok", "TikTok Live"),
             ("youtube", "youtube", "YouTube Live"), ("youtu.be", "youtube", "YouTube Live")]


def log(*parts):
    print("[stub]", *parts, file=sys.stderr, flush=True)


def espeak_wav(text, lang):
    voice = "cmn" if (lang or "zh").startswith("zh") else (lang or "en")
    with tempfile.NamedTemporaryFile(suffix=".wav", delete=False) as tmp:
        path = tmp.name
    try:
        subprocess.run(["espeak-ng", "-v", voice, "-w", path, text], check=True, timeout=60)
        with open(path, "rb") as f:
            return f.read()
    finally:
        os.unlink(path)


def mark(values, lang):
    return {k: "[%s] %s" % (lang, v) for k, v in values.items()}


def resolve_link(share_text):
    text = share_text.strip()
    link = re.search(r"https?://[^\s\u4e00-\u9fff\"'<>）)】]+", text)
    if link:
        url = link.group(0)
        host = (urlparse(url).hostname or "").lower()
        platform, label = next(((p, l) for key, p, l in PLATFORMS if key in host), ("generic_live", "直播间"))
        room = re.search(r"/(\d{3,})", urlparse(url).path)
        return {"ok": True, "platform": platform, "platform_label": label,
                "room_id": room.group(1) if room else "", "live_url": url}
    room = re.search(r"\d{3,}", text)
    if room:
        rid = room.group(0)
        if len(rid) >= 9:
            return {"ok": True, "platform": "douyin", "platform_label": "抖音直播", "room_id": rid,
                    "live_url": "https://live.douyin.com/" + rid}
        return {"ok": True, "platform": "bilibili", "platform_label": "B站直播", "room_id": rid,
                "live_url": "https://live.bilibili.com/" + rid}
    return {"ok": False, "message": "没有找到直播间链接或房间号，请粘贴完整的分享口令"}


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, ctype="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def bearer(self):
        auth = self.headers.get("Authorization", "")
        return auth.startswith("Bearer ") and auth[7:].strip() != ""

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        path = urlparse(self.path).path
        log("POST", path, len(raw), "bytes")
        if path == "/humanaudio":
            return self.human_audio(raw)
        try:
            req = json.loads(raw or b"{}")
        except ValueError:
            return self.send(400, {"ok": False, "message": "invalid json"})
        if path.endswith("/v1/audio/speech"):
            if not self.bearer():
                return self.send(401, {"error": "missing bearer key"})
            text = str(req.get("input", "")).strip()
            if not text:
                return self.send(400, {"error": "empty input"})
            log("tts", req.get("model"), req.get("voice"), req.get("lang"), str(req.get("reference_audio", ""))[:24], text)
            return self.send(200, espeak_wav(text, req.get("lang")), "audio/wav")
        if path.endswith("/v1/chat/completions"):
            if not self.bearer():
                return self.send(401, {"error": "missing bearer key"})
            messages = req.get("messages") or [{}]
            content = str(messages[-1].get("content", ""))
            if "audio" in req:
                log("mimo tts", req.get("model"), content)
                data = base64.b64encode(espeak_wav(content, "zh" if re.search("[\u4e00-\u9fff]", content) else "en"))
                message = {"role": "assistant", "content": "", "audio": {"data": data.decode("ascii")}}
            else:
                system = str(messages[0].get("content", ""))
                found = re.search(r"\(([A-Za-z-]+)\)", system)
                lang = found.group(1) if found else "en"
                message = {"role": "assistant", "content": json.dumps(mark(json.loads(content), lang), ensure_ascii=False)}
            return self.send(200, {"choices": [{"index": 0, "message": message}]})
        if path == "/human":
            ok = int(req.get("sessionid") or 0) > 0 and str(req.get("text", "")).strip() != ""
            log("livetalking text", req.get("sessionid"), req.get("type"), req.get("text"))
            return self.send(200 if ok else 400, {"code": 0 if ok else 1})
        if path == "/api/danmaku/resolve-link":
            return self.send(200, resolve_link(str(req.get("share_text", ""))))
        if path == "/api/i18n/translate":
            lang = str(req.get("target_lang", "en"))
            return self.send(200, {"translations": mark({t: t for t in req.get("texts", [])}, lang)})
        if path == "/api/sdk/ad-reward":
            target = str(req.get("target", "")).strip()
            if not target:
                return self.send(200, {"ok": False, "message": "未登录：请先填写手机号或中转站子密钥"})
            POINTS[target] = POINTS.get(target, 0) + int(req.get("reward_points") or 0)
            return self.send(200, {"ok": True, "remaining_points": POINTS[target],
                                   "message": "广告奖励已到账 +%d，当前算力点 %d" % (int(req.get("reward_points") or 0), POINTS[target])})
        if path == "/api/pay/create":
            return self.send(200, {"ok": False, "message": "本地替身不收款：未创建支付订单，算力点未增加"})
        self.send(404, {"ok": False, "message": "unknown route " + path})

    def human_audio(self, raw):
        msg = BytesParser(policy=HTTP).parsebytes(
            b"Content-Type: " + self.headers.get("Content-Type", "").encode() + b"\r\n\r\n" + raw)
        fields = {part.get_param("name", header="content-disposition"): part.get_payload(decode=True) or b""
                  for part in msg.iter_parts()} if msg.is_multipart() else {}
        session = fields.get("sessionid", b"0").decode().strip()
        audio = fields.get("file", b"")
        ok = session.isdigit() and int(session) > 0 and len(audio) > 0
        log("livetalking audio", session, len(audio), "bytes")
        self.send(200 if ok else 400, {"code": 0 if ok else 1})

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    log("listening on 127.0.0.1:%d" % port)
    server.serve_forever()
