/*
 * Shows a form for naming a new bookmark, then returns to the screen that was current before. Call
 * show first, because it stores the display, prior screen, listener and bookmark that
 * commandAction uses and then clears.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class BookmarkEditor implements CommandListener
{
	private TextBuffer bookmark;
	private Display display;
	private Displayable previous;
	private BookViewer listener;
	private Form form;
	private TextField titleField;
	private Command okCommand;
	private Command cancelCommand;
	private int totalLength;//本书总长度
	
public BookmarkEditor(int _totalLength)
{
	totalLength=_totalLength;
}
	
	public final void show(TextBuffer _bookmark,Display _display,BookViewer _listener)
	{
		display=_display;
		// Captured before the form becomes current, so commandAction can restore it.
		previous=display.getCurrent();
		listener=_listener;
		bookmark=_bookmark;
		form=new Form("新增书签");
		form.append("书签位置"+_bookmark.percentOf(totalLength)+"%");
		// The title starts as the bookmark's current text and is capped at 32 characters.
		titleField=new TextField("书签标题",_bookmark.text,32,TextField.ANY);
		form.append(titleField);
		okCommand=new Command("确定",Command.OK,1);
		cancelCommand=new Command("取消",Command.CANCEL,1);
		form.addCommand(okCommand);
		form.addCommand(cancelCommand);
		form.setCommandListener(this);
		display.setCurrent(form);
	}
	
	public final void commandAction(Command _command,Displayable _displayable)
	{
		if(_command==okCommand)
		{
			bookmark.text=titleField.getString();
			// An empty title falls back to a name built from the bookmark's progress value.
			if (bookmark.text == null || bookmark.text.length()==0){
				bookmark.text="书签"+bookmark.progress;
			}
			listener.addBookmark(bookmark);
		}
		// Cancel skips addBookmark, but both commands restore the prior screen and drop every
		// stored reference.
		display.setCurrent(previous);
		form=null;
		titleField=null;
		okCommand=null;
		cancelCommand=null;
		bookmark=null;
		listener=null;
		display=null;
		previous=null;
	}


}
