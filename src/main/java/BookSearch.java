import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Search dialog over one BookReader. The last query is static, so it is prefilled in every later
 * dialog; the gauge moves the start position in tenths of the book.
 */
public final class BookSearch implements CommandListener, ItemStateListener
{
    private Display display;
    private Displayable previous;
    private BookViewer resultSink;

    private Form form;
    private TextField queryField;
    private Gauge progressGauge;
    private StringItem resultItem;
    private Command searchCommand, backCommand;

    // 当前在本书中的位置
    private int currentPos;
    // 当前正在搜索的书本
    private BookReader book;
    // Last query string
    private static String lastQuery=null;

    // Display a search dialog
    public final void show(BookReader book, Display display, BookViewer resultSink)
    {
        this.display = display;
        // Kept so Back can return to the screen that opened the dialog.
        previous = this.display.getCurrent();
        // The book that's being searched
        this.book = book;
        // Set the current position to current book's position
        currentPos = book.getPosition();
        // The Book Viewer that called the search dialog
        this.resultSink = resultSink;

        // Set-up the form
        form = new Form("搜索文字");
        // The text field for input
        // Null on the first search, which leaves the field empty; given to the constructor, since
        // MicroEmulator's setString does not take null.
        queryField = new TextField("搜索文字:", lastQuery, 20, TextField.ANY);
        form.append(queryField);

        // The gauge is used to browse inside the book
        progressGauge = new Gauge(null, true, 10, 0);
        // The string item where result is displayed; made first, as updateProgress writes an
        // unsearchable book's error into it.
        resultItem = new StringItem("搜索结果:", null);
        // Called before the gauge is appended, so it already shows the reader's position when the
        // form appears.
        updateProgress(true);
        form.append(progressGauge);
        form.setItemStateListener(this);

        form.append(resultItem);

        // Search and return commands
        searchCommand = new Command("搜索", Command.OK, 1);
        backCommand = new Command("返回", Command.BACK, 3);
        form.addCommand(searchCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);

        // Now the form can be displayed
        this.display.setCurrent(form);
    }

    // Handles all commands
    public final void commandAction(Command command, Displayable screen)
    {
        if (command == searchCommand)
        {
            runSearch();
        }
        else if (command == backCommand)
        {
            // Return to a previous displayable (a book viewer object)
            display.setCurrent(previous);
            // Set current position of the book viewer to the book's current position
            resultSink.setPosition(book.getPosition());
            // After this the fields are null, and show must run again before the object can take
            // commands.
            clearState();
        }
    }

    // Handles changes to items (progress bar)
    public final void itemStateChanged(Item item)
    {
        // Clear the previous result
        resultItem.setText(null);
        if (item == progressGauge)
        {
            // Set the new position of the progress bar
            currentPos = (book.totalLength * progressGauge.getValue()) / progressGauge.getMaxValue();
            updateProgress(false);
        }
    }

    // Updates the progress bar and its label
    private final void updateProgress(boolean updateGauge)
    {
        // A length of 0 would divide by zero below, so the dialog reports the book as unsearchable
        // instead.
        if (book.totalLength > 0)
        {
            // Error checking
            if (currentPos < 0)
            {
                currentPos = 0;
            }
            else if (currentPos >= book.totalLength)
            {
                // Matches BookReader.seekTo, which maps offsets past the end to two bytes before
                // it.
                currentPos = book.totalLength - 2;
            }
            // E.g. currentPos 1500 of 5000 gives 30 and gauge value 3; integer division truncates
            // both steps.
            int progress = (currentPos * 100) / book.totalLength;
            progressGauge.setLabel("[" + progress + "%]:" + currentPos);
            if (updateGauge)
            {
                progressGauge.setValue(progress / 10);
            }
        }
        else
        {
            resultItem.setText("本书出错!无法搜索!");
        }
    }

    // 清空不必要的临时对象
    private final void clearState()
    {
        book = null;
        form = null;
        searchCommand = null;
        backCommand = null;
        resultItem = null;
        progressGauge = null;
        queryField = null;
        // Garbage collection
        System.gc();
    }

    // Performs the search
    private final void runSearch()
    {
        // Input validation
        lastQuery = queryField.getString();
        // An empty query keeps the current position and only shows a prompt.
        if (lastQuery != null && lastQuery.length() > 0)
        {
            String result;
            // Perform the search and display result
            if ((result = book.search(lastQuery, currentPos)) != null)
            {
                resultItem.setText(result);
            }
            else
            {
                resultItem.setText("没有找到!");
            }
            // Save the new position and update the progress bar
            currentPos = book.getPosition();
            // The search moved the reader, so the gauge follows the new position as well as the
            // label.
            updateProgress(true);
        }
        else
        {
            resultItem.setText("请输入要搜索的文字.");
        }
    }
}
