/*
 * Checks the scene-script text handling: how DamageCalc.extract cuts text between two marks, how
 * AssetLoader.load picks the S<n>H block from flags[7] in scene 7 and starts only plots one to
 * nine, and that every block in the scene 2, 7 and 8 files holds as many bracketed lines as its
 * CE= count says.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

/** The scene script text: extract, the S<n>H CE=..:[..] S<n>E blocks and the scriptRunning rule. */
public class ScriptParsingTest {
    @Test
    public void extractCutsBetweenMarksFromAnIndexAndGivesEmptyWhenMissing() {
        // In "CE=2:[a][b]" the search from 0 finds "CE=" and cuts to ":", giving "2"; from index 8
        // the first "[" is the one before b, giving "b".
        assertEquals("2", DamageCalc.extract("CE=2:[a][b]", "CE=", ":", 0));
        assertEquals("b", DamageCalc.extract("CE=2:[a][b]", "[", "]", 8));
        assertEquals("", DamageCalc.extract("CE=2:[a][b]", "(", ")", 0));
        // The start mark is found but no ")" follows, which also gives "".
        assertEquals("", DamageCalc.extract("DIA(0,text", ",", ")", 0));
    }

    @Test
    public void loadTakesTheBlockOfThePlotAndRunsOnlyPlotsOneToNine() {
        // load reads the static flags and mode, so both are set before it runs.
        GameCanvas.flags = new byte[31];
        GameCanvas.mode = 7;
        AssetLoader a = new AssetLoader();
        GameCanvas.flags[7] = 1; // S1H, not the S13H / S14H that also start with S1
        a.load();
        assertTrue(GameCanvas.scriptRunning);
        assertEquals(11, a.scriptLength);
        assertEquals("EVE(7=-1)", a.scriptLines[10]);
        assertNull(a.targetName);
        // Plot 13 lies outside one to nine: nothing starts, and the block's NPC becomes the
        // target.
        GameCanvas.flags[7] = 13;
        a.load();
        assertFalse(GameCanvas.scriptRunning); // waits for FIRE on the plot NPC
        assertEquals("拉姆", a.targetName);
        assertEquals("PLOT(man=亚特,plot=14)", a.scriptLines[a.scriptLength - 1]);
        GameCanvas.flags[7] = -1; // no block
        a.load();
        assertFalse(GameCanvas.scriptRunning);
        assertEquals(0, a.scriptLength);
    }

    @Test
    public void everyBlockOfTheScenesCountsItsLines() throws Exception {
        // The back-reference \1 makes each end mark carry the same number as its head, and DOTALL
        // lets a block span lines.
        Pattern block = Pattern.compile("S(-?\\d+)H(.*?)S\\1E", Pattern.DOTALL);
        for (int scene : new int[] {2, 7, 8}) {
            InputStream in = getClass().getResourceAsStream("/scene/" + scene + ".txt");
            Matcher m = block.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (m.find()) {
                String where = "scene " + scene + " block " + m.group(1);
                // The -1 limit keeps trailing empty pieces, so pieces minus one counts "[":
                // "[a][b]" splits into 3 pieces, 2 lines.
                int lines = m.group(2).split("\\[", -1).length - 1;
                assertEquals(where, Integer.parseInt(DamageCalc.extract(m.group(2), "CE=", ":", 0)), lines);
            }
        }
    }
}
