import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

import cn.fenvovan.rsRk.zip.ZipInputStream;
import cn.fenvovan.rsRk.zip.ZipOutputStream;

import static org.junit.Assert.*;

/** Drives M in MicroEmulator's headless emulator, as its commands would. */
public class MTest {

    static File games;
    static M m;
    static byte[] board, plain;

    @BeforeClass
    public static void start() throws Exception {
        File home = Files.createTempDirectory("mhome").toFile();
        System.setProperty("user.home", home.getPath());
        games = new File(home, ".microemulator/filesystem/c/games");
        new File(games, "sub").mkdirs();
        new FileOutputStream(new File(games, "notes.txt")).close();
        board = Files.readAllBytes(new File("target/test-classes/Board.class").toPath());
        plain = Files.readAllBytes(new File("target/classes/rms.class").toPath());
        // as the jar tool makes it: deflated entries with data descriptors
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(games, "game.jar")));
        jar.putNextEntry(new JarEntry("Board.class"));
        jar.write(board);
        jar.putNextEntry(new JarEntry("level.txt"));
        jar.write("level 1".getBytes());
        jar.close();
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--impl",
            "org.microemu.cldc.file.FileSystem", "M"});
        m = M.midlet;
        // as zip makes it: no data descriptors
        ZipOutputStream zos = new ZipOutputStream("file:///c/games/plain.zip");
        zos.putNextEntry("Plain.class");
        zos.write(plain);
        zos.closeEntry();
        zos.close();
    }

    static void select(String name) {
        for (int i = 0; i < m.list.size(); i++) {
            if (m.list.getString(i).equals(name)) {
                m.list.setSelectedIndex(i, true);
                m.commandAction(List.SELECT_COMMAND, m.list);
                return;
            }
        }
        fail(name + " is not listed");
    }

    static String names() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < m.list.size(); i++) {
            sb.append(m.list.getString(i)).append(' ');
        }
        return sb.toString();
    }

    static void open(String folder) {
        for (int i = 0; i < 3; i++) {
            m.commandAction(m.cBack, m.list);
        }
        select("c/");
        if (folder != null) {
            select(folder);
        }
    }

    static String result() throws Exception {
        StringBuffer sb = new StringBuffer();
        for (int t = 0; t < 200 && sb.indexOf("Успешно!") < 0 && sb.indexOf("Exception") < 0; t++) {
            Thread.sleep(50);
            sb.setLength(0);
            for (int i = 0; i < m.result.size(); i++) {
                if (m.result.get(i) instanceof StringItem) {
                    sb.append(((StringItem) m.result.get(i)).getText());
                }
            }
        }
        return sb.toString();
    }

    static String convert(String name) throws Exception {
        open("games/");
        select(name);
        m.commandAction(m.cOk, m.form);
        return result();
    }

    @Test
    public void browserListsFoldersAndArchivesAndGoesUp() {
        open(null);
        assertEquals("/... games/ ", names());
        select("games/");
        assertEquals("file:///c/games/", m.ticker.getString());
        String names = names();
        assertTrue(names, names.startsWith("/... ") && names.indexOf("game.jar") > 0
            && names.indexOf("plain.zip") > 0 && names.indexOf("sub/") > 0);
        assertTrue(names, names.indexOf("notes.txt") < 0);
        m.commandAction(m.cBack, m.list);
        assertEquals("games/", m.list.getString(m.list.getSelectedIndex()));
        m.commandAction(m.cUpdate, m.list);
        assertEquals("games/", m.list.getString(m.list.getSelectedIndex()));
        // index 0 is "/..." and goes up too
        m.list.setSelectedIndex(0, true);
        m.commandAction(List.SELECT_COMMAND, m.list);
        assertEquals("c/", m.list.getString(0));
        // a folder gone since it was listed does not open, and the path stays where the list is
        new File(games, "gone").mkdir();
        open("games/");
        new File(games, "gone").delete();
        select("gone/");
        select("sub/");
        assertEquals("file:///c/games/sub/", m.ticker.getString());
    }

    @Test
    public void convertsAJarToolGame() throws Exception {
        String shown = convert("game.jar");
        assertTrue(shown, shown.indexOf("Board.class ОК") >= 0 && shown.indexOf("Заменено 1/2") >= 0
            && shown.indexOf("encode.class ОК") >= 0 && shown.endsWith(" ОК\n\nУспешно! "));
        JarFile out = new JarFile(new File(games, "ScrenSizeFiles/game.jar"));
        byte[] patched = read(out.getInputStream(out.getEntry("Board.class")));
        String expected = new String(board, "ISO-8859-1").replace("javax/microedition/lcdui/Canvas",
            "javay/microedition/lcdui/encode").replace("\u0000\u0005paint", "\u0000\u0005pai_m");
        assertEquals(expected, new String(patched, "ISO-8859-1"));
        assertEquals("level 1", new String(read(out.getInputStream(out.getEntry("level.txt")))));
        assertNotNull(out.getEntry("javay/microedition/lcdui/game/GameCanvas.class"));
        DataInputStream sizes = new DataInputStream(out.getInputStream(out.getEntry("csjiloveu")));
        int[] four = {sizes.readInt(), sizes.readInt(), sizes.readInt(), sizes.readInt()};
        assertArrayEquals(new int[] {176, 220, 240, 320}, four);
        out.close();
    }

    @Test
    public void convertsAZipWithNoMatch() throws Exception {
        String shown = convert("plain.zip");
        assertTrue(shown, shown.indexOf("Заменено 0/1") >= 0 && shown.endsWith("Успешно! "));
        JarFile out = new JarFile(new File(games, "ScrenSizeFiles/plain.zip"));
        assertArrayEquals(plain, read(out.getInputStream(out.getEntry("Plain.class"))));
        out.close();
    }

    @Test
    public void formGoesBackAndShowsTheResultAndAnEmptyFieldIsReported() throws Exception {
        open("games/");
        select("game.jar");
        assertShown(m.form);
        m.commandAction(m.cBack, m.form);
        assertShown(m.list);
        select("game.jar");
        m.commandAction(m.cShow, m.form);
        assertShown(m.result);
        m.tf3.setString("");
        m.commandAction(m.cOk, m.form);
        String shown = result();
        m.tf3.setString("240");
        assertTrue(shown, shown.indexOf("NumberFormatException") >= 0);
    }

    @Test
    public void destroyAppKeepsTheSettings() {
        open("games/");
        m.tf1.setString("128");
        m.destroyApp(true);
        m.tf1.setString("176");
        assertEquals("128", rms.width());
        assertEquals("file:///c/games/", rms.path());
        rms.save("176", "220", "240", "320", "file:///");
    }

    @Test
    public void convertedCanvasPaintsStretched() throws Exception {
        convert("game.jar");
        final URL jar = new File(games, "ScrenSizeFiles/game.jar").toURI().toURL();
        // the converted classes come from the output jar, MIDP from the emulator
        ClassLoader game = new URLClassLoader(new URL[] {jar}, getClass().getClassLoader()) {
            protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.equals("Board") || name.startsWith("javay.")) {
                    Class c = findLoadedClass(name);
                    return c != null ? c : findClass(name);
                }
                return super.loadClass(name, resolve);
            }
        };
        Object canvas = game.loadClass("Board").newInstance();
        Image screen = Image.createImage(240, 320);
        Method paint = game.loadClass("javay.microedition.lcdui.encode").getDeclaredMethod("paint",
            new Class[] {Graphics.class});
        paint.setAccessible(true);
        paint.invoke(canvas, new Object[] {screen.getGraphics()});
        int[] rgb = new int[240 * 320];
        screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        assertEquals(0xff0000, rgb[160 * 240] & 0xffffff);
        assertEquals(0xffffff, rgb[160 * 240 + 120] & 0xffffff);
        assertEquals(0x0000ff, rgb[300 * 240 + 220] & 0xffffff);
        assertEquals(0xffffff, rgb[250 * 240 + 190] & 0xffffff);
    }

    @Test
    public void readsAJarFromAStreamThatGivesShortReads() throws Exception {
        InputStream slow = new FilterInputStream(new FileInputStream(new File(games, "game.jar"))) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 5));
            }
        };
        ZipInputStream zis = new ZipInputStream(slow);
        zis.setBufsize(64);
        assertEquals("Board.class", zis.getNextEntry().name);
        assertArrayEquals(board, zis.getNextData());
        assertEquals("level.txt", zis.getNextEntry().name);
        assertEquals("level 1", new String(zis.getNextData()));
        assertNull(zis.getNextEntry());
    }

    static void assertShown(Displayable d) throws Exception {
        for (int t = 0; t < 40 && Display.getDisplay(m).getCurrent() != d; t++) {
            Thread.sleep(50);
        }
        assertSame(d, Display.getDisplay(m).getCurrent());
    }

    static byte[] read(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }
}
