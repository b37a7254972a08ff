/*
 * Builds a list of books from the class-path resource named "0" and opens one of them in a
 * BookViewer. The constructor reads UTF strings in order: a numeric version, the book name (with a
 * leading ")i(" dropped), an entry count, that many entry lines parsed by BookEntry, and then the
 * remaining lines as notes until the stream ends. showMenu fills an implicit List from the parsed
 * entries and, using the position that ExitPositionStore loads, may skip the list and reopen a
 * book directly. commandAction then opens the selected entry or returns to the caller's screen.
 * The entries array, the list and menuText are static, so every instance shares them.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class BookMenu implements CommandListener
{
    private Display display;
    private Displayable returnScreen;
    private String bookName = null;
    private static String menuText;
    public String notes = null;
    public int entryCount = 0;
    public static BookEntry[] entries;
    public static List entryList;
    private Command readCommand;
    private Command backCommand;
    private BookViewer viewer;

    public BookMenu()
    {
        try
        {
            InputStream is = getClass().getResourceAsStream("0");
            DataInputStream dis = new DataInputStream(is);
            String version = dis.readUTF();
            // The parsed value is discarded; a non-numeric version throws NumberFormatException,
            // which the outer catch turns into an empty menu.
            Integer.parseInt(version);

            bookName = dis.readUTF();
            if (bookName.indexOf(")i(") == 0)
                bookName = bookName.substring(3);

            entryCount = Integer.parseInt(dis.readUTF());
            int count = 0;

            if (entryCount > 0)
            {
                entries = new BookEntry[entryCount];
                for (int i = 0; i < entryCount; i++)
                {
                    BookEntry entry = new BookEntry();
                    // Each entry keeps its resource index in its default label; the entries whose
                    // parse succeeded are packed from the front, and entryCount below counts them.
                    if (entry.parse(dis.readUTF(), i))
                    {
                        entries[count] = entry;
                        count++;
                    }
                }
            }
            // For example, 5 entry lines with 2 failed parses give entryCount 3, with entries[3]
            // and entries[4] left null.
            entryCount = count;

            StringBuffer sb = new StringBuffer("");

            try
            {
                // reads lines until the end of the resource; the second line holds the menu title
                for (int i = 0; true; )
                {
                    String line = dis.readUTF();
                    i++;
                    // menuText is set even when that line is empty, although empty lines are left
                    // out of notes.
                    if (i == 2)
                        menuText = line;

                    if (line != null && line.length() > 0)
                    {
                        sb.append(line);
                        sb.append("\n");
                    }
                }
            }
            catch (IOException ex)
            {
                // The notes are stored, and the stream closed, only when reading hits the end of
                // the resource.
                notes = sb.toString();
                dis.close();
            }
        }
        catch (Exception ex)
        {
            // Any other failure, such as a missing resource or a bad count, leaves notes null and
            // the menu without entries.
            this.entryCount = 0;
        }
    }

    public final void showMenu(Display display, Displayable returnScreen)
    {
        this.display = display;
        this.returnScreen = returnScreen;
        // A new list is built on every call, so a list dropped by clearState is recreated here.
        entryList = new List(menuTitle(), List.IMPLICIT);
        for (int i = 0; i < entryCount; i++)
        {
            entryList.append(entries[i].label, null);
        }
        if (entryCount > 0)
        {
            readCommand = new Command("阅读", Command.OK, 1);
            entryList.addCommand(readCommand);
        }
        backCommand = new Command("返回", Command.BACK, 2);
        entryList.addCommand(backCommand);

        entryList.setCommandListener(this);
        boolean done = false;
        BookEntry lastEntry = null;
        // Fills the static lastBook and lastPage fields before they are tested below.
        ExitPositionStore.loadPosition();
        if (entryCount == 1 || ExitPositionStore.lastBook != null)
        {
            Displayable reparent;
            // With a single entry the book opens at once, and leaving it returns to the caller's
            // screen instead of the list.
            if (entryCount == 1)
            {
                lastEntry = entries[0];
                reparent = returnScreen;
            }
            else
            {
                // If no path matches lastBook, lastEntry ends as the last entry examined; with 3
                // entries and no match it is entries[2].
                int i = 0;
                while (i < entryCount)
                {
                    lastEntry = entries[i++];
                    if (lastEntry.path.equals(ExitPositionStore.lastBook))
                        break;
                }
                if (lastEntry == null)
                    lastEntry = entries[0];

                reparent = entryList;
            }
            // The saved page is passed in both branches, including the single-entry case where
            // lastBook is never compared.
            done = openEntry(lastEntry, reparent, ExitPositionStore.lastPage);
        }

        // The list is shown when nothing was opened, either because no book qualified or because
        // its reader failed to reset.
        if (!done)
        {
            this.display.setCurrent(entryList);
        }
    }

    public final void commandAction(Command c, Displayable list)
    {
        if (c == this.readCommand || c == List.SELECT_COMMAND)
        {
            int selectedIndex;
            if ((selectedIndex = entryList.getSelectedIndex()) >= 0)
            {
                // A book picked from the list always starts at page 0, and the title names the
                // entry when it can't be opened.
                if (openEntry(entries[selectedIndex], this.entryList, 0))
                    entryList.setTitle(menuTitle());
                else
                    entryList
                            .setTitle("Can not Open " + entries[selectedIndex].label);
            }
        }
        else
        {
            if (c == backCommand)
            {
                display.setCurrent(returnScreen);
                // Runs after the screen switch; the dropped list and commands are rebuilt by the
                // next showMenu.
                clearState();
            }
        }
    }

    // The list title is menuText up to its first newline, all of it without one, and none when
    // the resource had no second line.
    private static final String menuTitle()
    {
        int end = (menuText == null) ? -1 : menuText.indexOf('\n');
        return (end == -1) ? menuText : menuText.substring(0, end);
    }

    /**
     * The BookViewer is created only after reset succeeds, so a failed open leaves the previous
     * viewer in place.
     */
    private final boolean openEntry(BookEntry entry, Displayable returnScreen, int page)
    {
        System.gc();
        BookReader reader = new BookReader(entry);
        if (reader.reset())
        {
            viewer = new BookViewer();
            viewer.setReader(reader);
            viewer.open(display, returnScreen, page);
            return true;
        }
        else
        {
            return false;
        }
    }

    private final void clearState()
    {
        this.entryList = null;
        this.backCommand = null;
        this.readCommand = null;
        System.gc();
    }
}
