#!/usr/bin/env python3
"""Writes the game's data resources (src/main/resources) in their plainest form.
Art and sound are blank placeholders: flat colours and silent clips. Run: python3 tools/gendata.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def png(blocks):
    """A PNG of flat-colour blocks side by side: [(w, h, 0xRRGGBB)], transparent below shorter blocks."""
    width, height = sum(b[0] for b in blocks), max(b[1] for b in blocks)
    rows = b''
    for y in range(height):
        row = b'\0'
        for w, h, c in blocks:
            row += (struct.pack('>BBBB', c >> 16, (c >> 8) & 255, c & 255, 255) if y < h else b'\0\0\0\0') * w
        rows += row
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


S = lambda v: struct.pack('>h', v)
I = lambda v: struct.pack('>i', v)
B = lambda v: struct.pack('>b', v)


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def archive(tables):
    """Attachment.open: named 3-level arrays of strings (type 0) or shorts (type 1)."""
    out = S(len(tables))
    for name, rows in tables:
        strings = isinstance(rows[0][0][0], str)
        out += utf(name) + B(0 if strings else 1) + S(len(rows))
        for row in rows:
            out += S(len(row))
            for col in row:
                out += S(len(col)) + b''.join(utf(v) if strings else S(v) for v in col)
    return out


# ---- sprites: (blocks, animations); a frame is (duration, target, param, data, [(piece, dx, dy)])
def sprite(blocks, anims):
    out = I(len(png(blocks))) + png(blocks) + B(len(blocks))
    x = 0
    for w, h, c in blocks:
        out += S(x) + S(0) + S(w) + S(h)
        x += w
    out += B(len(anims))
    for frames in anims:
        out += B(len(frames))
        for dur, target, param, data, parts in frames:
            out += B(dur) + B(target) + B(param) + B(data) + B(len(parts))
            for piece, dx, dy in parts:
                out += B(piece) + S(dx) + S(dy)
    return out


def unit(body, bright, fallen):
    """A battle unit (also the player on the map): 0 idle, 1 dash out / walk, 2 dash in, 3 fall, 4 hurt,
    5 attack, 6 fire on all foes, 7 heal or goods."""
    B0, B1, F, X = (0, -10, -30), (1, -10, -30), (2, -15, -12), (3, -24, -22)
    blocks = [(20, 30, body), (20, 30, bright), (30, 12, fallen), (12, 6, 0xFFFFFF)]
    return sprite(blocks, [
        [(8, 0, 0, 0, [B0]), (8, 0, 0, 0, [(0, -10, -31)])],
        [(2, 0, 0, 0, [B1]), (2, 0, 0, 0, [(1, -10, -32)]), (2, 0, 0, 0, [B1])],
        [(2, 0, 0, 0, [(1, -10, -32)]), (2, 0, 0, 0, [B1]), (2, 0, 0, 0, [B0])],
        [(3, 0, 0, 0, [B1]), (3, 0, 0, 0, [B0]), (6, 0, 0, 0, [F])],
        [(2, 0, 0, 0, [(1, -13, -30)]), (2, 0, 0, 0, [(1, -7, -30)]), (2, 0, 0, 0, [B0])],
        [(2, 0, 0, 0, [B0]), (1, 3, 0, 0, [B0]), (3, 0, 0, 0, [B0, X]), (4, 1, 0, 0, [B1, X]),
         (4, 0, 0, 0, [B0]), (1, 4, 0, 0, [B0]), (2, 0, 0, 0, [B0])],
        [(2, 6, 0, 0, [B1]), (1, 7, 3, 1, [B1]), (3, 0, 7, 0, [B1]), (4, 1, 4, 0, [B1]),
         (3, 11, 8, 1, [B0]), (3, 0, 0, 0, [B0])],
        [(2, 6, 0, 2, [B1]), (4, 1, 0, 0, [B1]), (6, 0, 0, 0, [B0])],
    ])


SPRITES = [
    # 0 ground tiles: grass, path, wall, water, changed tile
    sprite([(16, 16, 0x3A8A3A), (16, 16, 0xC8B070), (16, 16, 0x707070), (16, 16, 0x3050C0), (16, 16, 0xE0A020)], []),
    # 1 map objects: tree, rock
    sprite([(16, 32, 0x1E5A1E), (16, 16, 0x555555)], []),
    unit(0xD04040, 0xFF8080, 0x802020),  # 2 role 0 (the player)
    unit(0x4060D0, 0x80A0FF, 0x203080),  # 3 role 1
    unit(0x8040A0, 0xC080E0, 0x402050),  # 4 foes
    # 5 the wanderer on the map: 0 appearing, 1-3 chasing, 4 vanishing
    sprite([(16, 16, 0x602080), (16, 16, 0xA050C0)],
           [[(3, 0, 0, 0, [(0, -8, -16)]), (3, 0, 0, 0, [(1, -8, -16)])]] + [[(3, 0, 0, 0, [(0, -8, -16)]), (3, 0, 0, 0, [(1, -8, -17)])]] * 3
           + [[(3, 0, 0, 0, [(1, -8, -16)])]]),
    # 6 battle effects: 0 slash overlay, 1 full-screen flash, 2 heal sparkle
    sprite([(24, 4, 0xFFFFFF), (160, 160, 0xFFF0A0), (10, 10, 0x60FF60)],
           [[(2, 0, 0, 0, [(0, -12, -30)]), (2, 0, 0, 0, [(0, -12, -20)]), (2, 0, 0, 0, [(0, -12, -10)])],
            [(2, 0, 0, 0, [(1, -80, -80)]), (2, 0, 0, 0, []), (2, 0, 0, 0, [(1, -80, -80)]), (2, 0, 0, 0, [])],
            [(2, 0, 0, 0, [(2, -5, -40)]), (2, 0, 0, 0, [(2, -5, -30)]), (2, 0, 0, 0, [(2, -5, -20)])]]),
    # 7 the battle backdrop
    sprite([(240, 320, 0x283828)], [[(1, 0, 0, 0, [(0, -120, -160)])]]),
]


def map_bin():
    w, h = 30, 40
    ground = [0] * (w * h)
    objects = [-1] * (w * h)
    collision = [0] * (w * h)
    for y in range(h):
        for x in range(w):
            if x in (0, w - 1) or y in (0, h - 1):
                ground[y * w + x], collision[y * w + x] = 2, 1
    for x in range(1, w - 1):
        ground[20 * w + x] = 1                      # an east-west path
        if x not in (14, 15, 16):                   # a wall with a gap above the wanderer's fields
            ground[18 * w + x], collision[18 * w + x] = 2, 1
    for y in range(3, 8):
        ground[y * w + 24] = 3                      # a pond
        collision[y * w + 24] = 1
    for x, y in ((4, 12), (8, 14), (20, 10), (22, 13), (6, 28), (18, 30), (25, 34)):
        objects[y * w + x], collision[y * w + x] = 0, 1   # trees
    objects[11 * w + 10], collision[11 * w + 10] = 1, 1   # a rock
    region = bytes([w, h, 16, 16, 0, 0]) + bytes(v & 255 for v in ground) + bytes(v & 255 for v in objects) + bytes(collision)
    out = B(1) + I(0) + I(0)                        # map groups (unused)
    out += B(1) + I(0) + I(len(region)) + region    # map regions
    tiles = B(len(SPRITES)) + b''.join(S(i) for i in range(len(SPRITES))) + b''.join(S(0) for _ in SPRITES)
    tiles += B(5) + bytes([0, 0, 0, 1, 0, 2, 0, 3, 0, 4])     # sprite table: (sprite, piece)
    tiles += B(5) + bytes([0, 0, 1, 0, 2, 0, 3, 0, 4, 0])     # tile table: (sprite table entry, transform)
    out += B(1) + I(0) + I(len(tiles)) + tiles
    anims = B(1) + S(1) + S(0)                                # animation modules: sprite 1
    anims += B(2) + bytes([1, 0, 1, 1])                       # pairs: (sprite, piece)
    anims += B(2) + B(1) + bytes([0, 0, 0, 256 - 16]) + B(1) + bytes([1, 0, 0, 0])  # (pair, transform, dx, dy)
    out += B(1) + I(0) + I(len(anims)) + anims
    offset, table = 0, b''
    for s in SPRITES + [b'']:
        table += I(offset)
        offset += len(s)
    return out + table + b''.join(SPRITES)


def actor(cls, kind, attributes, scripts=None):
    a = list(attributes) + [0] * (32 - len(attributes))
    out = B(cls) + S(kind) + b'\1' + S(len(a)) + b''.join(S(v) for v in a)
    if scripts is None:
        return out + b'\0'
    out += b'\1' + I(len(scripts))
    for s in scripts:
        out += I(len(s)) + bytes(v & 255 for v in s)
    return out


def cmd(op, *args):
    return [op] + [b for a in args for b in (a >> 8 & 255, a & 255)]


T = 16
SET, WAIT, BATTLE, JOIN, LEAVE, GOLD, BAG, EQUIP, TILE, TRACK = range(1, 11)


def level():
    base = lambda cls, id, flags, scripts, sprite, x, y, zone=(0, 0, 0, 0): [
        cls, id, flags, 0, 0, 0 if scripts else -1, sprite, 0, x, y] + list(zone) + [0]
    unit = lambda id, sprite, facing, speed, role, hp, attack, defence, items, weapon, mp=0: base(0, id, 0, 0, sprite, 0, 0) + [
        facing, 0, speed, role, hp, mp, attack, defence] + items + [-1, 0] * (4 - len(items) // 2) + [weapon]
    battle = lambda id, type, heroes, foes, var, essence: base(3, id, 8, 0, 7, 0, 0) + [
        0, type, heroes[0], foes[0], heroes[1], foes[1], heroes[2], foes[2], 0, var, 1, 2, 1, essence, id, 0]
    actors = [
        actor(4, 0, base(4, 0, 8 | 16, 1, 2, 5 * T + 8, 5 * T + 8) + [1, 0],
              [[1, 0] + cmd(JOIN, 0) + cmd(GOLD, 100) + cmd(BAG, 0) + cmd(BAG, 0) + cmd(BAG, 1) + cmd(BAG, 2)
               + cmd(EQUIP, 2) + cmd(TRACK, 1, 1) + cmd(SET, 1, 1)]),
        actor(4, 1, base(4, 1, 8 | 16, 1, 3, 14 * T + 8, 8 * T + 8) + [0, 1], [[2, 1] + cmd(JOIN, 1) + cmd(SET, 2, 2)]),
        actor(2, 3, base(2, 2, 8, 0, -1, 0, 0, (12 * T, 6 * T, 17 * T, 11 * T)) + [0, 3, 2, 1]),
        actor(2, 3, base(2, 3, 8, 1, -1, 0, 0, (2 * T, 2 * T, 9 * T, 9 * T)) + [0, 4, 4, 1],
              [[4, 1] + cmd(WAIT, 40) + cmd(TILE, 0, 15, 20, 4) + cmd(TRACK, 2, 1) + cmd(SET, 4, 2)]),
        actor(2, 3, base(2, 4, 8, 1, -1, 0, 0, (13 * T, 15 * T, 17 * T, 17 * T)) + [0, 3, 5, 1],
              [[5, 1] + cmd(BATTLE, 8) + cmd(SET, 5, 2)]),
        actor(1, 2, base(1, 5, 8, 0, 5, 15 * T, 28 * T, (T, 21 * T, 28 * T, 38 * T)) + [0, 30, 6, 3, 7, 1, -1, 0, -1, 0]),
        actor(3, 3, battle(6, 0, (9, 10, 11), (12, 13, -1), 70, 30)),
        actor(3, 3, battle(7, 2, (9, 10, 11), (14, -1, -1), 70, 200)),
        actor(3, 3, battle(8, 1, (9, 10, 11), (12, 13, -1), 71, 30)),
        actor(0, 3, unit(9, 2, 1, 0, 0, 1, 0, 0, [], -1)),
        actor(0, 3, unit(10, 3, 1, 0, 1, 1, 0, 0, [], -1)),
        actor(0, 3, unit(11, 3, 1, 0, 2, 1, 0, 0, [], -1)),
        actor(0, 3, unit(12, 4, 0, 4, -1, 30, 5, 1, [1, 1], 1)),
        actor(0, 3, unit(13, 4, 0, 6, -1, 25, 6, 2, [1, 3, 2, 1], 1, 10)),
        actor(0, 3, unit(14, 4, 0, 20, -1, 400, 40, 20, [5, 1], 5)),
    ]
    kinds = bytes([0, 64, 32, 0])
    return (S(len(SPRITES)) + S(6) + B(0) + S(0) + b'\1' + I(len(kinds)) + kinds
            + S(len(actors)) + b''.join(actors))


# fields: 0 attack, 1 defence, 2 HP, 3 MP, 4 ops (speed for equipment), 5 animation, 6 kind, 7 slot, 8 roles
def fields(attack=0, defence=0, hp=0, mp=0, ops=(0,), anim=-1, kind=0, slot=0, roles=(0,)):
    return [[attack], [defence], [hp], [mp], list(ops), [anim], [kind], [slot], list(roles)]


ITEMS = [('木剑', fields(6, anim=5, kind=1)), ('利爪', fields(4, anim=5, kind=1)),
         ('烈火', fields(10, mp=5, anim=6, kind=2)), ('回春', fields(mp=4, ops=(2, 30), anim=7, kind=3)),
         ('蓄力斩', fields(12, mp=3, anim=5, kind=1)), ('重击', fields(30, anim=5, kind=2))]
GOODS = [('金创药', fields(ops=(2, 40), anim=7, kind=3)), ('还魂丹', fields(ops=(1, 2, 50), anim=7, kind=3)),
         ('回神散', fields(ops=(3, 20), anim=7, kind=3))]
EQUIPS = [('布衣', fields(defence=3, hp=10, slot=0, roles=(0, 1, 2))), ('草鞋', fields(defence=1, ops=(2,), slot=1, roles=(0, 1, 2))),
          ('铁甲', fields(defence=8, slot=0, roles=(0,)))]


def table(prefix, entries):
    return [(prefix + '_name', [[[n]] for n, _ in entries]), (prefix + '_data', [f for _, f in entries])]


def levelups(attack, defence, hp, mp, speed, skills):
    """Rows per level: attack, defence, max HP, max MP, speed, essence to pass it, skills learned."""
    need = [0, 20, 60, 120, 200, 32767]
    return [[[attack + 3 * l], [defence + 2 * l], [hp + 15 * l], [mp + 5 * l], [speed + l], [need[l]], skills.get(l, [-1])]
            for l in range(6)]


def main():
    write('map.bin', map_bin())
    write('level', level())
    write('item', archive(table('item', ITEMS) + table('goods', GOODS) + table('equip', EQUIPS)))
    # role_property rows: 0-4 unused, 5 weapon, 6 items, 7 starting level, 8 equipment
    write('role', archive([
        ('role_name', [[['剑客']], [['术士']], [['游侠']]]),
        ('role_property', [[[0]] * 5 + [[0], [4], [1], [0, 1]], [[0]] * 5 + [[0], [3], [1], [0]], [[0]] * 5 + [[0], [-1], [1], [1]]]),
        ('role_levelup_0', levelups(7, 3, 45, 15, 10, {2: [2]})),
        ('role_levelup_1', levelups(4, 2, 35, 30, 8, {1: [2], 2: [-1]})),
        ('role_levelup_2', levelups(6, 2, 40, 20, 12, {})),
        ('role_attach', [[[1, 1, 0, 0, 0], [3, 2, 1, 10, 5]]] * 3)]))
    write('shop', archive([('shop_data', [[[0, 1, 2], [0, 1]]]), ('shop_name', [[['杂货铺']]])]))
    write('flyer.bin', S(0) * 5)
    for name, blocks in [('star', [(12, 12, 0xFFD800), (12, 12, 0x605000)]), ('gameLogo', [(160, 60, 0xB02020)]),
                         ('soundAsk', [(240, 24, 0x404040)]), ('bg', [(240, 320, 0x101830)]),
                         ('logo51', [(48, 24, 0x40A0FF)]), ('logo52', [(48, 24, 0x2060C0)]),
                         ('moreGame', [(200, 200, 0x208040)])] + [('logo%d' % i, [(48, 48, 0x3070E0 + 0x200000 * i)]) for i in range(6)]:
        write('gplus/%s.png' % name, png(blocks))
    midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00'
    for name in ('gplus/sound1', 'migong1', 'yewai', 'city', 'piantou', 'zhandou', 'win', 'fail'):
        write(name + '.mid', midi)
    samples = b'\x80' * 800
    write('jian.wav', b'RIFF' + struct.pack('<I', 36 + len(samples)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
          + b'data' + struct.pack('<I', len(samples)) + samples)
    write('quantou.mp3', b'\xff\xfb\x90\x00' + b'\0' * 413)


main()
