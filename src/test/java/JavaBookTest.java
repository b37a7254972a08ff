/*
 * Runs JavaBook inside MicroEmulator's headless mode and checks it from outside. Screens are
 * reached only through command labels and key codes, the way a user would reach them. Before each
 * test, every record store is deleted and the viewer's static options are reset, so tests share no
 * saved state. The helpers current, command and key wait on the display's event queue, so each
 * assertion sees the screen the app settled on. replaceBook swaps the book resource and restarts
 * the app, and bookBack puts the original back afterwards. pageAfter works out the expected page
 * offsets with its own BookReader.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts JavaBook in MicroEmulator's headless mode, as the phone starts it, and drives it through
 * its screens, commands and keys. Each test begins on the main form with nothing saved.
 */
public class JavaBookTest
{
    // The book's resource "0", and where a test that replaces it keeps it
    private static File book, hidden;

    @BeforeClass
    public static void startPhone() throws Exception
    {
        // new File(URI) accepts only file URIs, so the book resource must sit in a directory on
        // the classpath, not inside a jar; otherwise it could not be renamed or replaced.
        book = new File(JavaBook.class.getResource("/0").toURI());
        hidden = new File(book.getPath() + ".hidden");
        // The tests read and set JavaBook's static fields directly, so the MIDlet's classes must
        // be the same ones this test class loads.
        Headless.main(new String[] {"--appclassloader", "system", "JavaBook"});
        // Polls for at most 100 × 100 ms, about ten seconds. The null check comes first so that
        // current(), which goes through access(), is only called once the MIDlet exists.
        for (int i = 0; i < 100 && (MIDletBridge.getMIDletAccess() == null || current() == null); i++)
        {
            Thread.sleep(100);
        }
    }

    @Before
    public void mainForm() throws Exception
    {
        // listRecordStores gives null when the suite has no stores, so the loop guards against it.
        // Deleting every store clears the saved options, exit position and bookmarks left by
        // earlier tests.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++)
        {
            RecordStore.deleteRecordStore(stores[i]);
        }
        ExitPositionStore.lastBook = null;
        ExitPositionStore.lastPage = 0;
        // loadOptions keeps the current values when no whole record is stored, so options left in
        // these statics by an earlier test would carry over. This resets them to the defaults.
        BookViewer.bgColor = 0;
        BookViewer.fontColor = 1;
        BookViewer.fontSize = 0;
        BookViewer.progressPos = 0;
        BookViewer.brightness = 4;
        access().setCurrent(JavaBook.frmBook);
    }

    @After
    public void bookBack() throws Exception
    {
        // Only tests that called replaceBook leave a hidden file. The original book is restored
        // and the app is restarted, and the two main-form commands show the restart read it.
        if (hidden.exists())
        {
            book.delete();
            hidden.renameTo(book);
            MIDletBridge.getMIDletAccess().startApp();
            assertEquals("看书 退出", commands());
        }
    }

    // Starts again with a resource "0" of these strings, or with none, in place of the book's
    private static void replaceBook(String... strings) throws Exception
    {
        assertTrue(book.renameTo(hidden));
        // With no strings, no file is written, so the app starts with the resource missing.
        if (strings.length > 0)
        {
            DataOutputStream out = new DataOutputStream(new FileOutputStream(book));
            for (int i = 0; i < strings.length; i++)
            {
                // Each string is written as a two-byte length followed by modified UTF-8, the form
                // DataInputStream.readUTF reads back.
                out.writeUTF(strings[i]);
            }
            out.close();
        }
        // Restarting makes the app read resource "0" again.
        MIDletBridge.getMIDletAccess().startApp();
    }

    private static DisplayAccess access()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // The screen shown once the events queued so far have run, and the screen changes they queued
    private static Displayable current() throws InterruptedException
    {
        // The first callback runs after every event queued so far. The second runs after the
        // screen changes those events queued. Each wait gives up after five seconds without
        // failing, so a stalled queue costs up to ten seconds.
        for (int i = 0; i < 2; i++)
        {
            CountDownLatch done = new CountDownLatch(1);
            access().getDisplay().callSerially(done::countDown);
            done.await(5, TimeUnit.SECONDS);
        }
        return access().getCurrent();
    }

    private static String commands() throws InterruptedException
    {
        // Settling first means the labels come from the screen the last action led to, joined in
        // the order the UI lists them.
        current();
        String labels = "";
        Vector ui = access().getCurrentUI().getCommandsUI();
        for (int i = 0; i < ui.size(); i++)
        {
            labels += ((CommandUI) ui.elementAt(i)).getCommand().getLabel() + " ";
        }
        return labels.trim();
    }

    private static Displayable command(String label) throws InterruptedException
    {
        Displayable screen = current();
        Vector ui = access().getCurrentUI().getCommandsUI();
        for (int i = 0; i < ui.size(); i++)
        {
            Command c = ((CommandUI) ui.elementAt(i)).getCommand();
            if (c.getLabel().equals(label))
            {
                // The command is delivered with the screen it was found on, as if the user chose
                // it there.
                access().commandAction(c, screen);
                return current();
            }
        }
        // The message names the screen that lacked the label, which shows where the flow went
        // instead.
        throw new AssertionError("no command " + label + " on " + current());
    }

    private static Displayable key(int keyCode) throws InterruptedException
    {
        access().keyPressed(keyCode);
        return current();
    }

    private static BookViewer openChapter(int index) throws InterruptedException
    {
        // "看书" shows the chapter list when no exit position is stored. Selecting index then "阅读"
        // opens that chapter.
        List list = (List) command("看书");
        list.setSelectedIndex(index, true);
        return (BookViewer) command("阅读");
    }

    // Leaves the viewer with Back and gives the position it stored
    private static int leave() throws InterruptedException
    {
        // Back makes the viewer call savePosition, which writes lastPage before the screen
        // changes.
        command("返回");
        return ExitPositionStore.lastPage;
    }

    // The page after so many turns from a chapter's start, as the last opened viewer lays it out
    private static Bookmark pageAfter(int chapter, int turns)
    {
        // The reader's loadSettings takes the page size from BookViewer's static maxRows, maxChars
        // and maxBytes. Those hold the layout of the viewer opened most recently, so call this
        // before opening a viewer with other options.
        BookReader reader = new BookReader(BookMenu.entries[chapter]);
        reader.reset();
        reader.loadSettings();
        Bookmark page = reader.seekTo(0);
        for (int i = 0; i < turns; i++)
        {
            page = reader.nextPage();
        }
        return page;
    }

    @Test
    public void startShowsNotesHelpReadAndExit() throws Exception
    {
        Form form = (Form) current();
        String text = ((StringItem) form.get(0)).getText();
        // The form text runs from the book title, through a "章节目录" line, to the key help.
        assertTrue(text, text.startsWith("《小镇四季》") && text.contains("章节目录\n")
                && text.endsWith(AppStrings.helpText));
        assertEquals("看书 退出", commands());
    }

    @Test
    public void missingBookShowsOnlyExit() throws Exception
    {
        replaceBook();
        // Without a book, the form has no items and "看书" is not offered.
        assertEquals(0, ((Form) current()).size());
        assertEquals("退出", commands());
    }

    @Test
    public void menuLeavesOutABadEntryAndTakesATitleWithoutNewline() throws Exception
    {
        // The second field of the first entry is not a number, so that entry is left out and two
        // chapters remain. The last string becomes the list title.
        replaceBook("1", "书", "3", "1,长,第一章 春雨", "2,1346,第二章 夏夜", "3,1332,第三章 秋收", "注", "目录");
        openChapter(0);
        List list = BookMenu.entryList;
        assertEquals("目录 2 第二章 夏夜", list.getTitle() + " " + list.size() + " " + list.getString(0));
        leave();
        // Chapter index 0 of the shortened list is the second chapter, whose resource path is
        // "/2".
        assertEquals("/2", ExitPositionStore.lastBook);
    }

    @Test
    public void chapterOpensTurnsPagesAndReopensWhereLeft() throws Exception
    {
        // Each key that did nothing would leave another page at the end, whether the chapter has
        // three pages, as without a Chinese font, or more
        BookViewer viewer = openChapter(1);
        key(Canvas.KEY_NUM6);
        key(Canvas.KEY_NUM6);
        key(Canvas.KEY_NUM8);
        key(Canvas.KEY_NUM2);
        key(Canvas.KEY_NUM4);
        key(viewer.getKeyCode(Canvas.DOWN));
        key(viewer.getKeyCode(Canvas.UP));
        // In all, the keys above make four forward turns and three back turns, ending one page
        // from the start.
        int page2 = pageAfter(1, 1).offset;
        assertTrue(page2 > 0);
        assertEquals(page2, leave());
        // Back returns to the screen the viewer was opened from, the chapter list.
        assertSame(BookMenu.entryList, current());
        command("返回");
        // As after a restart: only the stored record says where reading stopped
        ExitPositionStore.lastBook = null;
        ExitPositionStore.lastPage = 0;
        // With a stored exit position, "看书" skips the list and reopens the viewer at that
        // position.
        assertTrue(command("看书") instanceof BookViewer);
        assertEquals(page2, leave());
        assertEquals("/2", ExitPositionStore.lastBook);
        // A path longer in bytes than in characters
        ExitPositionStore.lastBook = "/春雨";
        // Saving and loading must give back both fields unchanged, even for a path whose byte
        // length differs from its character count.
        ExitPositionStore.savePosition();
        ExitPositionStore.loadPosition();
        assertEquals("/春雨 " + page2, ExitPositionStore.lastBook + " " + ExitPositionStore.lastPage);
    }

    @Test
    public void settingsApplyReopensWithNewOptionsAndKeepsThem() throws Exception
    {
        BookViewer viewer = openChapter(0);
        int rows = BookViewer.maxRows, page2 = pageAfter(0, 1).offset;
        key(Canvas.KEY_NUM6);
        Form form = (Form) key(Canvas.KEY_NUM0);
        // Colour indices follow BookViewer.COLORS: groups 1 to 4 set background 4 (blue), text 7
        // (yellow), large font, and the bar across the top.
        assertTrue(((ChoiceGroup) form.get(0)).isSelected(0));
        ((ChoiceGroup) form.get(1)).setSelectedIndex(4, true);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(7, true);
        ((ChoiceGroup) form.get(3)).setSelectedIndex(1, true);
        ((ChoiceGroup) form.get(4)).setSelectedIndex(1, true);
        Displayable reopened = command("应用");
        assertTrue(reopened instanceof BookViewer);
        assertNotSame(viewer, reopened);
        // A larger font and a top bar both take rows away, so maxRows must drop.
        assertTrue(BookViewer.maxRows < rows);
        // The new viewer opens at the saved offset, whatever the new layout is.
        assertEquals(page2, leave());
        // Zeroing the statics makes the later check prove the values came from the stored record.
        BookViewer.bgColor = BookViewer.fontColor = BookViewer.fontSize = BookViewer.progressPos = 0;
        SettingsForm.loadOptions();
        assertEquals("4 7 1 1 4", BookViewer.bgColor + " " + BookViewer.fontColor + " " + BookViewer.fontSize
                + " " + BookViewer.progressPos + " " + BookViewer.brightness);
    }

    @Test
    public void loadOptionsKeepsValuesWithoutAWholeRecord() throws Exception
    {
        SettingsForm.loadOptions();
        assertEquals(0, BookViewer.bgColor);
        RecordStore rs = RecordStore.openRecordStore("Option", true);
        // "5/6/2" has three fields, fewer than a whole record, so none of its values may be taken.
        rs.addRecord("5/6/2".getBytes(), 0, 5);
        rs.closeRecordStore();
        SettingsForm.loadOptions();
        assertEquals("0 1 0 4", BookViewer.bgColor + " " + BookViewer.fontColor + " " + BookViewer.fontSize
                + " " + BookViewer.brightness);
    }

    @Test
    public void paintUsesChosenColoursDimmedByBrightness() throws Exception
    {
        // Blue text on yellow, the bar across the top, dimmed: as saveOptions writes them
        RecordStore rs = RecordStore.openRecordStore("Option", true);
        // Fields follow the order of BookViewer's static options. Brightness 3 scales each channel
        // to 255 × 3 / 4 = 191, that is 0xBF.
        rs.addRecord("7/4/0/1/0/0/3".getBytes(), 0, 13);
        rs.closeRecordStore();
        BookViewer viewer = openChapter(0);
        // Moving a tenth on makes the top bar about a tenth of the width. Pixel (0,0) then falls
        // on the blue bar, and the top-right pixel falls on the yellow background, since text
        // starts below the bar.
        key(Canvas.KEY_NUM7);
        Image image = Image.createImage(viewer.getWidth(), viewer.getHeight());
        viewer.paint(image.getGraphics());
        int[] rgb = new int[2];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        image.getRGB(rgb, 1, 1, viewer.getWidth() - 1, 0, 1, 1);
        assertEquals(0x0000BF, rgb[0] & 0xFFFFFF);
        assertEquals(0xBFBF00, rgb[1] & 0xFFFFFF);
    }

    @Test
    public void bookmarksAreAddedListedAndOpened() throws Exception
    {
        BookViewer viewer = openChapter(0);
        List list = (List) key(Canvas.KEY_NUM3);
        assertEquals(0, list.size());
        // Back on the bookmark list returns to the same viewer and keeps its page.
        assertSame(viewer, command("返回"));
        key(Canvas.KEY_NUM6);
        Form editor = (Form) key(Canvas.KEY_NUM5);
        TextField title = (TextField) editor.get(1);
        // The default title is the start of the shown page without its line breaks, cut to 32
        // characters.
        assertEquals(pageAfter(0, 1).text.replace("\n", "").substring(0, 32), title.getString());
        title.setString("雨中");
        assertSame(viewer, command("确定"));
        key(Canvas.KEY_NUM6);
        ((TextField) ((Form) key(Canvas.KEY_NUM5)).get(1)).setString("");
        command("确定");
        key(Canvas.KEY_NUM5);
        assertSame(viewer, command("取消"));
        list = (List) key(Canvas.KEY_NUM3);
        assertEquals(2, list.size());
        assertEquals("雨中", list.getString(0));
        // The bookmark saved with an empty title is listed as "书签" followed by its page offset.
        // The cancelled third one was never added.
        assertEquals("书签" + pageAfter(0, 2).offset, list.getString(1));
        list.setSelectedIndex(0, true);
        // Choosing the first bookmark seeks to its stored position, the start of the second page.
        access().commandAction(List.SELECT_COMMAND, list);
        assertSame(viewer, current());
        assertEquals(pageAfter(0, 1).offset, leave());
    }

    @Test
    public void searchFindsAWordFurtherOn() throws Exception
    {
        openChapter(1);
        Form form = (Form) key(Canvas.KEY_NUM9);
        TextField query = (TextField) form.get(0);
        StringItem result = (StringItem) form.get(2);
        query.setString("");
        command("搜索");
        // An empty query, a word absent from the chapter and a word found later each give their
        // own result text.
        assertEquals("请输入要搜索的文字.", result.getText());
        query.setString("火车");
        command("搜索");
        assertEquals("没有找到!", result.getText());
        query.setString("灯塔");
        command("搜索");
        assertTrue(result.getText(), result.getText().contains("灯塔"));
        assertTrue(command("返回") instanceof BookViewer);
        // A new bookmark's title is the start of the page the viewer shows
        String shown = ((TextField) ((Form) key(Canvas.KEY_NUM5)).get(1)).getString();
        // After Back, the viewer shows the page where the search stopped, so that page's opening
        // text appears in the result.
        assertTrue(shown, result.getText().replace("\n", "").startsWith(shown));
    }

    @Test
    public void quickTurnMovesATenthOnAndStopsAtTheEnd() throws Exception
    {
        openChapter(0);
        key(Canvas.KEY_NUM7);
        int length = BookMenu.entries[0].length;
        // The expected position is a tenth of the chapter length, rounded down to an even number.
        assertEquals(length / 10 / 2 * 2, leave());
        command("返回");
        command("看书");
        for (int i = 0; i < 10; i++)
        {
            key(Canvas.KEY_NUM7);
        }
        // Ten presses would go past the end, and the position stops at length − 2.
        assertEquals(length - 2, leave());
    }

    @Test
    public void reminderAlertTellsTheMinutesAndReturns() throws Exception
    {
        BookViewer viewer = openChapter(0);
        key(Canvas.KEY_NUM1);
        // Runs the reminder task directly rather than waiting the 30 minutes the key scheduled.
        new ViewerTask(viewer).run();
        Alert alert = (Alert) current();
        assertEquals("阅读提醒", alert.getTitle());
        assertTrue(alert.getString(), alert.getString().contains("0分钟"));
        // The alert never times out. Its OK dismisses it, and Display.setCurrent(alert, owner)
        // then brings back the viewer.
        command("OK");
        assertSame(viewer, current());
    }
}
