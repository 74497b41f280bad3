#!/usr/bin/env python3
"""Writes the placeholder track data: one-second tones (8 kHz, 8-bit mono WAV) and the M3U lists in
each audio screen's asset folder and, given a folder, the remote and live tracks served from
http://localhost:8080/ with the live stream's SHOUTcast status page, 7.html.

    python3 scripts/make-audio.py [REMOTE_FOLDER]
"""
import math
import os
import struct
import sys

RATE = 8000
SCREENS = ["375877", "416626", "416663", "416731", "416740", "416745", "416749"]
# Screens whose track list ends in an M3U playlist of two more tones.
EXPANDABLE = {"416626", "416663", "416740", "416745", "416749"}


def tone(path, hertz, seconds=1.0):
    count = int(RATE * seconds)
    samples = bytes(int(128 + 80 * math.sin(2 * math.pi * hertz * i / RATE)) for i in range(count))
    header = b"RIFF" + struct.pack("<I", 36 + count) + b"WAVE"
    header += b"fmt " + struct.pack("<IHHIIHH", 16, 1, 1, RATE, RATE, 1, 8)
    header += b"data" + struct.pack("<I", count)
    with open(path, "wb") as out:
        out.write(header + samples)


def main():
    base = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets")
    for index, screen in enumerate(SCREENS):
        folder = os.path.join(base, "Audio" + screen, "playlist_837004_750743_" + screen)
        os.makedirs(folder, exist_ok=True)
        hertz = 220 + 110 * index
        tone(os.path.join(folder, "tone-1.wav"), hertz)
        tone(os.path.join(folder, "tone-2.wav"), hertz * 5 / 4)
        if screen in EXPANDABLE:
            tone(os.path.join(folder, "more-1.wav"), hertz * 3 / 2)
            tone(os.path.join(folder, "more-2.wav"), hertz * 2)
            with open(os.path.join(folder, "more.m3u"), "w") as out:
                out.write("#EXTM3U\n#EXTINF:1,More tone 1\nmore-1.wav\n#EXTINF:1,More tone 2\nmore-2.wav\n")
    if len(sys.argv) > 1:
        remote = sys.argv[1]
        os.makedirs(remote, exist_ok=True)
        for index, screen in enumerate(SCREENS):
            tone(os.path.join(remote, "audio" + screen + ".wav"), 330 + 110 * index, 3)
        tone(os.path.join(remote, "live.wav"), 440, 60)
        with open(os.path.join(remote, "7.html"), "w") as out:
            out.write("<html><body>1,1,1,10,1,64,Placeholder live tone</body></html>")


main()
