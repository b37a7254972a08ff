/*
 * MIDlet entry point for the reader. The constructor records the start time and version, then
 * probes the runtime for vendor-specific classes to set a numeric phone type code. startApp builds
 * the book menu and the main form, offering the read command only when the menu found entries.
 * commandAction opens that menu or ends the MIDlet.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class JavaBook extends MIDlet implements CommandListener
{
    // 当前软件版本号
    public static String ver;

    // 手机类型
    public static int mobileType;

    // 启动程序时间 毫秒级
    public static long startTime;

    private Display display;

    // 主窗体
    public static Form frmBook;

    // 命令菜单
    private Command readCommand, exitCommand;

    // 全局性类的引用
    private BookMenu menu;

    public JavaBook()
    {
        // Stays 0 when no probe below finds its class; each probe sets its code 1 to 5 and breaks
        // out, so the first class found decides the type.
        mobileType = 0;
        startTime = System.currentTimeMillis();
        // getAppProperty gives null when the descriptor lacks this attribute.
        ver = this.getAppProperty("MIDlet-Version");
        // 手机类型检测
        type_check:
        {
            // Sony Ericsson
            try
            {
                // Class.forName throws when the class is absent; the empty catch then falls
                // through to the next probe.
                Class.forName("com.sonyericsson.mmedia.IMelodyPlayer");
                mobileType = 1;
                break type_check;
            } catch (Exception e)
            {}
            // Samsung
            try
            {
                Class.forName("com.samsung.util.LCDLight");
                mobileType = 2;
                break type_check;
            } catch (Exception e)
            {}
            // Nokia
            try
            {
                Class.forName("com.nokia.mid.ui.DeviceControl");
                mobileType = 3;
                break type_check;
            } catch (Exception e)
            {}
            // Motorola
            try
            {
                Class.forName("com.motorola.multimedia.Lighting");
                mobileType = 4;
                break type_check;
            }
            catch (Exception e)
            {}
            // Siemens
            try
            {
                Class.forName("com.siemens.mp.game.Light");
                mobileType = 5;
                break type_check;
            } catch (Exception e)
            {}

        }
    }

    public final void startApp() throws MIDletStateChangeException
    {
        menu = new BookMenu();

        display = Display.getDisplay(this);

        readCommand = new Command("看书", Command.OK, 1);
        exitCommand = new Command("退出", Command.EXIT, 2);
        frmBook = new Form(AppStrings.appName);
        // Without entries the read command is never added, so the form offers only exit.
        if (menu.entryCount > 0)
        {
            // frmBook is static so SettingsForm can hand it back to a fresh menu after applying
            // options.
            frmBook.append(menu.notes + "\r\n" + AppStrings.helpText);
            frmBook.addCommand(readCommand);
        }
        frmBook.addCommand(exitCommand);
        frmBook.setCommandListener(this);
        display.setCurrent(frmBook);
    }

    public final void pauseApp()
    {}

    public final void destroyApp(boolean unconditional) throws
            MIDletStateChangeException
    {}

    public final void commandAction(Command c, Displayable s)
    {
        if (c == readCommand)
        {
            // The form is passed along so the menu has a screen to return to.
            menu.showMenu(display, frmBook);
            return;
        }
        
        if (c == exitCommand)
        {
            this.notifyDestroyed();
        }
    }

}
