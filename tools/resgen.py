#!/usr/bin/env python3
"""Builds every resource file the game reads from the readable sources in res/.

Usage: python3 tools/resgen.py <outdir>    (formats: res/README.md)
"""
import os, struct, sys, zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'res')


def lines(path):
    """Yields the token lists of a source file, without comments and blank lines."""
    with open(os.path.join(RES, path), encoding='utf-8') as f:
        for line in f:
            line = line.split('#', 1)[0].split()
            if line:
                yield line


def num(t):
    return int(t[1:]) if t[0] == 'w' else int(t, 0)


def tobytes(tokens):
    """Decimal tokens are bytes (-128..255); 'wN' is a 16-bit little-endian value."""
    out = bytearray()
    for t in tokens:
        out += struct.pack('<h' if t[0] == 'w' else '<B', num(t) & (0xFFFF if t[0] == 'w' else 0xFF))
    return bytes(out)


def pack(entries):
    """Packed container: u8 count, u8 0, u16 LE size per entry, then the entries."""
    assert len(entries) < 256 and all(0 < len(e) < 65536 for e in entries)
    return bytes([len(entries), 0]) + b''.join(struct.pack('<H', len(e)) for e in entries) + b''.join(entries)


def png(w, h, rgba):
    """rgba: bytes of w*h*4. Writes an RGBA PNG."""
    raw = b''.join(b'\0' + rgba[y * w * 4:(y + 1) * w * 4] for y in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def images():
    """res/images.txt: 'file w h RRGGBB', then '+ x y w h RRGGBB' rectangles on it."""
    out, cur = {}, None
    for t in lines('images.txt'):
        if t[0] == '+':
            x, y, w, h = map(int, t[1:5])
            for yy in range(y, y + h):
                cur[2][(yy * cur[0] + x) * 4:(yy * cur[0] + x + w) * 4] = bytes.fromhex(t[5] + 'ff') * w
        else:
            w, h = int(t[1]), int(t[2])
            cur = out[t[0]] = (w, h, bytearray(bytes.fromhex(t[3] + 'ff') * (w * h)))
    return {k: png(*v) for k, v in out.items()}


FONT_H, LINE_H, BASE, FALLBACK, PER_ROW = 8, 10, 9, 4, 16


def font():
    """res/font.txt: '<char> <5 column bytes in hex, bit 0 = top row>'. Returns fonts.bin, dark and white PNG."""
    glyphs = [({'space': ' ', 'hash': '#'}.get(t[0], t[0]), bytes.fromhex(t[1])) for t in lines('font.txt')]
    w, h = PER_ROW * 6, (len(glyphs) + PER_ROW - 1) // PER_ROW * FONT_H
    dark, white = bytearray(w * h * 4), bytearray(w * h * 4)
    recs = bytearray()
    for i, (ch, cols) in enumerate(glyphs):
        gx, gy = i % PER_ROW * 6, i // PER_ROW * FONT_H
        for x, c in enumerate(cols):
            for y in range(FONT_H):
                if c >> y & 1:
                    p = ((gy + y) * w + gx + x) * 4
                    dark[p:p + 4], white[p:p + 4] = b'\x20\x10\x00\xff', b'\xff\xff\xff\xff'
        used = [x for x, c in enumerate(cols) if c] or [0, 1]
        x0, cw = used[0], used[-1] - used[0] + 1
        # key, 1 cell, advance, then srcX srcY dx dy w h
        recs += bytes([ch.encode('latin-1')[0], 1, cw + 1, gx + x0, gy, 0, 0, cw, FONT_H])
    data = bytes([0, 0, 0, LINE_H, BASE, 0, FALLBACK, len(glyphs)]) + recs
    return pack([data]), png(w, h, bytes(dark)), png(w, h, bytes(white)), {g[0] for g in glyphs}


def texts(loc):
    """res/text/<loc>/*.txt: '<id> <text>'. menu.txt holds slot 0 (ids 0-267), the others slot 1 (268+)."""
    d, ids = os.path.join('text', loc), {}
    for name in sorted(os.listdir(os.path.join(RES, d))):
        with open(os.path.join(RES, d, name), encoding='utf-8') as f:
            for line in f:
                line = line.rstrip('\n')
                if line.strip() and not line.startswith('#'):
                    i, _, s = line.partition(' ')
                    assert int(i) not in ids and s.strip(), (loc, name, i)
                    ids[int(i)] = s.encode('latin-1')
    assert all(i in ids for i in range(268)), loc
    slots = [[ids[i] for i in range(268)], [ids.get(i, b'-') for i in range(268, max(ids) + 1)]]
    entries = []
    for s in slots:  # header: 0, flags 1 (u16 lengths), char mode 0, u16 BE count, lengths
        entries.append(bytes([0, 1, 0]) + struct.pack('>H', len(s)) + b''.join(struct.pack('>H', len(x)) for x in s))
        entries.append(b''.join(s) or b'-')
    return pack(entries), b''.join(slots[0] + slots[1])


def midi(note):
    """One short note: the smallest MIDI clip that plays something."""
    trk = bytes([0, 0x90, note, 100, 0x30, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk


def sheet(path):
    """A sheet source (res/sheets/NN_name.txt) as mfa.bin block: u16 count + shorts."""
    cells, frames, anims, nf, na, dcell, dframe, img = [], {}, {}, 0, 0, 0, 0, 0
    for t in lines(path):
        if t[0] == 'image': img = int(t[1])
        elif t[0] == 'cell': cells.append([int(v) for v in t[1:5]])
        elif t[0] == 'frames': nf, dcell = int(t[1]), int(t[2])
        elif t[0] == 'anims': na, dframe = int(t[1]), int(t[2])
        elif t[0] == 'frame':
            el = []
            for i in range(2, len(t), 3):
                c, _, tr = t[i].partition(':')
                el += [int(c) | int(tr or 0) << 8, int(t[i + 1]), int(t[i + 2])]
            frames[int(t[1])] = el
        elif t[0] == 'anim':
            anims[int(t[1])] = [int(s.split(':')[0]) | int((s + ':0').split(':')[1]) << 8 for s in t[2:]]
    w, h = cells[dcell][2:]
    fl = [frames.get(f, [dcell, -(w // 2), -(h // 2)]) for f in range(nf)]
    al = [anims.get(a, [dframe]) for a in range(na)]
    s = [img, 0, 0]
    for x, y, w, h in cells: s += [x, y, w | h << 8]
    s[1] = len(s); pos = len(s) + nf + 1 + na + 1
    for f in fl: s.append(pos); pos += len(f)
    s.append(pos); s[2] = len(s)
    for a in al: s.append(pos); pos += len(a)
    s.append(pos)
    for f in fl: s += f
    for a in al: s += a
    return struct.pack('<%dH' % (len(s) + 1), len(s), *[v & 0xFFFF for v in s])


OPS = {'wait': 0, 'waitvar': 1, 'press': 2, 'text': 3, 'keymode': 4, 'intro': 5, 'lsk': 6,
       'hold': 7, 'release': 8, 'direction': 11, 'digit': 12, 'star': 31}


def scripts():
    d = os.path.join(RES, 'init', 's0_tutorial')
    body = bytearray()
    names = sorted(os.listdir(d), key=lambda n: int(n.split('_')[0]))
    for n in names:
        ent = [[OPS.get(t[0]) if t[0] in OPS else int(t[0]), len(t) - 1] + [int(v, 0) for v in t[1:]]
               for t in lines(os.path.join('init', 's0_tutorial', n))]
        body += struct.pack('<i', len(ent)) + b''.join(struct.pack('<%di' % len(e), *e) for e in ent)
    return struct.pack('<HB', len(body) + 1, len(names)) + body


def section(path):
    """A data section source: a 'layout' line, then keyword lines (see res/README.md)."""
    items, layout = {}, []
    for t in lines(path):
        if t[0] == 'layout': layout = [k.split(':') for k in t[1:]]
        elif t[0] == '+': items[last][-1] += tobytes(t[1:])
        else: last = t[0]; items.setdefault(last, []).append(tobytes(t[1:]))
    out = bytearray()
    for kind, key in layout:
        got = items.get(key, [])
        if kind == 'one': out += bytes([len(got[0])]) + got[0] if got else b'\0'
        elif kind == 'list': out += bytes([len(got)]) + b''.join(got)
        elif kind == 'blob': out += bytes([len(got)]) + b''.join(bytes([len(g)]) + g for g in got)
        else:  # recsN: groups of N-byte records, each prefixed with its record count; recsN! has no group count
            n = int(kind[4:].rstrip('!'))
            assert all(len(g) % n == 0 for g in got), (path, key)
            out += (b'' if kind.endswith('!') else bytes([len(got)])) + b''.join(bytes([len(g) // n]) + g for g in got)
    return out


def init(locales):
    out = scripts() + section(os.path.join('init', 's1_menu.txt'))
    for n, name in ((2, 'astronomy'), (3, 'herbology'), (4, 'divination'), (5, 'charms'),
                    (6, 'history'), (7, 'potions'), (8, 'housecup')):
        for loc in (locales if n == 5 else ['']):
            b = section(os.path.join('init', 's%d_%s%s.txt' % (n, name, loc and '.' + loc)))
            out += struct.pack('<H', len(b)) + b
    return out


def main(outdir):
    os.makedirs(outdir, exist_ok=True)
    files = images()
    files['fonts.bin'], files['font3.png'], files['font3_white.png'], chars = font()
    locs = [(t[0], ' '.join(t[1:])) for t in lines('locales.txt')]
    base = bytes([0, 0, len(locs)])
    for i, (code, label) in enumerate(locs):  # code, flags, name, label (16-bit BE chars)
        base += bytes([i, 0, len(code)]) + code.encode('ascii') + bytes([len(label)]) + label.encode('utf-16-be')
    files['base.bin'] = pack([base])
    used = set(''.join(l for _, l in locs))
    for i, (code, _) in enumerate(locs):
        files['strings%d.bin' % i], allt = texts(code)
        used |= set(allt.decode('latin-1'))
    missing = used - chars - {'|'}
    assert not missing, 'no glyph for %r' % sorted(missing)
    files['sounds.bin'] = pack([midi(int(t[1])) for t in lines('sounds.txt')])
    sheets = sorted(os.listdir(os.path.join(RES, 'sheets')))
    assert len(sheets) == 13
    files['mfa.bin'] = b''.join(sheet(os.path.join('sheets', s)) for s in sheets)
    files['init.bin'] = init([c for c, _ in locs])
    for name, data in files.items():
        with open(os.path.join(outdir, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main(sys.argv[1])
