/*
 * A MIDlet that browses the phone's file system for .jar, .zip or _jar archives, rewrites fixed
 * names inside each .class entry of a chosen archive and writes the result to a ScrenSizeFiles/
 * subfolder next to it. Navigation runs through initList and upLevel, which share the path buffer,
 * restoreName and the upLevel flag. Picking an archive sets zipName and opens the form of four
 * numeric fields. Start runs rsRkReplace on a new thread, which copies every entry and then passes
 * the still-open output stream to compressPackage to add entries from the bundled /pak resource
 * and close it. Field values and the path are stored through rms.
 */
import cn.fenvovan.rsRk.zip.ZipEntry;
import cn.fenvovan.rsRk.zip.ZipInputStream;
import cn.fenvovan.rsRk.zip.ZipOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

import javax.microedition.lcdui.List;

public class M extends MIDlet implements CommandListener {

    public List list;
    Ticker ticker;
    /**
     * Archive name picked in the list, relative to path; both the input file and the output file
     * are built as path plus this name.
     */
    String zipName;
    /**
     * Last selected list entry, or the folder name to highlight after going up; initList compares
     * listed names against it only while upLevel is true.
     */
    String restoreName;
    StringBuffer path;
    /**
     * img returns null when the resource is missing, so entries then show without an icon.
     */
    Image zipIcon = img("/zi.");
    Image folder = img("/folder");
    Image driver = img("/driver");
    public Form form = new Form("Старт");
    public Form result = new Form("Результат");
    public Gauge gauge, memory;
    /**
     * Initial texts come from records 1–4, which rms seeds with 176, 220, 240 and 320 on first
     * run.
     */
    public TextField tf1 = new TextField("Начальная ширина", rms.width(), 512, TextField.NUMERIC);
    public TextField tf2 = new TextField("Начальная высота", rms.height(), 512, TextField.NUMERIC);
    public TextField tf3 = new TextField("Создать ширину", rms.newWidth(), 512, TextField.NUMERIC);
    public TextField tf4 = new TextField("Создать высоту", rms.newHeight(), 512, TextField.NUMERIC);
    public Command cBack = new Command("Назад", Command.BACK, 2);
    public Command cExit = new Command("Выход", Command.EXIT, 99);
    public Command cOk = new Command("Старт", Command.OK, 1);
    public Command cShow = new Command("Результат", Command.SCREEN,39);
    public Command cUpdate = new Command("Вперёд", Command.SCREEN, 3);
    public static M midlet;
    public static Display display;
    /**
     * Set just before an initList call so that the listing re-selects the entry named restoreName;
     * initList clears it again.
     */
    boolean upLevel;

    public M() {
        gauge = new Gauge("Процесс: ", false, 100, 1);
        memory = new Gauge("Память:", false, 100, 1);
        result.append(gauge);
        result.append(memory);
        result.addCommand(cBack);
        result.setCommandListener(this);
        ticker = new Ticker(rms.path());
        list = new List("Screen_Size_Converter", List.IMPLICIT);
        list.setTicker(ticker);
        form.append(tf1);
        form.append(tf2);
        form.append(tf3);
        form.append(tf4);
        form.addCommand(cOk);
        form.addCommand(cBack);
        form.addCommand(cShow);
        form.setCommandListener(this);
        list.addCommand(cBack);
        list.addCommand(cExit);
        list.addCommand(cUpdate);
        list.setCommandListener(this);
        upLevel = false;
        path = new StringBuffer(rms.path());
        restoreName = "Старт";
        // Fills the list from the saved path before the list is shown.
        initList(path.toString());
        // Must be set before the getDisplay call below, because every screen switch in
        // commandAction goes through this static field.
        midlet = this;
        Display.getDisplay(midlet).setCurrent(list);
    }

    public static Image img(String imagePath) {
        try {
            return Image.createImage(imagePath);
        } catch (Exception e) {
            return null;
        }
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Saves the same values as the Exit command, so they persist however the MIDlet ends.
        rms.save(tf1.getString(), tf2.getString(), tf3.getString(), tf4.getString(), path.toString());
    }

    public void commandAction(Command c, Displayable d) {
        if (d == form) {
            if (c == cBack) {
                Display.getDisplay(midlet).setCurrent(list);
            } else if (c == cOk) {
                // Rebuilds the result form with only the two gauges, dropping messages from a
                // previous run.
                result.deleteAll();
                result.append(gauge);
                result.append(memory);
                Display.getDisplay(midlet).setCurrent(result);
                // The conversion runs on its own thread so the event thread stays free to repaint
                // the gauges and messages.
                new Thread(new Runnable() {

                    public void run() {
                        rsRkReplace();
                    }
                }).start();
            } else if (c == cShow) {
                Display.getDisplay(midlet).setCurrent(result);
            }
        } else if (d == list) {
            if (c == List.SELECT_COMMAND) {
                int id = list.getSelectedIndex();
                restoreName = list.getString(id);
                // Names ending in "/" are folders or roots. If the new path cannot be listed, the
                // appended name is cut off again so path still matches the listing on screen.
                if (list.getString(id).endsWith("/")) {
                    path.append(list.getString(id));
                    if (!initList(path.toString())) {
                        path.delete(path.length() - restoreName.length(), path.length());
                    }
                    ticker.setString(path.toString());
                } else if (id == 0) {
                    upLevel();
                } else {
                    // Any other entry is an archive, since initList lists only archives, drives
                    // and folders.
                    Display.getDisplay(midlet).setCurrent(form);
                    zipName = list.getString(id);
                }
            } else if (c == cExit) {
                rms.save(tf1.getString(), tf2.getString(), tf3.getString(), tf4.getString(), path.toString());
                notifyDestroyed();
            } else if (c == cBack) {
                upLevel();
            } else if (c == cUpdate) {
                // Relists the current folder, keeping the highlight on restoreName, the last
                // selected entry.
                upLevel = true;
                initList(path.toString());
            }
        } else if (d == result) {
            Display.getDisplay(midlet).setCurrent(form);
        }
    }

    public void upLevel() {
        // Copy used to restore path after it is cut down to the current folder name.
        StringBuffer tmpPath = new StringBuffer(path.toString());

        if (path.toString().endsWith("//")) {
            return;
        }
        //имя текущей папки, чтобы выделить её в списке родительской папки
        restoreName = path.delete(path.length() - 1, path.length()).delete(0, path.toString().lastIndexOf('/') + 1).toString().concat("/");

        path.delete(0, path.length()).append(tmpPath.toString());

        path.delete(path.length() - 1, path.length()).delete(path.toString().lastIndexOf('/') + 1, path.length());
        if (!path.toString().endsWith("//")) {
            ticker.setString(path.toString());
            upLevel = true;
            initList(path.toString());
        } else {
            ticker.setString(path.toString());
            upLevel = true;
            initList("file:///");
        }
    }

    public boolean initList(String path) {
        int j = 0;
        // In folder listings "/..." holds index 0, so the first real entry reaches index 1 after
        // the increment.
        int cnt = 0;
        boolean listed = true;
        try {
            Enumeration en = null;
            if (!path.equals("file:///")) {
                FileConnection fc = (FileConnection) Connector.open(path);
                try {
                    en = fc.list();
                } finally {
                    fc.close();
                }
                // The list is cleared only after the folder was opened and listed. If opening
                // fails, the old entries stay shown and false is returned.
                list.deleteAll();
                list.append("/...", null);
            } else {
                en = FileSystemRegistry.listRoots();
                list.deleteAll();
                //нет элемента "/...", индексы начинаются с 0
                cnt = -1;
            }
            while (en.hasMoreElements()) {
                String name = en.nextElement().toString();
                cnt++;
                // cnt tracks the list index of the last appended item; names that are not listed
                // are taken back off the count so indexes stay aligned.
                if (name.endsWith(".jar") || name.endsWith(".zip") || name.endsWith("_jar")) {
                    list.append(name, zipIcon);
                } else if (name.endsWith(":/")) {
                    list.append(name, driver);
                } else if (name.endsWith("/")) {
                    list.append(name, folder);
                } else {
                    cnt--;
                }
                // Only relists started by going up or by Forward move the highlight; otherwise it
                // stays on index 0.
                if (upLevel) {
                    if (name.equals(restoreName)) {
                        j = cnt;
                    }
                }
            }
        } catch (Exception e) {
            // Any open, list or enumeration failure ends up here; the caller uses false to undo
            // its path change.
            listed = false;
        }
        list.setSelectedIndex(j, true);
        upLevel = false;

        System.gc();
        return listed;
    }

    private void rsRkReplace() {
        try {                    //zis считывемый входной файл
            // Reads the archive selected in the list from the current folder.
            ZipInputStream zis = new ZipInputStream(path.toString().concat(zipName));
            result.append(path.toString().concat(zipName));
            zis.setBufsize(40960);
            newdir(path.toString().concat("ScrenSizeFiles/"));
            // Removes an earlier output of the same name so the new archive is written to a fresh
            // file.
            delete(path.toString().concat("ScrenSizeFiles/").concat(zipName));
            ZipOutputStream zos = new ZipOutputStream(path.toString().concat("ScrenSizeFiles/").concat(zipName));
            zos.setBufsize(40960);
            zos.setLevel(9);                                                           
            // 8 is the deflate method number from the ZIP format, used with the highest level 9.
            zos.setMethod(8);
            ZipEntry ze = null;
            byte classData[] = null;
            gauge.setMaxValue(100);
            int i = 0, j = 0, k = 0;
            // Pairs by index: each ch1[a] is replaced by ch2[a] in every class entry.
            String ch1[] = {
                "javax/microedition/lcdui/game/GameCanvas",
                "javax/microedition/lcdui/Canvas",
                "paint"};
            String ch2[] = {
                "javay/microedition/lcdui/game/GameCanvas",
                "javay/microedition/lcdui/encode",
                "pai_m"};
            //Читаем следующий элемент
            while ((ze = zis.getNextEntry()) != null) {
                memory.setMaxValue((int) Runtime.getRuntime().totalMemory());
                memory.setValue((int) Runtime.getRuntime().freeMemory());
                //считываем данные элемента
                k++;
                classData = zis.getNextData();
                if (ze.name.endsWith(".class")) {
                    // The gauge cycles through 0–99, since the entry count is not known ahead: the
                    // 100th class shows 99 and the 101st shows 0 again.
                    gauge.setValue(i++);
                    if (i == 100) {
                        i = 0;
                    }

                    boolean find = false;
                    byte temp[] = new byte[classData.length];

                    for (int a = 0; a < ch1.length; a++) {  //ch1 код для изм. в java. Для j2me нap.("javax/microedition/lcdui/game/GameCanvas")
                        // Snapshot taken before each replacement so that an unmatched pass can be
                        // undone.
                        System.arraycopy(classData, 0, temp, 0, classData.length);
                        classData = ClassUtil.classReplace(classData, ch1[a], ch2[a], false);
                        // When ClassUtil.isFind() reports no match, classData is rebuilt from the
                        // snapshot; find turns true if any of the three pairs matched.
                        if (!ClassUtil.isFind()) {
                            classData = new byte[temp.length];
                            System.arraycopy(temp, 0, classData, 0, temp.length);
                        } else {
                            find = true;
                        }
                    }
                    //если нет совпадения, то entry не изм.
                    //Пишем запись в файл для последующего архивирования
                    zos.putNextEntry(ze.name);
                    zos.write(classData);
                    zos.closeEntry();
                    if (find) {
                        result.append(ze.name.concat(" ОК\n"));
                        j++;
                    }
                } else {
                    //перезаписываем entry без изменений
                    zos.putRawEntry(ze, zis);
                }
            }
            zis.close();
            gauge.setValue(100);
            // j counts changed classes and k counts all entries, so 12 changed classes in a
            // 40-entry archive read as 12/40.
            result.append("Заменено ".concat(String.valueOf(j))
                    .concat("/").concat(String.valueOf(k))
                    .concat("Всего проверено").concat(path.toString())
                    .concat("ScrenSizeFiles/")
                    .concat(zipName));
            System.gc();
            // zos stays open here; compressPackage appends its entries and closes it. An exception
            // in the loop above skips this call.
            compressPackage(zos);
        } catch (Exception ex) {
            // String.valueOf is used because getMessage may return null, and concat(null) would
            // throw.
            result.append(ex.toString().concat(String.valueOf(ex.getMessage())));
        }
        System.gc();
    }

    public void compressPackage(ZipOutputStream zipOut) {
        try {
            result.append("\nПакет... ");
            // Reads the bundled /pak archive; entries that are neither .class nor "csjiloveu" are
            // skipped.
            ZipInputStream zis = new ZipInputStream(getClass().getResourceAsStream("/pak"));
            ZipEntry zea;
            while ((zea = zis.getNextEntry()) != null) {
                if (zea.name.endsWith(".class")) {
                    zipOut.putRawEntry(zea, zis);
                    result.append(zea.name.concat(" ОК\n"));

                } else if (zea.name.equals("csjiloveu")) {
                    // This entry is replaced by the four field values rather than copied.
                    zipOut.putNextEntry("csjiloveu");

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    // Each value is written as a 4-byte big-endian int, in field order, giving 16
                    // bytes. An empty or non-numeric field makes parseInt throw, which ends the
                    // package step at the catch below.
                    dos.writeInt(Integer.parseInt(tf1.getString()));
                    dos.writeInt(Integer.parseInt(tf2.getString()));
                    dos.writeInt(Integer.parseInt(tf3.getString()));
                    dos.writeInt(Integer.parseInt(tf4.getString()));
                    zipOut.write(baos.toByteArray());
                    baos.close();
                    dos.close();

                    zipOut.closeEntry();

                    result.append(" ОК\n");

                }
            }
            zis.close();
            // Closing here finishes the archive that rsRkReplace started.
            zipOut.close();
            result.append("\nУспешно! ");
        } catch (Exception ex) {
            result.append(new StringBuffer().append(ex).append(ex.getMessage()).toString());
        }
    }

    /**
     * Creates the folder if absent. Errors are shown on the result form instead of being thrown,
     * so rsRkReplace carries on and may fail later when it opens the output.
     */
    public void newdir(String p) {
        try {
            FileConnection fc = (FileConnection) Connector.open(p);
            if (!fc.exists()) {
                fc.mkdir();
            }
            fc.close();
        } catch (Exception e) {
            result.append(e.toString().concat(String.valueOf(e.getMessage())));
        }
    }

    /**
     * Removes the file if it exists, reporting errors on the result form the same way as newdir.
     */
    public void delete(String pt) {
        try {
            FileConnection fc = (FileConnection) Connector.open(pt);
            if (fc.exists()) {
                fc.delete();
            }
            fc.close();
        } catch (Exception e) {
            result.append(e.toString().concat(String.valueOf(e.getMessage())));
        }
    }
}
