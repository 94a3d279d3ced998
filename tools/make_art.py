#!/usr/bin/env python3
"""Writes the placeholder art and sound into src/main/resources: a blank PNG for every image of
TrackResources.resourcePaths (transparent, or one flat opaque grey where the race draws it as its
ground), an empty MIDI file for every .mid, and the tables Gfx reads: /image.bin, /animdata.bin,
/color.bin (layouts in Gfx.java)."""
import os, re, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
SRC = os.path.join(ROOT, 'src/main/java/unnamed')
OUT = os.path.join(ROOT, 'src/main/resources')

paths = re.findall(r'"(/[^"]*)"', open(os.path.join(SRC, 'TrackResources.java')).read())
icon_src = open(os.path.join(SRC, 'IconTable.java')).read()
slots = [int(v) for v in re.findall(r'-?\d+', icon_src[icon_src.index('{', icon_src.index('frameIds')):])]

# Image sizes where the code fixes them; else the size in the name; else 16x16.
SIZES = {1: (32, 16), 2: (30, 30), 3: (30, 30), 8: (30, 30), 113: (16, 16), 209: (14, 14),
         103: (80, 30),                          # drawn as an 80x30 region (nitro banner)
         119: (30, 30), 120: (30, 30), 121: (30, 30),  # drawn as 30x30 regions
         114: (240, 320), 213: (240, 320),       # menu backdrop; ui.png backs every frame set
         211: (512, 64),                         # road rows: 64, normal + mirrored half per row
         124: (100, 50), 125: (100, 50), 126: (100, 50)}
for i in range(85, 93):
    SIZES[i] = (340, 8)                          # verges: the screen width past any edge cut (<= 100)
for i in (200, 205, 206, 207):
    SIZES[i] = (240, 64)                         # skylines
for i in range(201, 205):
    SIZES[i] = (240, 32)                         # skyline foregrounds
# The race's ground (OverlayScene.loadResources): road, dark and light verges, skylines and their
# foregrounds cover the last frame, so each is one opaque grey.
GROUND = {211: 0x505050}
for i in (85, 91, 87, 89):
    GROUND[i], GROUND[i + 1] = 0x787878, 0x909090
for i in (200, 205, 206, 207):
    GROUND[i] = 0x3C4450
for i in range(201, 205):
    GROUND[i] = 0x2C3038


def png(w, h, rgb=None):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    pixel = b'\0' * 4 if rgb is None else struct.pack('>I', rgb << 8 | 0xFF)
    raw = (b'\0' + pixel * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


MIDI = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
        + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00')

# Frame sets: id -> (frames, w, h, dx, dy, ms per frame, points of frame f or None)
DEFAULT = (8, 24, 24, 0, 0, 100, None)
SETS = {151: (1, 120, 40, -60, -20, 100, None), 171: (6, 24, 24, -12, -12, 60, None),
        191: (8, 120, 20, -60, -10, 150, None), 200: (1, 48, 16, 0, 0, 100, None),
        203: (4, 60, 30, -30, 0, 800, None), 204: (1, 12, 12, -6, -12, 100, None),
        207: (1, 112, 56, 0, 0, 100, None), 210: (1, 0, 0, 0, 0, 100, None),
        260: (1, 240, 32, 0, 0, 100, None), 261: (1, 240, 320, 0, 0, 100, lambda f: [(120, 40)]),
        262: (1, 240, 320, 0, 0, 100, None), 269: (1, 240, 16, 0, 0, 100, None),
        271: (1, 240, 320, 0, 0, 100, None), 272: (8, 32, 32, 0, 0, 100, None),
        276: (1, 240, 42, 0, 0, 100, None), 281: (4, 24, 24, 0, 0, 120, None),
        284: (4, 24, 24, 0, 0, 80, None), 285: (4, 24, 24, 0, 0, 80, None),
        286: (10, 80, 40, 0, 0, 100, None), 300: (1, 40, 40, 0, 0, 100, None),
        301: (4, 16, 16, 0, 0, 120, None), 302: (1, 80, 40, 0, 0, 100, lambda f: [(40, 30), (70, 4)]),
        303: (1, 80, 40, 0, 0, 100, None), 307: (1, 16, 16, 0, 0, 100, None),
        308: (1, 120, 30, -60, -15, 100, lambda f: [(0, -13), (-50, 2), (50, 10)]),
        309: (1, 6, 8, 0, 0, 100, None), 312: (10, 24, 24, 0, 0, 100, None),
        313: (1, 240, 16, 0, 0, 100, None),
        # career map: frame = tier (+ tier count when locked), point = event position on the map
        314: (16, 224, 224, 0, 0, 100,
              lambda f: [(20 + r % 6 * 36, 20 + f % 8 * 24 + r // 6 * 12) for r in range(16)]),
        315: (4, 16, 16, -8, -8, 150, None), 316: (5, 8, 8, -4, -4, 100, None),
        317: (18, 16, 16, 0, 0, 100, None), 318: (1, 8, 8, 0, 0, 100, None),
        321: (1, 8, 10, 0, 0, 100, None)}
for i in range(287, 300):
    SETS[i] = (8, 12, 10, 0, 0, 100, None)
for i in range(324, 330):
    SETS[i] = (1, 32, 32, 0, 0, 100, None)
# Car frame sets that IdTable points at: body by camera angle, select picture, road sprite (point 0:
# where an attached animation sits), then police/traffic road sprites and nitro flames (437-443).
for i in range(340, 437):
    SETS[i] = (8, 40, 24, -20, -24, 100, lambda f: [(0, -24)])
for i in range(349, 437, 11):
    SETS[i] = (1, 112, 56, 0, 0, 100, None)
SET_COUNT = 444

# Palette: 128 colours, grey unless the code's use gives one.
COLORS = {0: 0x000000, 4: 0x404040, 81: 0xFFCC00, 84: 0xFFCC00, 88: 0x303030, 89: 0xFF6600,
          90: 0x606060, 96: 0x8090A0, 98: 0x202830, 100: 0xFF9900, 102: 0x33CC33, 103: 0x505050,
          106: 0xFFFFFF, 108: 0x404850, 110: 0x1A2028, 112: 0x8899AA, 113: 0x607080,
          114: 0x8899AA, 115: 0x2A3440, 117: 0x36404C, 118: 0xFFCC00, 120: 0x2A3440, 122: 0x8899AA}


def animdata():
    ui = slots.index(213)
    out = struct.pack('>h', SET_COUNT)
    for s in range(SET_COUNT):
        n, w, h, dx, dy, ms, pts = SETS.get(s, DEFAULT)
        out += struct.pack('>B', n)
        for f in range(n):
            p = pts(f) if pts else []
            out += struct.pack('>BBhhhhhhh', ui, len(p), 0, 0, w, h, dx, dy, ms)
            out += b''.join(struct.pack('>hh', x, y) for x, y in p)
    return out


def write(name, data):
    with open(os.path.join(OUT, name.lstrip('/')), 'wb') as f:
        f.write(data)


for i, p in enumerate(paths):
    if p.endswith('.png'):
        m = re.search(r'_(\d+)x(\d+)', p)
        write(p, png(*SIZES.get(i, (int(m.group(1)), int(m.group(2))) if m else (16, 16)), rgb=GROUND.get(i)))
    elif p.endswith('.mid'):
        write(p, MIDI)
write('/image.bin', struct.pack('>h', len(slots)) + b''.join(struct.pack('>h', s) for s in slots))
write('/animdata.bin', animdata())
write('/color.bin', struct.pack('>h', 128) + b''.join(struct.pack('>i', COLORS.get(i, 0x808080)) for i in range(128)))
