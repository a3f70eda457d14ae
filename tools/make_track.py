#!/usr/bin/env python3
"""Writes the run's data: the level stream (28.bin), the collision table (29.bin, the layout is
in PathTable.java) and the camera path (31.bin), in the layouts of ../shared/DESIGN.md.

One straight track along +y, dropping S per unit, with banks rising at both sides and walls at
both ends so the rider stays on the table. Run from the project root: python3 tools/make_track.py
"""
import math
import struct

OUT = "src/main/resources/"
S = 0.12                    # track drop per unit of y; ground z = -S * y
HALF_W, HALF_L = 800, 12500  # track half width (x) and half length (y): 35 s at 700
WALL, RISE = 600, 1.0       # width of the banks and end walls, and their rise per unit
CELL = 100
RAIL_H, KICK_H = 40, 300    # above the ground: rail top, and kicker top (700 units/s climbs ~350)
RAILS = [(-10000, -8600), (0, 1400)]    # y spans on the centre line, 200 wide
KICKERS = [(-6000, -5500), (4000, 4500)]  # y spans on the centre line, 400 wide, rising KICK_H
SEGMENTS = range(-12000, 12001, 1000)    # segment i covers y_i - 500 .. y_i + 500
PICKUPS = range(-11000, 12000, 1500)
BIG = (-5000, 5500)                      # big pickups, past each kicker
SPAWNS = range(-12300, 12000, 2000)      # one per two segments, the first at the top

# The track pitch as a quaternion about x, in 4096 fixed point.
QX = round(4096 * math.sin(-math.atan(S) / 2))
QW = round(4096 * math.cos(math.atan(S) / 2))


def ground(y):
    return -S * y


def surface(x, y):
    """(type, a, b, c) of the surface z = a*x + b*y + c over the point."""
    walls = []
    if abs(x) > HALF_W:
        walls.append((2, math.copysign(RISE, x), -S, -RISE * HALF_W))
    if abs(y) > HALF_L:
        walls.append((2, 0, -S + math.copysign(RISE, y), -RISE * HALF_L))
    if walls:  # in a corner the higher wall wins
        return max(walls, key=lambda w: w[1] * x + w[2] * y + w[3])
    for y0, y1 in KICKERS:
        if abs(x) < 200 and y0 <= y < y1:
            slope = KICK_H / (y1 - y0)
            return (30, 0, slope - S, -slope * y0)
    for i, (y0, y1) in enumerate(RAILS):
        if abs(x) < 100 and y0 <= y < y1:
            return (20 + i, 0, -S, RAIL_H)
    return (1, 0, -S, 0)


def height(x, y):
    t, a, b, c = surface(x, y)
    return a * x + b * y + c


def shorts(*values):
    return struct.pack(">%dh" % len(values), *[round(v) for v in values])


def place(x, y, z):
    return shorts(x, y, z, QX, 0, 0, QW)


def level():
    figures = [bytes(16)] * 5  # blank: track piece, pickup, big pickup, rail, kicker
    parts = [(0, y, height(0, y), 1 + (y in BIG), 1 + (y in BIG)) for y in PICKUPS]
    parts += [(0, (y0 + y1) / 2, ground((y0 + y1) / 2) + RAIL_H, 3, 0) for y0, y1 in RAILS]
    parts += [(0, y0, ground(y0), 4, 0) for y0, y1 in KICKERS]
    owned = [[] for _ in SEGMENTS]
    for i, p in enumerate(parts):
        owned[min(len(SEGMENTS) - 1, max(0, int(p[1] - SEGMENTS[0] + 500) // 1000))].append(i)
    out = shorts(len(figures)) + b"".join(struct.pack(">i", len(f)) + f for f in figures)
    out += shorts(len(SEGMENTS))
    for y, own in zip(SEGMENTS, owned):
        out += place(0, y, ground(y)) + shorts(0) + bytes([len(own)]) + shorts(*own)
    out += shorts(len(parts))
    for x, y, z, figure, state in parts:
        out += place(x, y, z) + shorts(figure) + bytes([state])
    y = -HALF_L - WALL  # one fixed camera above the start; the run uses the path camera
    out += shorts(1) + place(0, y, ground(y) + 600) + bytes([0])
    out += shorts(len(RAILS))
    for y0, y1 in RAILS:
        out += shorts(0, y0, ground(y0) + RAIL_H, 0, y1, ground(y1) + RAIL_H)
    out += shorts(len(SPAWNS))
    for y in SPAWNS:  # placePlayer puts the rider 100 below, so 10 above the ground
        out += shorts(0, y, ground(y) + 110)
    return out


def table():
    x0, y0 = -HALF_W - WALL, -HALF_L - WALL
    columns, rows = 2 * (HALF_W + WALL) // CELL, 2 * (HALF_L + WALL) // CELL
    planes, cells = [], bytearray()
    for row in range(rows):
        for column in range(columns):
            s = surface(x0 + column * CELL + CELL / 2, y0 + row * CELL + CELL / 2)
            if s not in planes:
                planes.append(s)
            cells.append(planes.index(s))
    out = shorts(x0, y0, CELL, columns, rows, len(planes))
    for t, a, b, c in planes:
        n = math.sqrt(a * a + b * b + 1)
        out += struct.pack(">b4f", t, -a / n, -b / n, 1 / n, -c / n)
    return out + bytes(cells)


def lift(y):
    """The camera climbs each kicker's ramp and comes down as far beyond its top."""
    return max([0] + [KICK_H * (1 - abs(y - y1) / (y1 - y0)) for y0, y1 in KICKERS])


def camera_path():
    points = range(-HALF_L, HALF_L + 1, 50)
    return shorts(len(points)) + b"".join(shorts(0, y, ground(y) + lift(y) + 270) for y in points)


for name, data in (("28.bin", level()), ("29.bin", table()), ("31.bin", camera_path())):
    with open(OUT + name, "wb") as f:
        f.write(data)
    print(name, len(data))
