/**
 * Holds a text with every carriage return and line feed removed, plus a progress counter.
 * setText(null) clears the text. percentOf gives progress as a whole percent of length, clamped to
 * 0..100; progress 250 of length 1000 gives 25, and any length of zero or less gives 0.
 */
public final class TextBuffer
{
    public String text;
    public int progress;

    public TextBuffer()
    {
    }

    public final void setText(String text)
    {
        if (text == null)
        {
            this.text = null;
            return;
        }
        StringBuffer buf = new StringBuffer("");
        for (int i = 0; i < text.length(); i++)
        {
            char ch;
            if ((ch = text.charAt(i)) == '\r' || ch == '\n')
                continue;
            buf.append(ch);
        }

        this.text = buf.toString();
    }

    public final int percentOf(int length)
    {
        if (length > 0)
        {
            int percent;
            if ((percent = progress * 100 / length) < 0)
                percent = 0;
            if (percent > 100)
                percent = 100;
            return percent;
        }
        return 0;
    }

}
