import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// This class displays an options dialog where user can set background color, font color and size
public final class SettingsForm implements CommandListener
{

    private ChoiceGroup bgColorGroup, fontColorGroup, fontSizeGroup,
            brightnessGroup, progressPosGroup;
    private int choiceType;
    private Command applyCommand;

    private Form form;
    private Display display;
    private Displayable previous;
    private Command backCommand;

    // Displays a settings dialog
    public final void show(Display d)
    {
        // Use pop-up choice groups on MIDP 2.0, exclusive ones otherwise
        if (System.getProperty("microedition.profiles").equals("MIDP-2.0"))
        {
            // Only an exact "MIDP-2.0" profile string selects pop-up groups.
            choiceType = Choice.POPUP;
        }
        else
        {
            choiceType = Choice.EXCLUSIVE;
        }

        // Store the Display and the previous screen
        display = d;
        previous = display.getCurrent();

        // Construct the choice groups
        String[] color_choices =
        {
            "白", "黑", "红", "绿", "蓝", "灰", "天蓝", "黄"
        };
        String[] size_choices =
        {
            "中", "大", "小"
        };
        String[] progress_choices =
        {
            "置右", "置顶", "无"
        };
        // The form
        form = new Form("设置:");
        // The choice groups
        brightnessGroup = new ChoiceGroup(null, Choice.MULTIPLE);
        // Ticked for brightness 4, so Apply keeps the brightness unless the user changes the box.
        brightnessGroup.append("颜色暗亮", null);
        brightnessGroup.setSelectedIndex(0, BookViewer.brightness == 4);
        // Selected indexes are stored directly in BookViewer, so the order of these lists defines
        // the meaning of the saved numbers.
        bgColorGroup = new ChoiceGroup("背景颜色", choiceType, color_choices, null);
        fontColorGroup = new ChoiceGroup("字体颜色", choiceType, color_choices, null);
        fontSizeGroup = new ChoiceGroup("字体大小", choiceType, size_choices, null);
        progressPosGroup = new ChoiceGroup("进度条位置", choiceType, progress_choices, null);
        // Add the groups to the form
        form.append(brightnessGroup);
        form.append(bgColorGroup);
        form.append(fontColorGroup);
        form.append(fontSizeGroup);
        form.append(progressPosGroup);
        // Set the choices described by BookViewer's options
        bgColorGroup.setSelectedIndex(BookViewer.bgColor, true);
        fontColorGroup.setSelectedIndex(BookViewer.fontColor, true);
        fontSizeGroup.setSelectedIndex(BookViewer.fontSize, true);
        // Setup the progressPos group
        if (BookViewer.progressPos == 1)
        {
            // progressPos 1 and 0 map to the same indexes; any other value selects "无", which
            // Apply stores as 2.
            progressPosGroup.setSelectedIndex(1, true);
        }
        else if (BookViewer.progressPos == 0)
        {
            progressPosGroup.setSelectedIndex(0, true);
        }
        else
        {
            progressPosGroup.setSelectedIndex(2, true);
        }

        // The commands
        applyCommand = new Command("应用", Command.SCREEN, 1);
        backCommand = new Command("返回", Command.BACK, 1);
        form.addCommand(applyCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);

        // Display the form
        display.setCurrent(form);
    }

    /**
     * Persists the viewer options; on a record store error nothing is saved, while the in-memory
     * values keep their new settings.
     */
    public static void saveOptions()
    {
        RecordStore rs;
        try
        {
            // Seven numbers joined by '/', e.g. "0/1/0/2/0/0/3"; digits and '/' encode the same in
            // the default charset.
            byte[] b = (BookViewer.bgColor + "/" + BookViewer.fontColor + "/" + BookViewer.fontSize + "/" + BookViewer.progressPos + "/" + BookViewer.titleMode + "/" + BookViewer.textMode + "/" + BookViewer.brightness).getBytes();
            // Open the record store
            rs = RecordStore.openRecordStore("Option", true);
            // The Option store holds one record. Record IDs start at 1, so an existing store is
            // overwritten in place.
            if (rs.getNumRecords() >= 1)
            {
                // If record exists, replace it
                rs.setRecord(1, b, 0, b.length);
            }
            else
            {
                // Add a new record
                rs.addRecord(b, 0, b.length);
            }
            // Close the record store
            rs.closeRecordStore();
        }
        catch (RecordStoreException e)
        {}
    }

    /**
     * Reads the numbers saveOptions writes, in the same order; with no record, or one that does not
     * parse, the options keep the values they have.
     */
    public static void loadOptions()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("Option", true);
            int[] values = new int[7];
            // Read and closed before parsing, so a broken record does not leave the store open
            byte[] record = (rs.getNumRecords() >= 1) ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            if (record != null)
            {
                // With a '/' after the last number too, each number ends at a '/'; a record of fewer
                // than seven numbers runs out of them and throws.
                String s = new String(record) + "/";
                int start = 0;
                for (int i = 0; i < values.length; i++)
                {
                    int end = s.indexOf('/', start);
                    values[i] = Integer.parseInt(s.substring(start, end));
                    start = end + 1;
                }
                BookViewer.bgColor = values[0];
                BookViewer.fontColor = values[1];
                BookViewer.fontSize = values[2];
                BookViewer.progressPos = values[3];
                BookViewer.titleMode = values[4];
                BookViewer.textMode = values[5];
                BookViewer.brightness = values[6];
            }
        }
        catch (Exception e)
        {}
    }

    // Handles all commands
    public final void commandAction(Command command, Displayable displayable)
    {
        // If back command invoked
        if (command == backCommand)
        {
            // Return to previous screen
            display.setCurrent(previous);
            // Help exposing the SettingsForm object to GC
            form = null;
            // Fields are dropped, so show must run again before the object can be used.
            bgColorGroup = null;
            fontColorGroup = null;
            fontSizeGroup = null;
            progressPosGroup = null;
            applyCommand = null;
            // Ask for garbage collection
            System.gc();
        }
        // If apply command invoked
        else if (command == applyCommand)
        {
            // Shown while the menu is rebuilt and the options saved.
            form.setTitle("请稍候...");
            // Create the book menu
            BookMenu menu = new BookMenu();
            // Make the changes
            // 背景颜色
            BookViewer.bgColor = bgColorGroup.getSelectedIndex();
            // 字体颜色
            BookViewer.fontColor = fontColorGroup.getSelectedIndex();
            // 字体大小
            BookViewer.fontSize = fontSizeGroup.getSelectedIndex();
            // 进度条位置
            BookViewer.progressPos = progressPosGroup.getSelectedIndex();
            // 颜色暗亮
            if (brightnessGroup.isSelected(0))
            {
                // 4 when the brightness box is ticked, 3 otherwise.
                BookViewer.brightness = 4;
            }
            else
            {
                BookViewer.brightness = 3;
            }
            // Store the new data
            saveOptions();
            // Help exposing the SettingsForm object to GC
            form = null;
            bgColorGroup = null;
            fontColorGroup = null;
            fontSizeGroup = null;
            progressPosGroup = null;
            applyCommand = null;
            // Ask for garbage collection
            System.gc();
            // Now make the updated book menu visible
            menu.showMenu(display, JavaBook.frmBook);
        }
    }
}
