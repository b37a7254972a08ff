import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/**
 * The reading screen: draws the reader's current page with the options SettingsForm keeps, and
 * hands the keypad keys listed in AppStrings.helpText on to the reader and the dialogs.
 */
public final class BookViewer extends Canvas implements CommandListener
{
    // 阅读选项, 由 SettingsForm 设置并保存; 颜色是 SettingsForm 颜色列表的下标
    public static int bgColor = 0, fontColor = 1, fontSize = 0, progressPos = 0;
    public static int titleMode = 0, textMode = 0, brightness = 4;

    // 页面尺寸, 由 open 按屏幕和字体算出, BookReader.loadSettings 读取
    public static int maxRows, maxChars, maxBytes;

    // 白, 黑, 红, 绿, 蓝, 灰, 天蓝, 黄: the order of SettingsForm's colour lists
    private static final int[] COLORS =
    {
        0xFFFFFF, 0x000000, 0xFF0000, 0x00FF00, 0x0000FF, 0x808080, 0x87CEEB, 0xFFFF00
    };
    // 进度条粗细, 像素
    private static final int BAR_SIZE = 3;
    // 阅读提醒的分钟数
    private static final int REMIND_MINUTES = 30;

    private BookReader reader;
    // 当前显示的页
    private Bookmark page;
    private Display display;
    private Displayable returnScreen;
    private Command backCommand;
    private Font font;
    private Timer timer;
    // 书签列表和它显示的书签
    private List bookmarkList;
    private Vector bookmarks;

    public final void setReader(BookReader reader)
    {
        this.reader = reader;
    }

    public final void open(Display display, Displayable returnScreen, int position)
    {
        this.display = display;
        this.returnScreen = returnScreen;
        SettingsForm.loadOptions();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize == 1 ? Font.SIZE_LARGE
                : (fontSize == 2 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM));
        // The bar takes its strip off the text area; a row is counted in half-width units, two to
        // a Chinese character, as readPage counts them.
        maxRows = (getHeight() - (progressPos == 1 ? BAR_SIZE : 0)) / font.getHeight();
        maxChars = (getWidth() - (progressPos == 0 ? BAR_SIZE : 0)) * 2 / font.charWidth('中');
        maxBytes = maxRows * maxChars * 2;
        reader.loadSettings();
        showPage(reader.seekTo(position));
        backCommand = new Command("返回", Command.BACK, 1);
        addCommand(backCommand);
        setCommandListener(this);
        display.setCurrent(this);
    }

    // 显示新页; null (a read that failed) leaves the page that is shown
    private final void showPage(Bookmark newPage)
    {
        if (newPage != null)
        {
            page = newPage;
        }
        repaint();
    }

    // The colour at full strength for brightness 4, dimmed to three quarters for 3
    private static int color(int index)
    {
        int c = COLORS[index];
        return (((c >> 16) & 255) * brightness / 4) << 16 | (((c >> 8) & 255) * brightness / 4) << 8
                | (c & 255) * brightness / 4;
    }

    protected final void paint(Graphics g)
    {
        int width = getWidth(), height = getHeight(), x = 0, y = 0;
        g.setColor(color(bgColor));
        g.fillRect(0, 0, width, height);
        g.setColor(color(fontColor));
        if (progressPos == 0)
        {
            width -= BAR_SIZE;
            g.fillRect(width, 0, BAR_SIZE, height * reader.getPosition() / reader.totalLength);
        }
        else if (progressPos == 1)
        {
            y = BAR_SIZE;
            g.fillRect(0, 0, width * reader.getPosition() / reader.totalLength, BAR_SIZE);
        }
        g.setFont(font);
        // Rows break at '\n' and where the next character would pass the right edge; a '\n' on an
        // empty row takes no row, as readPage counts them. Rows below the screen, such as the
        // chapter footer of a full page, are clipped.
        for (int i = 0; i < page.text.length(); i++)
        {
            char ch = page.text.charAt(i);
            int charWidth = font.charWidth(ch);
            if (x > 0 && (ch == '\n' || x + charWidth > width))
            {
                x = 0;
                y += font.getHeight();
            }
            if (ch == '\n')
            {
                continue;
            }
            g.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
            x += charWidth;
        }
    }

    protected final void keyPressed(int keyCode)
    {
        switch (keyCode)
        {
            case KEY_NUM0:
                // Apply rebuilds the menu, which reopens the saved book at the saved page
                savePosition();
                new SettingsForm().show(display);
                break;
            case KEY_NUM1:
                cancelTimer();
                timer = new Timer();
                timer.schedule(new ViewerTask(this), REMIND_MINUTES * 60000L);
                break;
            case KEY_NUM2:
            case KEY_NUM4:
                showPage(reader.previousPage());
                break;
            case KEY_NUM3:
                showBookmarks();
                break;
            case KEY_NUM5:
                // The start of the page, cut to what BookmarkEditor's title field holds
                TextBuffer buffer = new TextBuffer();
                buffer.setText(page.text);
                if (buffer.text.length() > 32)
                {
                    buffer.text = buffer.text.substring(0, 32);
                }
                buffer.progress = reader.getPosition();
                new BookmarkEditor(reader.totalLength).show(buffer, display, this);
                break;
            case KEY_NUM6:
            case KEY_NUM8:
                showPage(reader.nextPage());
                break;
            case KEY_NUM7:
                showPage(reader.seekTo(reader.getPosition() + reader.totalLength / 10));
                break;
            case KEY_NUM9:
                new BookSearch().show(reader, display, this);
                break;
            default:
                int action = getGameAction(keyCode);
                if (action == DOWN)
                {
                    showPage(reader.nextPage());
                }
                else if (action == UP)
                {
                    showPage(reader.previousPage());
                }
        }
    }

    public final void commandAction(Command c, Displayable d)
    {
        if (d == bookmarkList)
        {
            // A chosen bookmark opens at its place; Back keeps the page that was shown
            if (c == List.SELECT_COMMAND && bookmarkList.getSelectedIndex() >= 0)
            {
                showPage(reader.seekTo(((TextBuffer) bookmarks.elementAt(bookmarkList
                        .getSelectedIndex())).progress));
            }
            bookmarkList = null;
            bookmarks = null;
            display.setCurrent(this);
        }
        else if (c == backCommand)
        {
            cancelTimer();
            savePosition();
            reader.closeStream();
            display.setCurrent(returnScreen);
        }
    }

    // 记下退出位置, BookMenu.showMenu 下次从这里打开
    private final void savePosition()
    {
        ExitPositionStore.lastBook = reader.resourcePath;
        ExitPositionStore.lastPage = reader.getPosition();
        ExitPositionStore.savePosition();
    }

    // BookSearch's Back hands on the place the search left the reader at
    public final void setPosition(int position)
    {
        showPage(reader.seekTo(position));
    }

    // 书签存在以章节路径命名的记录库里; record store names hold at most 32 characters
    private final String bookmarkStore()
    {
        return reader.resourcePath.substring(Math.max(0, reader.resourcePath.length() - 32));
    }

    // BookmarkEditor's OK hands on the new bookmark
    public final void addBookmark(TextBuffer bookmark)
    {
        Vector list = RecordStorage.loadEntries(bookmarkStore());
        list.addElement(bookmark);
        RecordStorage.saveEntries(list, bookmarkStore());
    }

    private final void showBookmarks()
    {
        bookmarks = RecordStorage.loadEntries(bookmarkStore());
        bookmarkList = new List("书签列表", List.IMPLICIT);
        for (int i = 0; i < bookmarks.size(); i++)
        {
            bookmarkList.append(((TextBuffer) bookmarks.elementAt(i)).text, null);
        }
        bookmarkList.addCommand(backCommand);
        bookmarkList.setCommandListener(this);
        display.setCurrent(bookmarkList);
    }

    private final void cancelTimer()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    // Called by ViewerTask on the timer thread once the reminder's minutes are up
    public static void onTimer(BookViewer owner)
    {
        long minutes = (System.currentTimeMillis() - JavaBook.startTime) / 60000;
        Alert alert = new Alert("阅读提醒", "您已经阅读了" + minutes + "分钟, 请注意休息.", null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        owner.display.setCurrent(alert, owner);
    }
}
