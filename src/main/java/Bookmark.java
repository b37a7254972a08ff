public final class Bookmark
{
    public int chapter = 0;
    public int position = 0;
    public String label = null;

    /**
     * label must be non-null, since new String(null) throws NullPointerException.
     */
    public final Bookmark copy()
    {
        Bookmark another = new Bookmark();
        another.chapter = this.chapter;
        another.position = this.position;
        another.label = new String(this.label);
        return another;
    }

    public Bookmark()
    {
    }

}
