/*
 * Checks classReplace on the compiled Board.class: an exact-match pass changes nothing, and an
 * inside pass rewrites Canvas within the longer class-name constant.
 */
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.*;

public class ClassUtilTest {

    @Test
    public void replacesWholeConstantsUnlessAskedForInside() throws Exception {
        byte[] board = Files.readAllBytes(new File("target/test-classes/Board.class").toPath());
        // Cloned because classReplace edits the array in place, and board must stay unchanged for
        // the comparisons.
        byte[] data = ClassUtil.classReplace((byte[]) board.clone(), "Canvas", "Cnvs_x", false);
        assertFalse(ClassUtil.isFind());
        assertArrayEquals(board, data);
        data = ClassUtil.classReplace(data, "Canvas", "Cnvs_x", true);
        assertTrue(ClassUtil.isFind());
        // ISO-8859-1 maps each byte to one char, so this compares the bytes exactly.
        assertEquals(new String(board, "ISO-8859-1").replace("lcdui/Canvas", "lcdui/Cnvs_x"),
            new String(data, "ISO-8859-1"));
    }
}
