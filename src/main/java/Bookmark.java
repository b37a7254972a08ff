public final class Bookmark
{
    // A page of a book: its start byte offset, the bytes consumed reading it, and its text
    public int offset = 0;
    public int length = 0;
    public String text = null;

    /**
     * text must be non-null, since new String(null) throws NullPointerException.
     */
    public final Bookmark copy()
    {
        Bookmark another = new Bookmark();
        another.offset = this.offset;
        another.length = this.length;
        another.text = new String(this.text);
        return another;
    }

    public Bookmark()
    {
    }

}
