#!/usr/bin/env python3
"""Writes src/main/resources/hdr and the string packs of the language folder from
tools/strings/*.txt (lines "<id><TAB><text>"; an id given twice is an error).

hdr: byte language count; per language UTF folder ("en/"), UTF text 0, UTF text 1.
<folder>text<p>.bin: unsigned short count, then count UTF texts for ids p*256 onward.
Pack 0 holds ids 0..255, pack 1 ids 256..511, pack 2 ids 512 and up; gaps are empty texts.
UTF is a big-endian unsigned short byte length followed by UTF-8 (DataInputStream.readUTF).
/moregames: byte 0, byte game count n, n names (byte length, ASCII), n label ids, n title ids and n text
ids (shorts), then the 11 label ids of the store screen (shorts); the names key MG_CATURI_<name> in the JAD.
"""
import glob
import os
import struct
import sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'src', 'main', 'resources')
LANGUAGES = ['en/']
GAMES = ['racer', 'puzzle', 'blocks']
STORE_LABELS = range(300, 311)


def utf(text):
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


def read_texts():
    texts, errors = {}, []
    for path in sorted(glob.glob(os.path.join(ROOT, 'tools', 'strings', '*.txt'))):
        with open(path, encoding='utf-8') as f:
            for number, line in enumerate(f, 1):
                line = line.rstrip('\r\n')
                if not line:
                    continue
                key, tab, text = line.partition('\t')
                if not tab or not key.isdigit():
                    errors.append('%s:%d: not "<id><TAB><text>"' % (path, number))
                elif int(key) in texts:
                    errors.append('%s:%d: id %s given twice' % (path, number, key))
                else:
                    texts[int(key)] = text
    if errors:
        sys.exit('\n'.join(errors))
    return texts


def main():
    texts = read_texts()
    for folder in LANGUAGES:
        os.makedirs(os.path.join(OUT, folder), exist_ok=True)
    with open(os.path.join(OUT, 'hdr'), 'wb') as f:
        f.write(bytes([len(LANGUAGES)]))
        for folder in LANGUAGES:
            f.write(utf(folder) + utf(texts.get(0, '')) + utf(texts.get(1, '')))
    for folder in LANGUAGES:
        for pack in range(3):
            first = pack << 8
            ids = [i for i in texts if min(i >> 8, 2) == pack]
            count = max(ids) + 1 - first if ids else 0
            with open(os.path.join(OUT, folder, 'text%d.bin' % pack), 'wb') as f:
                f.write(struct.pack('>H', count))
                for i in range(first, first + count):
                    f.write(utf(texts.get(i, '')))
    n = len(GAMES)
    with open(os.path.join(OUT, 'moregames'), 'wb') as f:
        f.write(bytes([0, n]))
        for name in GAMES:
            f.write(bytes([len(name)]) + name.encode('ascii'))
        ids = [311 + i for i in range(n)] * 2 + [314 + i for i in range(n)] + list(STORE_LABELS)
        f.write(struct.pack('>%dh' % len(ids), *ids))


if __name__ == '__main__':
    main()
