#!/usr/bin/env python3
"""Stand-in for the stations' servers that src/main/res/values/arrays.xml points at.

Python 3 standard library only. Run: python3 stubs/stations/server.py [--port 8000] [--max 32]
It listens on localhost and makes every answer itself:
- each live stream as an endless WAV stream of a sine tone (8 kHz, mono, 16-bit), sent at about
  real-time speed; a connected client counts as a listener while it stays;
- /radio87142/stations.pls, /radio65618/stations.pls and /radio34387/stations.m3u, each naming
  two of its own streams, with titles;
- /7.html, the SHOUTcast v1 stats line from its own counts: listeners now, status, peak, max
  (the --max setting), unique client addresses, bitrate in kbps, title of the stream last opened;
- /radio65618/show.wav, a few seconds of tone as a WAV file to download;
- 404 for any other path.
Stop it with Ctrl-C, or kill its process.
"""
import argparse
import math
import struct
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

RATE = 8000  # samples per second; one sample is 2 bytes
BITRATE = RATE * 16 // 1000  # kbps
CHUNK = RATE // 10  # samples sent at a time: 0.1 s

# path -> (title, tone in Hz)
STREAMS = {
    "/radio87142/live": ("Station One", 440),
    "/radio87142/news": ("News", 494),
    "/radio87142/morning": ("Morning", 523),
    "/radio87142/evening": ("Evening", 587),
    "/radio34387/live": ("Station Two", 392),
    "/radio34387/rock": ("Rock", 659),
    "/radio34387/folk": ("Folk", 698),
    "/radio65618/live": ("Station Three", 349),
    "/radio65618/talk": ("Talk", 784),
    "/radio65618/music": ("Music", 880),
}

# path -> the streams it names
PLAYLISTS = {
    "/radio87142/stations.pls": ["/radio87142/morning", "/radio87142/evening"],
    "/radio34387/stations.m3u": ["/radio34387/rock", "/radio34387/folk"],
    "/radio65618/stations.pls": ["/radio65618/talk", "/radio65618/music"],
}

FILES = {
    "/radio65618/show.wav": (330, 5),  # tone in Hz, seconds
}


def wav_header(data_bytes):
    return (b"RIFF" + struct.pack("<I", min(36 + data_bytes, 0xFFFFFFFF)) + b"WAVE"
            + b"fmt " + struct.pack("<IHHIIHH", 16, 1, 1, RATE, RATE * 2, 2, 16)
            + b"data" + struct.pack("<I", data_bytes))


def tone(freq, seconds):
    """A whole number of seconds of a sine tone holds whole periods, so it loops without a click."""
    n = RATE * seconds
    return struct.pack("<%dh" % n, *(int(8000 * math.sin(2 * math.pi * freq * i / RATE)) for i in range(n)))


class State:
    def __init__(self, max_listeners):
        self.lock = threading.Lock()
        self.max = max_listeners
        self.clients = []  # address of each connected listener
        self.peak = 0
        self.title = ""

    def join(self, address, title):
        with self.lock:
            self.clients.append(address)
            self.peak = max(self.peak, len(self.clients))
            self.title = title

    def leave(self, address):
        with self.lock:
            self.clients.remove(address)

    def stats(self):
        with self.lock:
            return "%d,1,%d,%d,%d,%d,%s" % (len(self.clients), self.peak, self.max,
                                            len(set(self.clients)), BITRATE, self.title)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        path = self.path.split("?", 1)[0]
        if path in STREAMS:
            self.stream(*STREAMS[path])
        elif path in PLAYLISTS:
            self.playlist(path)
        elif path == "/7.html":
            self.send("text/html", ("<html><body>%s</body></html>" % self.server.state.stats()).encode("utf-8"))
        elif path in FILES:
            freq, seconds = FILES[path]
            data = tone(freq, seconds)
            self.send("audio/wav", wav_header(len(data)) + data)
        else:
            self.send_error(404)

    def send(self, content_type, body):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def playlist(self, path):
        base = "http://" + self.headers.get("Host", "localhost:%d" % self.server.server_port)
        names = [(base + p, STREAMS[p][0]) for p in PLAYLISTS[path]]
        if path.endswith(".pls"):
            lines = ["[playlist]"]
            for i, (url, title) in enumerate(names, 1):
                lines += ["File%d=%s" % (i, url), "Title%d=%s" % (i, title), "Length%d=-1" % i]
            lines += ["NumberOfEntries=%d" % len(names), "Version=2"]
            self.send("audio/x-scpls", ("\n".join(lines) + "\n").encode("utf-8"))
        else:
            lines = ["#EXTM3U"]
            for url, title in names:
                lines += ["#EXTINF:-1,%s" % title, url]
            self.send("audio/x-mpegurl", ("\n".join(lines) + "\n").encode("utf-8"))

    def stream(self, title, freq):
        # no Content-Length: the body ends when the client goes
        self.send_response(200)
        self.send_header("Content-Type", "audio/wav")
        self.send_header("icy-name", title)
        self.end_headers()
        second = tone(freq, 1)
        state = self.server.state
        state.join(self.client_address[0], title)
        try:
            self.wfile.write(wav_header(0xFFFFFFFF - 36))
            start = time.monotonic()
            sent = 0  # samples
            while True:
                offset = sent % RATE * 2
                self.wfile.write(second[offset:offset + CHUNK * 2])
                sent += CHUNK
                # a second ahead of real time at most
                delay = sent / RATE - 1 - (time.monotonic() - start)
                if delay > 0:
                    time.sleep(delay)
        except ConnectionError:
            pass
        finally:
            state.leave(self.client_address[0])

    def log_message(self, format, *args):
        pass  # quiet: it shares the terminal with the program


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the stations' servers.")
    parser.add_argument("--port", type=int, default=8000)
    parser.add_argument("--max", type=int, default=32, help="max listeners shown on /7.html")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.state = State(args.max)
    print("stations stand-in on http://localhost:%d/" % args.port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
