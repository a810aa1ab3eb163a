#!/usr/bin/env python3
"""Rebuilds the resource pack, src/main/resources/resource.bin and its placeholder images.

Pack: a table of 16-bit little-endian chunk offsets, then chunks that each begin with a flags
byte. Chunks 0-58 are sprites (flags, frame count, row divisor; the image is /rNNNN.png, octal
index), 59-63 the string tables of language banks 0-4 (a table of 16-bit offsets of strings
0-113, then the strings), 64-68 the sounds. The art and sounds are missing: each image is one
flat colour, each sound a few placeholder bytes. Run from the project's root.
"""
import os, struct, zlib

OUT = "src/main/resources"
LANGS = ["en", "fr", "de", "es", "it"]
STRINGS = 114

# index: (frame width, frame height, frames, rows); the colour comes from COLOURS or the index
SPRITES = dict([(0, (36, 48, 6, 1)), (1, (36, 48, 6, 1)), (2, (36, 48, 6, 1)), (7, (36, 48, 6, 1)),
                (3, (176, 120, 1, 1)), (4, (176, 120, 1, 1)), (5, (176, 120, 1, 1)), (6, (176, 120, 1, 1)),
                (8, (176, 60, 1, 2)), (24, (176, 60, 1, 2)), (25, (176, 60, 1, 2)),
                (9, (176, 40, 1, 2)), (16, (176, 40, 1, 2)), (17, (176, 40, 1, 2)),
                (10, (176, 50, 1, 2)), (11, (176, 50, 1, 2)), (12, (176, 50, 1, 2)),
                (13, (176, 220, 1, 1)), (14, (176, 220, 1, 1)), (15, (176, 220, 1, 1)),
                (20, (176, 64, 1, 1)), (21, (176, 64, 1, 1)), (52, (176, 64, 1, 1)), (53, (16, 32, 1, 1)),
                (18, (8, 10, 3, 1)), (19, (10, 8, 3, 2)), (31, (6, 8, 5, 1)), (34, (12, 8, 6, 1)),
                (22, (176, 30, 1, 1)), (23, (176, 220, 1, 1)), (35, (176, 30, 1, 1)),
                (26, (16, 16, 2, 1)), (27, (16, 16, 2, 1)), (28, (16, 16, 2, 1)), (29, (16, 16, 2, 1)),
                (30, (16, 16, 2, 1)), (32, (8, 8, 1, 1)), (33, (16, 16, 1, 1)), (38, (8, 8, 1, 1)),
                (36, (120, 80, 1, 1)), (37, (120, 60, 1, 1)), (39, (16, 16, 4, 1)), (40, (12, 6, 2, 1)),
                (41, (30, 14, 1, 1)), (42, (30, 14, 1, 1)), (43, (30, 14, 1, 1)),
                (44, (24, 40, 1, 1)), (45, (24, 40, 1, 1)), (46, (24, 40, 1, 1)), (47, (24, 40, 1, 1)),
                (48, (24, 40, 1, 1)), (49, (24, 40, 1, 1)), (50, (24, 40, 1, 1)), (51, (24, 40, 1, 1)),
                (54, (40, 40, 1, 1)), (55, (40, 10, 1, 1)), (56, (140, 90, 1, 1)),
                (57, (6, 8, 32, 5)), (58, (6, 8, 32, 5))])

COLOURS = {57: (20, 20, 60), 58: (200, 20, 20), 13: (120, 90, 60), 14: (150, 120, 80), 15: (90, 70, 50),
           20: (90, 90, 90), 21: (80, 80, 80), 52: (100, 100, 100), 53: (230, 230, 230), 23: (30, 30, 30),
           56: (240, 180, 40), 36: (220, 40, 40), 37: (40, 40, 220), 22: (60, 60, 60), 35: (60, 60, 60)}


def png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\0" + bytes(rgb) * width
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


def strings(lang):
    texts = [""] * STRINGS
    with open("src/pack/strings/%s.txt" % lang, encoding="ascii") as f:
        for line in f:
            line = line.rstrip("\n")
            if line and not line.startswith("#"):
                n, text = line.split("\t", 1)
                texts[int(n)] = text.replace("\\n", "\n")
    data = [t.encode("ascii") for t in texts]
    offsets, pos = [], 2 * (STRINGS + 1)
    for d in data:
        offsets.append(pos)
        pos += len(d)
    offsets.append(pos)
    return struct.pack("<%dH" % len(offsets), *offsets) + b"".join(data)


chunks = []
for i in range(59):
    w, h, frames, rows = SPRITES[i]
    colour = COLOURS.get(i, ((i * 67) % 200 + 30, (i * 131) % 200 + 30, (i * 29) % 200 + 30))
    with open("%s/r%04o.png" % (OUT, i), "wb") as f:
        f.write(png(w * frames, h * rows, colour))
    chunks.append(bytes([0, frames, rows]))
chunks += [b"\0" + strings(lang) for lang in LANGS]
chunks += [b"\0" + bytes([2, 0, 0, 0]) for _ in range(5)]

table = 2 * (len(chunks) + 1)
offsets = [table]
for c in chunks:
    offsets.append(offsets[-1] + len(c))
assert offsets[-1] < 0x10000
with open(OUT + "/resource.bin", "wb") as f:
    f.write(struct.pack("<%dH" % len(offsets), *offsets) + b"".join(chunks))
