// 本类的作用是存储、获取书的信息
public final class BookEntry
{
    public String path;
    public String label;
    // Length of the book in bytes
    public int length;

    public BookEntry()
    {
        path = null;
        label = null;
        length = 0;
    }

    // Parse a "path,length,label" string to a BookEntry object
    public final boolean parse(String data, int position)
    {
        // Initialize path field
        int index1 = data.indexOf(',');
        // Accepted forms are path, path,length and path,length,label; e.g. "a.txt,5000,My Book"
        // gives path "/a.txt", length 5000 and that label. Commas after the second stay in the
        // label.
        if (index1 == -1)
        {
            // 无','则是路径名
            path = data;
        }
        else
        {
            // 取','前的为路径名
            path = data.substring(0, index1);
            // Initialize length and label fields
            int index2 = data.indexOf(',', index1 + 1);
            if (index2 == -1)
            {
                try
                {
                    // 无第二个','则','后为长度
                    length = Integer.parseInt(data.substring(index1 + 1));
                }
                catch (NumberFormatException e)
                {
                    // A length that does not parse counts as 0, which makes parse return false.
                    length = 0;
                }
            }
            else
            {
                try
                {
                    // 有第二个','则','间为长度

                    length = Integer.parseInt(data.substring(index1 + 1, index2));
                }
                catch (NumberFormatException e)
                {
                    length = 0;
                }
                // 后为标题
                label = data.substring(index2 + 1);
            }
        }

        // Error checking, because we cannot afford to add books that don't work
        if (path.length() <= 0 || length <= 0)
        {
            // A bare path always lands here, since length stays 0; fields set so far are not
            // reset. On success the path gets a leading '/', so it resolves from the resource
            // root, and a missing label becomes the 1-based position, e.g. position 0 gives "[1]".
            return false;
        }
        // Set the proper path
        path = "/" + path;
        // If there is no title OR the title is empty
        if (label == null || label.length() == 0)
        {
            // "[position]" is the label after the conversion
            // eg. "[1]", "[2]", etc.
            label = "[" + (position + 1) + "]";
        }
        // Success
        return true;
    }
}
