/*
 * A timer task that calls BookViewer.onTimer with its owner on each run.
 */
import java.util.TimerTask;

public final class ViewerTask extends TimerTask
{

    public final BookViewer owner;

    public ViewerTask(BookViewer owner)
    {
        this.owner = owner;
    }

    public final void run()
    {
        BookViewer.onTimer(owner);
    }
}
