/**
 * The enemy pools per stage level, read from /file/enemy.txt (UTF-8). One enemy kind per line:
 * stage|weight|name|level|hp|attack|defense|agility|image
 * loadStage keeps the kinds of one stage in file order: names[row], stats[row] = {level, hp,
 * attack, defense, agility, image id}, and weights = the 1-based row numbers, each repeated
 * weight times, so a random entry picks a kind by weight.
 */
final class BattleData {
    String[] names;
    short[][] stats;
    short[] weights;

    void loadStage(int stage) {
        String text = AssetLoader.read("/file/enemy.txt");
        int rows = 0;
        int total = 0;
        // Pass 0 counts the rows and the pool size of the stage, pass 1 fills them.
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 1) {
                names = new String[rows];
                stats = new short[rows][6];
                weights = new short[total];
                rows = 0;
                total = 0;
            }
            int pos = 0;
            while (pos < text.length()) {
                int end = text.indexOf('\n', pos);
                if (end == -1) {
                    end = text.length();
                }
                String line = text.substring(pos, end).trim();
                pos = end + 1;
                if (line.length() == 0) {
                    continue;
                }
                String[] f = fields(line);
                if (Integer.parseInt(f[0]) != stage) {
                    continue;
                }
                int weight = Integer.parseInt(f[1]);
                if (pass == 1) {
                    names[rows] = f[2];
                    for (int k = 0; k < 6; k++) {
                        stats[rows][k] = Short.parseShort(f[3 + k]);
                    }
                    for (int k = 0; k < weight; k++) {
                        weights[total + k] = (short) (rows + 1);
                    }
                }
                rows++;
                total += weight;
            }
        }
    }

    /** Length of the weights pool of the loaded stage. */
    short totalWeight() {
        return (short) weights.length;
    }

    // The 9 '|'-separated fields of a line.
    private static String[] fields(String line) {
        String[] f = new String[9];
        int start = 0;
        for (int i = 0; i < 9; i++) {
            int end = line.indexOf('|', start);
            if (end == -1) {
                end = line.length();
            }
            f[i] = line.substring(start, end);
            start = end + 1;
        }
        return f;
    }
}
