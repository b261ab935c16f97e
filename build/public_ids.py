#!/usr/bin/env python3
"""Writes values/public.xml and values/ids.xml for aapt so that every resource that res/ defines
keeps the id that R.java gives it.  Usage: public_ids.py R.java res-dir out-dir"""
import os
import re
import sys
import xml.etree.ElementTree as ET

r_java, res_dir, out_dir = sys.argv[1:4]

ids = {}  # (type, field) -> value
kind = None
for line in open(r_java, encoding="utf-8"):
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        kind = m.group(1)
        continue
    m = re.match(r"\s*public static final int (\w+)\s*=\s*(-?\d+|0x[0-9a-fA-F]+);", line)
    if m and kind != "styleable":
        ids[(kind, m.group(1))] = int(m.group(2), 0)

VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "integer": "integer",
              "bool": "bool", "style": "style", "array": "array", "string-array": "array",
              "integer-array": "array", "plurals": "plurals", "attr": "attr", "drawable": "drawable"}
defined = set()
for folder in sorted(os.listdir(res_dir)) if os.path.isdir(res_dir) else []:
    base = folder.split("-")[0]
    path = os.path.join(res_dir, folder)
    for name in sorted(os.listdir(path)):
        if base != "values":
            defined.add((base, name.split(".")[0]))
            continue
        for el in ET.parse(os.path.join(path, name)).getroot():
            if el.tag == "declare-styleable":
                defined.update(("attr", a.get("name")) for a in el if not a.get("name").startswith("android:"))
            elif el.tag == "item" and el.get("type"):
                defined.add((el.get("type"), el.get("name")))
            elif el.tag in VALUE_TAGS:
                defined.add((VALUE_TAGS[el.tag], el.get("name")))

os.makedirs(os.path.join(out_dir, "values"), exist_ok=True)
with open(os.path.join(out_dir, "values", "ids.xml"), "w", encoding="utf-8") as f:
    f.write("<resources>\n")
    for (kind, field) in sorted(ids):
        if kind == "id":
            defined.add(("id", field))
            f.write('  <item type="id" name="%s"/>\n' % field)
    f.write("</resources>\n")
with open(os.path.join(out_dir, "values", "public.xml"), "w", encoding="utf-8") as f:
    f.write("<resources>\n")
    for (kind, name) in sorted(defined):
        value = ids.get((kind, name.replace(".", "_")))
        if value is not None:
            f.write('  <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, name, value))
    f.write("</resources>\n")
