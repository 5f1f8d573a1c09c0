/*
 * Packer turns whitespace-separated text rows from the input directory into big-endian binary
 * resources written with DataOutputStream. main packs the menu, then each locale file in turn,
 * then the resource bank, which calls the png, midi, course, figures and bmp builders by each
 * row's kind. Each builder returns a byte array that write stores under a file name in the output
 * directory. The shared in and out fields must be set before any helper runs.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Build step: packs the readable sources in src/data into the game's resources "m", "l0", "l1"...,
 * "r0" and the standalone files "63" and "64", in the formats MenuScreen, ResourceLoader,
 * StageView.getModels and the game's MIDlet read. Run: java Packer.java src/data target/classes
 */
public final class Packer {
    /**
     * Set once by main; lines and write resolve every file name against these two directories.
     */
    private static File in;
    private static File out;

    public static void main(String[] args) throws IOException {
        in = new File(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        write("m", menu(lines("menu.txt")));
        // Stops at the first missing index, so l0, l1 and l3 would pack only l0 and l1.
        for (int i = 0; new File(in, "l" + i + ".txt").exists(); i++)
            write("l" + i, locale(lines("l" + i + ".txt")));
        // Unlike the others, bank writes its own files: r0 plus one file per standalone resource.
        bank(lines("bank.txt"));
    }

    /**
     * Returns one token array per line; trimming first keeps leading whitespace from producing an
     * empty first token.
     */
    private static List<String[]> lines(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(in, name).toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
            String t = line.trim();
            // a line starting with # is a comment; locale lines keep their text whole
            if (t.length() > 0 && t.charAt(0) != '#')
                rows.add(t.split("\\s+"));
        }
        return rows;
    }

    private static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }

    private static int num(String s) {
        // Hex goes through Long and is cast down, so 0xFF000000 becomes a negative int, which ARGB
        // colours need.
        return s.startsWith("0x") ? (int) Long.parseLong(s.substring(2), 16) : Integer.parseInt(s);
    }

    /** Value of key in a row of key value pairs, or def. */
    private static int get(String[] row, String key, int def) {
        // Stops before the last token, so a key with no following value yields def; the first
        // match wins.
        for (int i = 0; i < row.length - 1; i++)
            if (row[i].equals(key))
                return num(row[i + 1]);
        return def;
    }

    /** The numbers after key up to the next word. */
    private static List<Integer> list(String[] row, String key) {
        List<Integer> l = new ArrayList<>();
        // Every occurrence of key appends; a run ends at the first token that does not look like a
        // number, so "labels 3 10 11 icon 5" gives [3, 10, 11].
        for (int i = 0; i < row.length; i++)
            if (row[i].equals(key))
                for (int j = i + 1; j < row.length && row[j].matches("-?(0x)?[0-9a-fA-F]+"); j++)
                    l.add(num(row[j]));
        return l;
    }

    // "m": count byte, a two-byte relative jump per screen, nine stats ints, then the records
    private static byte[] menu(List<String[]> rows) throws IOException {
        int count = 0;
        int[] stats = null;
        List<List<String[]>> screens = new ArrayList<>();
        for (String[] r : rows) {
            if (r[0].equals("screens")) count = num(r[1]);
            else if (r[0].equals("stats")) {
                stats = new int[9];
                for (int i = 0; i < 9; i++) stats[i] = num(r[i + 1]);
            } else {
                // A row starting with "screen" opens a new screen; every other row joins the
                // screen opened last.
                if (r[0].equals("screen")) screens.add(new ArrayList<>());
                screens.get(screens.size() - 1).add(r);
            }
        }
        ByteArrayOutputStream recs = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(recs);
        int[] at = new int[count + 1];
        // Absolute offset of the first record: the count byte, two bytes per screen and nine
        // 4-byte stats; with 3 screens it is 43.
        int head = 1 + count * 2 + 36;
        for (List<String[]> s : screens) {
            String[] h = s.get(0);
            // start defaults to the screen's own index and return to 1.
            int index = num(h[1]), mode = get(h, "mode", 0);
            at[index] = head + d.size();
            d.writeByte(mode);
            d.writeByte(get(h, "start", index));
            d.writeByte(get(h, "return", 1));
            // Modes 4 and up stop after three bytes; mode 2 adds only style and title.
            if (mode >= 4) continue;
            d.writeByte(get(h, "style", 0));
            d.writeShort(get(h, "title", -1));
            if (mode == 2) continue;
            d.writeInt(get(h, "image", -1));
            d.writeByte(get(h, "hide", 0));
            List<String[]> cmds = new ArrayList<>(), items = new ArrayList<>();
            for (String[] r : s.subList(1, s.size()))
                (r[0].equals("command") ? cmds : items).add(r);
            d.writeByte(cmds.size());
            for (String[] c : cmds) {
                d.writeShort(num(c[1]));
                d.writeByte(num(c[2]));
            }
            // Only mode 0 screens other than 20 get an item block; screen 20 ends after its
            // commands.
            if (mode == 0 && index != 20) {
                int labels = 0, options = 0;
                for (String[] it : items) {
                    // The header totals exclude each item's first labels number, its selector
                    // slot.
                    labels += Math.max(0, list(it, "labels").size() - 1);
                    options += list(it, "options").size();
                }
                d.writeByte(items.size());
                d.writeByte(labels);
                d.writeByte(options);
                for (String[] it : items) {
                    d.writeByte(get(it, "slot", 0));
                    d.writeByte(get(it, "flag", 0));
                    d.writeShort(get(it, "label", -1));
                    d.writeInt(get(it, "icon", -1));
                    d.writeByte(get(it, "target", 0));
                    d.writeByte(get(it, "action", 0));
                    // labels: the int slot that picks the label, then the label ids
                    List<Integer> l = list(it, "labels");
                    // "labels 2 100 101" writes the count 2, the slot byte 2, then the shorts 100
                    // and 101.
                    d.writeByte(Math.max(0, l.size() - 1));
                    for (int i = 0; i < l.size(); i++) {
                        if (i == 0) d.writeByte(l.get(0));
                        else d.writeShort(l.get(i));
                    }
                    List<Integer> o = list(it, "options");
                    d.writeByte(o.size());
                    for (int v : o) d.writeByte(v);
                }
            } else if (mode == 1 || mode == 3) {
                if (mode == 1) d.writeShort(get(h, "subtitle", -1));
                d.writeByte(get(h, "action", 0));
                List<Integer> p = list(h, "pairs");
                d.writeByte(p.size());
                for (int v : p) d.writeByte(v);
            }
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream a = new DataOutputStream(all);
        // A single byte, so at most 255 screens.
        a.writeByte(count);
        // the jump of screen k is read at 2k-1 and counts from 2k+1; screens without a record keep 0
        for (int k = 1; k <= count; k++)
            a.writeShort(at[k] == 0 ? 0 : at[k] - (2 * k + 1));
        for (int i = 0; i < 9; i++) a.writeInt(stats[i]);
        a.write(recs.toByteArray());
        return all.toByteArray();
    }

    // "lN": the 5-character id, the name, 201 absolute string offsets, then the strings in id order
    private static byte[] locale(List<String[]> rows) throws IOException {
        // Ids must be 0 to 200; ids with no row are written as empty strings.
        String[] text = new String[201];
        String id = null, name = null;
        for (String[] r : rows) {
            // Tokens are rejoined with single spaces and the key dropped, so runs of spaces inside
            // a text collapse to one.
            String rest = String.join(" ", r).substring(r[0].length()).trim();
            if (r[0].equals("id")) id = rest;
            else if (r[0].equals("name")) name = rest;
            else text[num(r[0])] = rest;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(head);
        h.writeUTF(id);
        h.writeUTF(name);
        // Header length after the two writeUTF strings plus the 201-int table, so every offset
        // counts from the start of the file.
        int base = h.size() + 201 * 4;
        for (int i = 0; i < 201; i++) {
            // Taken before the string is written, so each offset points at that string's two-byte
            // length prefix.
            h.writeInt(base + b.size());
            b.writeUTF(text[i] == null ? "" : text[i]);
        }
        h.write(body.toByteArray());
        return head.toByteArray();
    }

    // "r0": offsets of resources 0 to 64 (minus the size for a standalone file), then the end offset
    private static void bank(List<String[]> rows) throws IOException {
        // Resource ids run from 0 to 64; a later row with the same id replaces the earlier one.
        byte[][] res = new byte[65][];
        boolean[] alone = new boolean[65];
        for (String[] r : rows) {
            int id = num(r[0]);
            String kind = r[1];
            byte[] data;
            if (kind.equals("png")) data = png(num(r[2]), num(r[3]), num(r[4]));
            else if (kind.equals("midi")) data = midi(r);
            else if (kind.equals("course")) data = course(lines(r[2]));
            else if (kind.equals("figures")) data = figures(lines(r[2]));
            else data = bmp();
            res[id] = data;
            alone[id] = r[r.length - 1].equals("standalone");
        }
        int[] offsets = new int[66];
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < 65; i++) {
            if (alone[i]) {
                // A standalone resource puts nothing in the body; its entry holds its size
                // negated, and its bytes go to a file named by its id.
                offsets[i] = -res[i].length;
                write("" + i, res[i]);
            } else {
                // Offsets are absolute past the 66-int table; an id with no row gets the same
                // offset as the entry after it, so it has zero length.
                offsets[i] = 66 * 4 + body.size();
                if (res[i] != null) body.write(res[i]);
            }
        }
        // The closing offset marks where the last body entry ends.
        offsets[65] = 66 * 4 + body.size();
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream a = new DataOutputStream(all);
        for (int o : offsets) a.writeInt(o);
        a.write(body.toByteArray());
        write("r0", all.toByteArray());
    }

    // a blank placeholder image of one colour (0xAARRGGBB)
    private static byte[] png(int w, int h, int argb) throws IOException {
        // Each pixel is set to argb one by one, then ImageIO encodes the image as PNG.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, argb);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "png", o);
        return o.toByteArray();
    }

    // a blank 1x1 BMP, the placeholder texture
    private static byte[] bmp() {
        return new byte[] { 'B', 'M', 58, 0, 0, 0, 0, 0, 0, 0, 54, 0, 0, 0, 40, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 24, 0,
            0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    }

    // "id midi program note:eighths ...": a one-track standard MIDI file, 96 ticks a quarter
    private static byte[] midi(String[] r) throws IOException {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // Delta 0, then a program change on channel 0 to the program number in r[2].
        t.write(new byte[] { 0, (byte) 0xC0, (byte) num(r[2]) });
        for (int i = 3; i < r.length; i++) {
            String[] nd = r[i].split(":");
            // 96 ticks a quarter makes 48 an eighth, so "60:2" lasts 96 ticks.
            int note = num(nd[0]), ticks = 48 * num(nd[1]);
            // Note on at delta 0, velocity 96; the note off follows after its duration, so notes
            // play back to back.
            t.write(new byte[] { 0, (byte) 0x90, (byte) note, 96 });
            t.write(varlen(ticks));
            t.write(new byte[] { (byte) 0x80, (byte) note, 0 });
        }
        // End-of-track meta event.
        t.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        d.writeBytes("MThd");
        // Header chunk length 6, format 0, one track, 96 ticks per quarter.
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(t.size());
        d.write(t.toByteArray());
        return o.toByteArray();
    }

    private static byte[] varlen(int v) {
        // Covers durations up to 16383 ticks: 96 becomes 0x60, 192 becomes 0x81 0x40.
        return v < 128 ? new byte[] { (byte) v } : new byte[] { (byte) (0x80 | (v >> 7)), (byte) (v & 0x7F) };
    }

    /**
     * A character's index is its surface code: '.' 0 (no ground) through 'O' 6 (hole) and 'T' 7
     * (tee); any other character gives -1, written as byte 0xFF.
     */
    private static final String SURFACES = ".=>^v<OT";

    /**
     * A course: hole count, then per hole width, height, par, the height and surface grids row by
     * row, tee and hole cells, the object rows (each with its length) and the camera rows.
     */
    private static byte[] course(List<String[]> rows) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        List<List<String[]>> holes = new ArrayList<>();
        for (String[] r : rows) {
            // A "hole" row starts a new hole; the rows after it belong to that hole.
            if (r[0].equals("hole")) holes.add(new ArrayList<>());
            holes.get(holes.size() - 1).add(r);
        }
        d.writeByte(holes.size());
        for (List<String[]> hole : holes) {
            List<String> surf = new ArrayList<>(), high = new ArrayList<>();
            List<String[]> objects = new ArrayList<>(), cameras = new ArrayList<>();
            List<String> grid = null;
            for (String[] r : hole) {
                // "surface" and "heights" pick which grid takes the following bare rows, one token
                // per grid row.
                if (r[0].equals("surface")) grid = surf;
                else if (r[0].equals("heights")) grid = high;
                else if (r[0].equals("object")) objects.add(r);
                else if (r[0].equals("camera")) cameras.add(r);
                else if (!r[0].equals("hole")) grid.add(r[0]);
            }
            // Width comes from the first surface row and height from the surface row count; the
            // heights grid must be at least that large.
            int w = surf.get(0).length(), h = surf.size();
            d.writeByte(w);
            d.writeByte(h);
            d.writeByte(get(hole.get(0), "par", 3));
            int[] tee = new int[2], cup = new int[2];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    d.writeByte(Character.digit(high.get(y).charAt(x), 36));
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int s = SURFACES.indexOf(surf.get(y).charAt(x));
                    // The last T and O scanned win; without them the cell stays 0, 0.
                    if (s == 7) tee = new int[] { x, y };
                    if (s == 6) cup = new int[] { x, y };
                    d.writeByte(s);
                }
            d.write(new byte[] { (byte) tee[0], (byte) tee[1], (byte) cup[0], (byte) cup[1] });
            d.writeByte(objects.size());
            for (String[] r : objects) {
                // Each object row is length-prefixed with its token count minus the keyword.
                d.writeByte(r.length - 1);
                for (int i = 1; i < r.length; i++) d.writeByte(num(r[i]));
            }
            d.writeByte(cameras.size());
            for (String[] r : cameras)
                for (int i = 1; i < 8; i++) d.writeByte(num(r[i]));
        }
        return o.toByteArray();
    }

    // the figure file: figure and motion counts, then id, size, blank data (and a figure's texture flag)
    private static byte[] figures(List<String[]> rows) throws IOException {
        List<Integer> figs = new ArrayList<>(), motions = new ArrayList<>(), tex = new ArrayList<>();
        for (String[] r : rows) {
            // "figure id flag" rows are figures; any other row counts as a motion whose id is in
            // the second token.
            if (r[0].equals("figure")) {
                figs.add(num(r[1]));
                tex.add(num(r[2]));
            } else motions.add(num(r[1]));
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        d.writeInt(figs.size());
        d.writeInt(motions.size());
        for (int i = 0; i < figs.size(); i++) {
            d.writeInt(figs.get(i));
            // The size field is 0 and no data bytes follow.
            d.writeInt(0);
            d.writeByte(tex.get(i));
        }
        // motion keys carry the high bit
        for (int m : motions) {
            // 5 becomes 0x80000005.
            d.writeInt(m | 0x80000000);
            d.writeInt(0);
        }
        return o.toByteArray();
    }
}
