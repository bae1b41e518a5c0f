/**
 * Text helper of the scene script interpreter, and the loader of the item database /file/1.txt.
 */
final class DamageCalc {

    /**
     * The text between open and close, looking for open from index from on. Returns "" when open
     * or, after it, close is missing. extract("CE=2:[a][b]", "CE=", ":", 0) gives "2";
     * extract("CE=2:[a][b]", "[", "]", 8) gives "b".
     */
    static String extract(String src, String open, String close, int from) {
        int start = src.indexOf(open, from);
        if (start == -1) {
            return "";
        }
        start += open.length();
        int end = src.indexOf(close, start);
        if (end == -1) {
            return "";
        }
        return src.substring(start, end);
    }

    /**
     * Fills the item table from the text of /file/1.txt. One item per line, in row order:
     * name|description|v0|v1|...|v17 (v0 level, v1..v14 stats, v15 gold amount, v16 type,
     * v17 rarity). Blank lines are skipped; rows past the last line stay null / 0.
     */
    void parse(String text, String[][] names, short[][] values) {
        int row = 0;
        int pos = 0;
        while (pos < text.length() && row < names.length) {
            int end = text.indexOf('\n', pos);
            if (end == -1) {
                end = text.length();
            }
            String line = text.substring(pos, end).trim();
            pos = end + 1;
            if (line.length() == 0) {
                continue;
            }
            int bar = line.indexOf('|');
            int next = line.indexOf('|', bar + 1);
            names[row][0] = line.substring(0, bar);
            names[row][1] = line.substring(bar + 1, next);
            for (int i = 0; i < 18; i++) {
                bar = next;
                next = line.indexOf('|', bar + 1);
                if (next == -1) {
                    next = line.length();
                }
                values[row][i] = Short.parseShort(line.substring(bar + 1, next));
            }
            row++;
        }
    }
}
