#!/usr/bin/env python3
"""Writes the game data files into src/main/resources, big-endian as DataInputStream reads them.

The id tables are read from the interfaces in src/main/java/unnamed; the files store indexes
into them. Positions and speeds are 16.16 fixed point; one world unit is 65536.
"""
import math
import os
import re
import struct

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, 'src', 'main', 'java', 'unnamed')
OUT = os.path.join(ROOT, 'src', 'main', 'resources')


def java_array(cls, field):
    text = open(os.path.join(SRC, cls + '.java')).read()
    text = re.sub(r'//[^\n]*|/\*.*?\*/', '', text, flags=re.S)
    body = re.search(r'\b%s\s*=\s*\{([^}]*)\}' % field, text).group(1)
    return [int(v) for v in body.split(',') if v.strip()]


PATHS = re.findall(r'"(/[^"]*)"', open(os.path.join(SRC, 'TrackResources.java')).read())
ID = java_array('IdTable', 'ids')
BYTE = java_array('ByteTable', 'tunerTextIds')
SIZE = java_array('SizeTable', 'trackNameIds')
INPUT = java_array('Input', 'ids')
CODE = java_array('CodeTable', 'ids')
PORTRAIT_IDS = java_array('CodeTable', 'portraitIds')
LINE_TEXT_IDS = java_array('CodeTable', 'lineTextIds')
OPPONENTS = java_array('CodeTable', 'opponentIds')
VALUES = java_array('Tables', 'values')


def fx(v):
    return int(round(v * 65536))


class Out:
    def __init__(self):
        self.data = bytearray()

    def put(self, fmt, *values):
        self.data += struct.pack('>' + fmt, *values)

    def save(self, path):
        with open(os.path.join(OUT, path.lstrip('/')), 'wb') as f:
            f.write(self.data)


# ---- cars.bin: 13 cars, 6 gears each -------------------------------------------------------
# Cars 0 to 7 are the player cars (7 is the bonus car), 8 the police car, 9 to 12 traffic.
# (art, name text id: the maker, id text id: the model, price, upgrade price factor, flags, top speed,
# grip). Car lists show the two side by side; the id text is the car's menu item, one per car.
# Flags: 1 starter car, 8 traffic pool. The bonus car's price is 0: the dealer never lists it, and
# the store charges for it (GameScene.trySpend) before purchaseCar takes this price as well.
CARS = [
    ('volkswagen_golf_r32', 580, 500, 8000, 1.0, 1, 12.0, 1.00),
    ('nissan_350z_z33', 581, 501, 10000, 1.25, 0, 12.5, 1.05),
    ('audi_rs4', 582, 502, 15000, 1.5, 0, 13.0, 1.10),
    ('bmw_e92_m3', 583, 503, 25000, 1.75, 0, 13.5, 1.12),
    ('shelby_gt500kr', 584, 504, 35000, 2.0, 0, 14.0, 1.10),
    ('mercedesbenz_sl65_amg', 585, 505, 50000, 2.5, 0, 14.5, 1.15),
    ('nissan_gtr_r35', 581, 506, 70000, 3.0, 0, 15.0, 1.25),
    ('porsche_911_turbo', 586, 507, 0, 3.5, 0, 16.0, 1.30),
    ('cop_standard_00', 587, 508, 100000, 1.0, 0, 15.0, 1.20),
    ('sedan_00', 588, 509, 110000, 1.0, 8, 8.0, 0.90),
    ('civ_wrx_00', 588, 510, 120000, 1.0, 8, 9.0, 0.90),
    ('civ_lexus_00', 588, 511, 130000, 1.0, 8, 8.5, 0.90),
    ('civ_hatch_00', 588, 512, 140000, 1.0, 8, 8.0, 0.90),
]
GEAR_SPEED = [0.28, 0.44, 0.60, 0.74, 0.87, 1.0]
GEAR_RATIO = [2.0, 1.6, 1.3, 1.05, 0.85, 0.7]
NITRO = [-1, 437, 438, 439, 440, 441, 442, 443, -1]
# Steering of the player's car (16.16): rate the wheel turns in, full lock at speed ratio 1.0
# (the car turns by an eighth of it, in radians), rate it returns to centre.
STEER_RATE, STEER_RANGE, STEER_RETURN = 6.0, 1.0, 6.0


def car_masks(i):
    """Preload masks >> 16 (GameCanvas.preloadTable groups from bit 16 on): the player's own car,
    the car as an opponent, police or traffic. Traffic cars need their front sprite too."""
    if i < 8:
        return 1 << (2 * i), 1 << (2 * i + 1)
    mask = 1 << 16 if i == 8 else 3 << (17 + 2 * (i - 9))
    return mask, mask


def car_frames(i):
    """Road sprite, front road sprite, select picture, body frames by camera angle."""
    if i < 8:
        base = 340 + 11 * i
        return base + 10, base + 10, base + 9, list(range(base, base + 9))
    rear = 428 if i == 8 else 429 + 2 * (i - 9)
    front = rear if i == 8 else rear + 1
    return rear, front, rear, [rear] * 9


def write_cars():
    out = Out()
    out.put('B', len(CARS))
    for i, (art, name, model, price, factor, flags, top, grip) in enumerate(CARS):
        image = PATHS.index(('/car_%s_select.png' if i < 8 else '/car_%s.png') % art)
        road, front, select, body = car_frames(i)
        ix = ID.index
        out.put('BBB', ix(name), ix(model), ix(road))
        out.put('ii', *car_masks(i))
        out.put('BBBB', ix(image), ix(select), ix(road), ix(front))
        out.put('9B', *[ix(v) for v in body])
        out.put('9B', *[ix(v) for v in NITRO])
        out.put('BB', ix(body[3]), ix(body[5]))
        out.put('iii', price, fx(factor), flags)
        out.put('4i', fx(-0.25), fx(-0.4), fx(0.25), fx(0.4))
        # grip (upgraded by the tires; the scene divides the pull of curves by it), steering
        out.put('4i', fx(grip), fx(STEER_RATE), fx(STEER_RANGE), fx(STEER_RETURN))
        out.put('b', len(GEAR_SPEED))
        for ratio, speed in zip(GEAR_RATIO, GEAR_SPEED):
            out.put('ii', fx(ratio), fx(top * speed))
    out.save('/cars.bin')


# ---- tunershop.bin: 5 parts, 4 + 4 + 4 + 4 + 3 levels ---------------------------------------
# Part 0 scales gear speeds, 1 gear ratios, 2 power, 3 nitro, 4 boosters (first launch only).
# Price = cost x the car's upgrade price factor; a level's multiplier is 16.16.
UPGRADES = [
    ([1000, 2000, 3500, 5000], [1.05, 1.10, 1.15, 1.20]),
    ([1000, 2000, 3500, 5000], [1.05, 1.10, 1.15, 1.20]),
    ([1000, 2000, 3500, 5000], [1.05, 1.10, 1.15, 1.20]),
    ([1000, 2000, 3500, 5000], [1.10, 1.20, 1.30, 1.40]),
    ([1500, 3000, 4500], [1.0, 1.0, 1.0]),
]


def write_tunershop():
    out = Out()
    out.put('b', len(UPGRADES))
    for part, (costs, factors) in enumerate(UPGRADES):
        out.put('bbbb', part, 0, 0, len(costs))
        for level, (cost, factor) in enumerate(zip(costs, factors)):
            out.put('bii', BYTE.index(565 + level), cost, fx(factor))
    out.save('/tunershop.bin')


# ---- objects.bin: 25 object kinds (actor types / marker kinds) ------------------------------
# type: bit 16 = position marker only, no actor is spawned for it (start 21, finish 22)
# value: money added per hit in the smash race (type 4); reward: impact on the car, 16.16
OBSTACLES = [10, 11, 13, 14, 15, 16, 17, 18]


def write_objects():
    out = Out()
    out.put('b', 25)
    for kind in range(25):
        kind_type, value, impact = 0, 0, 0
        if kind in OBSTACLES:
            value, impact = 250, fx(0.25)
        if kind in (21, 22):
            kind_type = 16
        out.put('hbhi', INPUT.index(0), kind_type, value, impact)
    out.save('/objects.bin')


# ---- splines.bin: piece templates ----------------------------------------------------------
# Template 4 * shape + heading; shape 0 straight, 1 right turn, 2 left turn; heading 0 +z,
# 1 +x, 2 -z, 3 -x. Points run from the piece start up to (not including) its end; the fourth
# value is the curve (-3..3, negative turns left). Pieces are placed unrotated and unmirrored.
STRAIGHT = 40.0
RADIUS = 30.0


def rotate(x, z, heading):
    for _ in range(heading):
        x, z = z, -x
    return x, z


def template(shape, heading):
    if shape == 0:
        local = [(0.0, 10.0 * k, 0) for k in range(4)]
        end = (0.0, STRAIGHT)
    else:
        side = 1 if shape == 1 else -1
        local = []
        for k in range(6):
            a = math.radians(15 * k)
            local.append((side * RADIUS * (1 - math.cos(a)), RADIUS * math.sin(a), 2 * side))
        end = (side * RADIUS, RADIUS)
    points = [rotate(x, z, heading) + (curve,) for x, z, curve in local]
    end = rotate(end[0], end[1], heading)
    xs = [p[0] for p in points] + [end[0]]
    zs = [p[1] for p in points] + [end[1]]
    pad = 3.0
    if shape == 0 and heading % 2 == 0:
        box = (min(xs) - pad, min(zs), max(xs) + pad, max(zs))
    elif shape == 0:
        box = (min(xs), min(zs) - pad, max(xs), max(zs) + pad)
    else:
        box = (min(xs) - pad, min(zs) - pad, max(xs) + pad, max(zs) + pad)
    return points, end, box


TEMPLATES = [template(shape, heading) for shape in range(3) for heading in range(4)]


def write_splines():
    out = Out()
    out.put('b', len(TEMPLATES))
    for points, end, box in TEMPLATES:
        out.put('4i', *[fx(v) for v in box])
        out.put('b', len(points))
        for x, z, curve in points:
            out.put('iiib', fx(x), 0, fx(z), curve)
    out.save('/splines.bin')


# ---- tracks: tracks.bin and the 21 track files -----------------------------------------------
# Districts: 0 downtown, 1 suburbs, 2 industrial, 3 outskirts. A loop is 'S' * a, turn,
# 'S' * b, turn, ...; a line has start and finish markers inside it. Kinds: 4 checkpoint,
# 21 start, 22 finish, OBSTACLES on the smash tracks.
def loop(a, b, turn='R'):
    return ('S' * a + turn + 'S' * b + turn) * 2


TRACKS = [  # file, district, pieces, line, obstacles
    ('downtown_01', 0, loop(4, 2), False, False),
    ('downtown_02', 0, 'SSSSRSSLSSSLSSRSSS', True, False),
    ('downtown_03', 0, loop(3, 3, 'L'), False, False),
    ('downtown_04', 0, loop(5, 2), False, False),
    ('downtown_99', 0, loop(2, 2), False, False),
    ('industrial_01', 2, loop(3, 2), False, False),
    ('industrial_02', 2, loop(4, 2, 'L'), False, False),
    ('industrial_03', 2, loop(3, 3), False, True),
    ('industrial_04', 2, 'SSSLSSSRSSRSSSLSS', True, False),
    ('industrial_05', 2, loop(2, 3), False, False),
    ('industrial_06', 2, loop(4, 3, 'L'), False, False),
    ('outskirts_01', 3, 'SSSSSRSSSLSSSSLSSRSSS', True, False),
    ('outskirts_02', 3, loop(4, 2), False, False),
    ('outskirts_03', 3, loop(3, 2, 'L'), False, False),
    ('outskirts_04', 3, loop(4, 3), False, False),
    ('outskirts_05', 3, loop(3, 3, 'L'), False, True),
    ('outskirts_07', 3, loop(5, 3), False, False),
    ('suburbs_01', 1, loop(3, 2), False, False),
    ('suburbs_02', 1, 'SSSRSSSLSSLSSSRSS', True, False),
    ('suburbs_03', 1, loop(3, 2, 'L'), False, False),
    ('suburbs_05', 1, loop(4, 2), False, False),
]
TREES = 2  # piece item flag bit 1: district trees beside the road


def build_track(pieces, line, obstacles):
    x = z = 0.0
    heading = 0
    placed = []
    points = []
    for code in pieces:
        shape = 'SRL'.index(code)
        pts, end, _ = TEMPLATES[4 * shape + heading]
        placed.append((x, z, 4 * shape + heading, heading))
        points += [(x + px, z + pz) for px, pz, _ in pts]
        x, z = x + end[0], z + end[1]
        heading = (heading + (0, 1, 3)[shape]) % 4
    closed = not line
    if closed:
        assert abs(x) < 1e-6 and abs(z) < 1e-6 and heading == 0, pieces
    length = sum(math.hypot(points[k + 1][0] - points[k][0], points[k + 1][1] - points[k][1])
                 for k in range(len(points) - 1))
    if closed:
        length += math.hypot(points[0][0] - points[-1][0], points[0][1] - points[-1][1])

    def at(piece, along, lateral, kind):
        px, pz, _, h = placed[piece]
        fx_, fz = rotate(0.0, 1.0, h)
        rx, rz = rotate(1.0, 0.0, h)
        return (px + along * fx_ + lateral * rx, pz + along * fz + lateral * rz, kind)

    straights = [k for k, code in enumerate(pieces) if code == 'S']
    markers = []
    if line:
        markers += [at(1, 20, 0, 21), at(len(pieces) - 2, 20, 0, 22)]
        inner = [k for k in straights if 1 < k < len(pieces) - 2]
    else:
        markers += [at(0, 5, 0, 21), at(0, 5, 0, 22)]
        inner = straights[1:]
    for n in (1, 2, 3):
        markers.append(at(inner[n * len(inner) // 4], 20, 0, 4))
    if obstacles:
        kind = 0
        for k in inner:
            for along, side in ((12, -0.5), (28, 0.5)):
                markers.append(at(k, along, side, OBSTACLES[kind % len(OBSTACLES)]))
                kind += 1
    return placed, markers, length, closed


def write_tracks():
    table = Out()
    table.put('b', len(TRACKS))
    for index, (name, district, pieces, line, obstacles) in enumerate(TRACKS):
        placed, markers, length, closed = build_track(pieces, line, obstacles)
        out = Out()
        out.put('b', len(placed))
        for x, z, tid, _ in placed:
            flags = TREES if TEMPLATES[tid][0][0][2] == 0 else 0
            out.put('iihbhih', fx(x), fx(z), 0, 0, VALUES.index(tid), 0, flags)
        out.put('h', len(markers))
        for x, z, kind in markers:
            out.put('iih', fx(x), fx(z), VALUES.index(kind))
        out.save('/%s.bin' % name)
        # district, name, track flags (1 closed loop, 2 line from start to finish marker), length
        table.put('bhbi', district, SIZE.index(520 + index), 1 if closed else 2, fx(length))
    table.save('/tracks.bin')


# ---- events.bin: tiers and their races -------------------------------------------------------
# Race types: 0 circuit, 1 sprint, 2 knockout, 3 checkpoints against the clock, 4 smash,
# 5 outrun (won 50 ahead of its lone opponent, lost 50 behind), 6 boss race (last in its tier),
# 7 intro. The intro is race 0 of the tier before the last (CareerScreen starts it as
# getLastTier() - 1, race 0); it has no laps: its lessons end it. The last tier has no boss race:
# closeTier has a flag for every tier but the last.
# Time and goal: in races with opponents they are the range (16.16) the opponents are handed
# one value each from (Actor.setPaceBonus; a lone opponent gets the goal).
TRAFFIC = 4  # most traffic cars on the road at once


def track(name):
    return [t[0] for t in TRACKS].index(name)


def race(kind, name, laps, reward, opponents, time=0, goal=0, line=None):
    return kind, track(name), laps, reward, time, goal, opponents, line


TIERS = [  # name text id, races
    (550, [race(0, 'suburbs_01', 2, 3000, [0, 1, 2]),
           race(1, 'suburbs_02', 1, 3500, [0, 1, 2]),
           race(3, 'suburbs_03', 1, 4000, [], time=100, goal=100),
           race(6, 'suburbs_05', 2, 8000, [2], line=570)]),
    (551, [race(0, 'industrial_01', 2, 5000, [1, 2, 3]),
           race(2, 'industrial_02', 3, 5500, [1, 2, 3]),
           race(4, 'industrial_03', 1, 5500, [], goal=1500),
           race(1, 'industrial_04', 1, 6000, [1, 2, 3]),
           race(5, 'industrial_05', 1, 6000, [1], goal=fx(-0.1)),
           race(6, 'industrial_06', 2, 12000, [4], line=571)]),
    (552, [race(1, 'outskirts_01', 1, 7000, [3, 4, 5]),
           race(0, 'outskirts_02', 3, 7500, [3, 4, 5]),
           race(3, 'outskirts_03', 1, 8000, [], time=100, goal=100),
           race(2, 'outskirts_04', 3, 8500, [3, 4, 5]),
           race(4, 'outskirts_05', 1, 9000, [], goal=2000),
           race(6, 'outskirts_07', 2, 18000, [5], line=572)]),
    (553, [race(7, 'downtown_99', 0, 2000, []),
           race(0, 'downtown_01', 3, 10000, [4, 5, 6]),
           race(1, 'downtown_02', 1, 11000, [4, 5, 6]),
           race(2, 'downtown_03', 3, 12000, [4, 5, 6]),
           race(6, 'downtown_04', 2, 30000, [6], line=573)]),
    (554, [race(0, 'downtown_01', 3, 20000, [5, 6, 7]),
           race(1, 'downtown_02', 1, 22000, [5, 6, 7])]),
]


def write_events():
    out = Out()
    out.put('b', len(TIERS))
    for name, races in TIERS:
        # name, traffic flags (bit 0: no traffic in this tier), race count
        out.put('bib', CODE.index(name), 0, len(races))
        for kind, index, laps, reward, time, goal, opponents, line in races:
            file, district = TRACKS[index][:2]
            # type, track, laps, reward (paid halved), unused short, track file resource id
            out.put('bbbihh', kind, CODE.index(index), laps, reward, 0, PATHS.index('/%s.bin' % file))
            # time limit (s), target (s or money), traffic density (spawn gaps are divided by it,
            # 0: no traffic), most traffic cars at once, music
            out.put('iiibb', time, goal, fx(1.0), TRAFFIC, district)
            if line is None:
                out.put('b', 0)
            else:  # script 0, shown before the race: one line without portrait
                out.put('bbbbb', 1, 0, 1, PORTRAIT_IDS.index(210), LINE_TEXT_IDS.index(line))
            out.put('b', len(opponents))
            out.put('%db' % len(opponents), *[OPPONENTS.index(car) for car in opponents])
    out.save('/events.bin')


# ---- trackimage.bin: road rows 0 (far) to 63 (near) -------------------------------------------
# Row widths, left offsets, widths and offsets of the alternate stripe. Image row k of
# track_packed.png holds the stripe of screen row k at x 0 and the alternate stripe of row 63 - k
# after it, so the image is 16 + 268 = 284 pixels wide.
def write_trackimage():
    widths = [16 + 4 * row for row in range(64)]
    out = Out()
    out.put('b', 4)
    for table in (widths, [w // 2 for w in widths], widths, [w // 2 for w in widths]):
        out.put('64h', *table)
    out.save('/trackimage.bin')


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    write_cars()
    write_tunershop()
    write_objects()
    write_splines()
    write_tracks()
    write_events()
    write_trackimage()
