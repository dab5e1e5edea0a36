/*
 * Turns the text sources in one folder into the binary files the game reads, written to another
 * folder. main builds strings.bin first, then converts each mapNNN.txt in ascending id order and
 * writes maplist.bin with the map count followed by one id and name-string-id pair per map.
 * strings fills a set-by-index table, then writes a little-endian 16-bit offset table followed by
 * the ASCII text. map reads keyword lines and terrain rows into two SIZE by SIZE byte grids plus
 * int tables, and writes them big-endian through DataOutputStream. Every reader skips blank lines
 * and lines starting with '#'.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

/**
 * Makes the game's data files from their readable sources: strings.txt becomes /strings.bin,
 * each mapNNN.txt becomes /mapNNN.dat, and the list of the maps /maplist.bin.
 * Usage: java MakeData.java sourceFolder outputFolder
 */
public class MakeData {
    /**
     * SETS is the number of string sets, STRINGS the strings in each set, SIZE the side of the
     * square map grids.
     */
    static final int SETS = 5, STRINGS = 280, SIZE = 60;
    // map characters and the tile kinds they stand for
    static final String TERRAIN = ".:tTFabcdefgh~|-+IHp";
    /**
     * KINDS[i] is the kind for TERRAIN.charAt(i), so both must keep the same length and order; for
     * example '|' at index 14 gives kind 20, and 'p' at index 19 gives kind 14.
     */
    static final int[] KINDS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 20, 21, 22, 23, 24, 14};

    public static void main(String[] args) throws IOException {
        File in = new File(args[0]), out = new File(args[1]);
        out.mkdirs();
        strings(new File(in, "strings.txt"), new File(out, "strings.bin"));
        // The three digits are fixed width, so sorting the names also orders the maps by id.
        String[] maps = in.list((dir, name) -> name.matches("map\\d{3}\\.txt"));
        Arrays.sort(maps);
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        DataOutputStream listOut = new DataOutputStream(list);
        listOut.writeInt(maps.length);
        for (String name : maps) {
            // For example, "map007.txt" gives id 7.
            int id = Integer.parseInt(name.substring(3, 6));
            listOut.writeInt(id);
            listOut.writeInt(map(new File(in, name), id, new File(out, name.replace(".txt", ".dat"))));
        }
        write(new File(out, "maplist.bin"), list.toByteArray());
    }

    /** Lines `index "text"` for every set, `index.set "text"` for one set only. */
    static void strings(File source, File target) throws IOException {
        // A null slot marks a string not yet given; the check below rejects any that stay null.
        String[][] texts = new String[SETS][STRINGS];
        for (String line : lines(source)) {
            int q = line.indexOf('"');
            String key = line.substring(0, q).trim();
            // The key is what comes before the first quote, and the text runs to the last quote,
            // so quotes inside the text are kept.
            String text = line.substring(q + 1, line.lastIndexOf('"'));
            int dot = key.indexOf('.');
            int index = Integer.parseInt(dot < 0 ? key : key.substring(0, dot));
            // A plain index fills only the sets that are still null, so an index.set line wins
            // whichever line comes first. After `12 "Hi"` and `12.2 "Yo"`, in either order, set 1
            // holds Yo and every other set holds Hi. The set suffix counts from 1; a suffix of 0
            // or above SETS matches no set and the line is dropped. An index of STRINGS or more
            // throws.
            for (int set = 0; set < SETS; set++)
                if (dot < 0 ? texts[set][index] == null : set == Integer.parseInt(key.substring(dot + 1)) - 1)
                    texts[set][index] = text;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Each set has one extra offset marking the end of its last string, so string i has length
        // offsets[i+1] - offsets[i].
        int[] offsets = new int[SETS * (STRINGS + 1)];
        for (int set = 0; set < SETS; set++) {
            for (int i = 0; i < STRINGS; i++) {
                if (texts[set][i] == null) throw new IOException("string " + i + " is missing");
                // Offsets count from the start of the text block, not from the start of the file.
                offsets[set * (STRINGS + 1) + i] = bytes.size();
                for (char c : texts[set][i].toCharArray()) {
                    if (c > 126) throw new IOException("string " + i + " is not ASCII");
                    bytes.write(c);
                }
            }
            offsets[set * (STRINGS + 1) + STRINGS] = bytes.size();
        }
        // Two bytes per offset means the whole text block must stay within 65535 bytes.
        if (bytes.size() > 0xffff) throw new IOException("strings take " + bytes.size() + " bytes, more than 16-bit offsets reach");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Each offset is written low byte first; the size check guarantees that offset >> 8 fits
        // in one byte.
        for (int offset : offsets) {
            file.write(offset & 0xff);
            file.write(offset >> 8);
        }
        bytes.writeTo(file);
        write(target, file.toByteArray());
    }

    /**
     * Keyword lines give the map's numbers; the lines after "map" are its rows of terrain
     * characters; "put kind x y value" places an object with its origin at x, y. Returns the
     * string id of the map's name.
     */
    static int map(File source, int id, File target) throws IOException {
        // Both grids are indexed [y][x].
        byte[][] kinds = new byte[SIZE][SIZE];
        byte[][] values = new byte[SIZE][SIZE];
        // board slots: 0 id, 1 money, 2 rating, 3 to 12 items, 13 divisor, 15 disasters, 16 and 17
        // size, then four slots per event starting at 18.
        int[] board = new int[160];
        int[] news = new int[33];
        // Event slots that are never used keep 93 as their news id, the same default that reward
        // uses.
        Arrays.fill(news, 93);
        board[0] = id;
        int name = 0, detail = 0, reward = 93, events = 0, row = -1;
        for (String line : lines(source)) {
            String[] w = line.trim().split("\\s+");
            // After "map", every line except a put is a terrain row. Rows are read from the
            // untrimmed line, so any leading space fails the lookup. More than SIZE rows, or a
            // longer row, throws.
            if (row >= 0 && !w[0].equals("put")) {
                for (int x = 0; x < line.length(); x++) {
                    int k = TERRAIN.indexOf(line.charAt(x));
                    if (k < 0) throw new IOException(source + ": no kind for '" + line.charAt(x) + "'");
                    kinds[row][x] = (byte) KINDS[k];
                }
                row++;
                continue;
            }
            // Every word after the keyword must be an integer; a keyword with too few numbers
            // throws an index exception.
            int[] n = new int[w.length - 1];
            for (int i = 1; i < w.length; i++) n[i - 1] = Integer.parseInt(w[i]);
            switch (w[0]) {
                case "name": name = n[0]; break;
                case "detail": detail = n[0]; break;
                case "reward": reward = n[0]; break;
                case "money": board[1] = n[0]; break;
                case "rating": board[2] = n[0]; break;
                case "item": System.arraycopy(n, 0, board, 3, 10); break;
                case "divisor": board[13] = n[0]; break;
                case "disasters": board[15] = n[0]; break;
                case "size": board[16] = n[0]; board[17] = n[1]; break;
                // month, stat, threshold, operator, news text; the first is the goal
                case "event":
                    // news holds 33 entries, so a 34th event throws; each event needs five
                    // numbers.
                    System.arraycopy(n, 0, board, 18 + 4 * events, 4);
                    news[events++] = n[4];
                    break;
                case "map": row = 0; break;
                case "put":
                    // x is n[1] and y is n[2]. A terrain row read after a put on that row
                    // overwrites the put's kind but leaves its value.
                    kinds[n[2]][n[1]] = (byte) n[0];
                    values[n[2]][n[1]] = (byte) n[3];
                    break;
                default: throw new IOException(source + ": " + line);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // Layout: detail, 3600 kind bytes, 3600 value bytes, 160 board ints, reward and 33 news
        // ints, 7980 bytes in all. The name is not stored here; main writes it to maplist.bin
        // instead.
        data.writeInt(detail);
        for (byte[] r : kinds) data.write(r);
        for (byte[] r : values) data.write(r);
        for (int v : board) data.writeInt(v);
        data.writeInt(reward);
        for (int v : news) data.writeInt(v);
        write(target, bytes.toByteArray());
        return name;
    }

    static java.util.List<String> lines(File file) throws IOException {
        java.util.List<String> lines = new java.util.ArrayList<>();
        try (BufferedReader r = new BufferedReader(new FileReader(file))) {
            // Only a '#' in column 0 marks a comment; an indented '#' line is kept.
            for (String line; (line = r.readLine()) != null; )
                if (!line.trim().isEmpty() && !line.startsWith("#")) lines.add(line);
        }
        return lines;
    }

    static void write(File file, byte[] data) throws IOException {
        // Any existing file is overwritten.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
