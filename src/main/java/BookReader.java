import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

// Represents a book in the menu.
// It keeps the current reading position, the previously visited pages
// and a small cache of loaded pages.
public final class BookReader
{
    // 当前阅读到的章节名

    public static String chapterName;
    // Book data fields
    // 书的路径
    public String resourcePath;
    // 书的名称
    private String title;
    // 附在每页末尾的信息
    private String footer;
    // 本书总长度
    public int totalLength;
    // Page (byte) offsets that we previously visited; used for "back" functionality
    private Stack history;
    // Cached pages
    private Vector cache;
    // Stream object
    private DataInputStream stream;
    // Current position/index inside the stream
    private int streamPos;
    // Last read page
    private Bookmark currentPage;
    // Wether we've reached the end of file
    private boolean endReached;
    // Settings data fields
    private int maxBytes, maxRows, maxChars;

    /**
     * getPosition, nextPage and previousPage read currentPage, which stays null until reset runs.
     */
    public BookReader(BookEntry entry)
    {
        // Initialize all the fields
        resourcePath = entry.path;
        title = entry.label;
        totalLength = entry.length;
        stream = null;
        endReached = false;
        streamPos = 0;
        currentPage = null;
        history = new Stack();
        history.ensureCapacity(8);
        cache = new Vector();
        // Make space for a maximum of 5 cached pages
        cache.ensureCapacity(6);

        // Placeholders until loadSettings copies the viewer's values.
        maxBytes = 10;
        maxRows = 1;
        maxChars = 10;
        // Set the page footer
        chapterName = title;
        // chapterName is static, so the most recently constructed reader sets it. This footer is
        // appended to every page, and nextPage compares against its length to spot pages with no
        // text.
        footer = "\n***本章名字***\n" + chapterName + "\n" + "***本章结束***\n";
    }
    
    // 读取程序选项设置

    public final void loadSettings()
    {
        maxBytes = BookViewer.maxBytes;
        // maximum rows to display in one page
        maxRows = BookViewer.maxRows;
        // maximum characters to display in one line
        maxChars = BookViewer.maxChars;
    }

    public final int getPosition()
    {
        return currentPage.offset;
    }
    // 翻到下一页

    public final Bookmark nextPage()
    {
        try
        {
            // The next page starts where this one ended, e.g. a page at offset 200 that consumed
            // 40 bytes leads to offset 240.
            Bookmark newPage = loadPage(currentPage.offset + currentPage.length);
            // Only remember the current page if it holds more than the footer
            if (currentPage != null && currentPage.text.length() > footer.length())
            {
                // Remember position so that we can go back to previous page
                history.push(new Integer(currentPage.offset));
                // Only save the last 7 position to save memory and reduce searching time
                while (history.size() > 7)
                {
                    // Drops the oldest offset, at the bottom of the stack, so at most 7 remain.
                    history.removeElementAt(0);
                }
            }
            return currentPage = newPage;
        }
        catch (IOException e)
        {
            return null;
        }
    }
    // 翻到上一页

    public final Bookmark previousPage()
    {
        int newPosition;
        // If there is a saved position
        if (!history.empty())
        {
            // Start reading from the previous position
            newPosition = ((Integer) history.pop()).intValue();
        }
        else
        {
            // Estimate the offset of the previous page, rounded down to an even number,
            // and make sure we don't get negative values
            newPosition = currentPage.offset - maxRows * maxChars / 2 * 2;
            // E.g. maxRows 3 and maxChars 7 step back 20 bytes: 21 / 2 = 10, times 2. An estimated
            // start may differ from where that page was first read.
            if (newPosition < 0)
            {
                newPosition = 0;
            }
        }
        // Load the previous items
        try
        {
            return currentPage = loadPage(newPosition);
        }
        catch (IOException e)
        {
            return null;
        }
    }
    // Jumps to the given byte offset and loads the page there

    public final Bookmark seekTo(int offset)
    {
        // Error checking
        if (offset < 0)
        {
            offset = 0;
        }
        else if (offset >= totalLength)
        {
            // E.g. totalLength 5000 gives 4998. The shift below clears the low bit because the
            // text is read in two-byte units.
            offset = totalLength - 2;
        }
        // An even number is required
        offset = (offset >> 1) << 1;

        // Remove previous items; we just going to load the current page
        history.removeAllElements();
        // With the history cleared, previousPage after a jump falls back to the estimated step.
        try
        {
            return currentPage = loadPage(offset);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    // 将指定偏移量的页倒入页缓存
    private final Bookmark loadPage(int offset) throws IOException
    {
        // The stream only moves forward: later offsets are reached by skipping, earlier ones by
        // reopening and skipping from 0.
        Bookmark result;
        // Try to locate the page in the cache first
        // In this way we don't have to open streams or read bytes
        if ((result = findCached(offset)) != null)
        {
            // Page cached, job finished
            return result;
        }
        else
        {
            // If the stream object is open
            if (stream != null)
            {
                // Skip forward to the new position, or reopen the stream when going back
                if (offset != streamPos)
                {
                    if (offset > streamPos)
                    {
                        skipBytes(offset - streamPos);
                    }
                    else
                    {
                        openStream();
                        skipBytes(offset);
                    }
                }
            }
            else
            {
                openStream();
                skipBytes(offset);
            }
        }
        // Read the page and cache it
        result = readPage();
        // The cache holds its own copy, so changes to the returned page do not reach it.
        cachePage(result);
        return result;
    }
    // 在页缓存中查找

    private final Bookmark findCached(int offset)
    {
        Bookmark current;
        boolean found = false;
        current = null;
        for (int i = 0; i < cache.size(); i++)
        {
            current = (Bookmark) cache.elementAt(i);
            // Only a page starting at exactly this offset counts as a hit.
            if (current.offset == offset)
            {
                found = true;
                break;
            }
        }
        if (found)
        {
            // Return a copy, so we don't mess with diffrent pages' content
            return current.copy();
        }
        else
        {
            // Nothing found
            return null;
        }
    }
    // 添加到页缓存

    private final void cachePage(Bookmark page)
    {
        // If cache is almost full (say 80%)
        int index;
        // Keeps at most five pages. The first to go is the page with the lowest start offset
        // beyond streamPos, otherwise the lowest-offset page.
        if (cache.size() >= 5)
        {
            // First try to locate a cached page with the lowest offset after the stream position,
            // otherwise take the page with the lowest offset
            if ((index = findNextCached(streamPos)) >= 0 || (index = findOldestCached()) >= 0)
            {
                // Remove it from the cache
                cache.removeElementAt(index);
            }
        }
        // Now add the page at the end of the cache
        cache.addElement(page.copy());
    }
    // 查找偏移量最小的缓存页

    private final int findOldestCached()
    {
        // Returns -1 when the cache is empty.
        int currentLowest = Integer.MAX_VALUE, currentIndex = -1;
        Bookmark current;
        for (int i = 0; i < cache.size(); i++)
        {
            current = (Bookmark) cache.elementAt(i);
            if (current.offset < currentLowest)
            {
                currentLowest = current.offset;
                currentIndex = i;
            }
        }
        return currentIndex;
    }
    // 查找缓存(下一页)

    private final int findNextCached(int startFrom)
    {
        int nextLowest = Integer.MAX_VALUE, currentIndex = -1;
        Bookmark current;
        for (int i = 0; i < cache.size(); i++)
        {
            current = (Bookmark) cache.elementAt(i);
            // This time we search for the next position after the current one
            if (current.offset > startFrom && current.offset < nextLowest)
            {
                nextLowest = current.offset;
                currentIndex = i;
            }
        }
        return currentIndex;
    }
    // 重置书籍, 回到初始位置

    public final boolean reset()
    {
        try
        {
            // Returns false if opening throws, leaving history, cache and current page as they
            // were; a missing resource also gives false, but only after the reset below.
            openStream();
        }
        catch (IOException e)
        {
            return false;
        }
        history.removeAllElements();
        cache.removeAllElements();
        // Placeholder page at offset 0 that consumed 0 bytes, so the first nextPage loads from the
        // start of the book.
        currentPage = new Bookmark();
        currentPage.offset = 0;
        currentPage.length = 0;
        currentPage.text = "Error!";
        return stream != null;
    }
    // 打开数据流

    private final void openStream() throws IOException
    {
        if (stream != null)
        {
            // The old stream is closed before being replaced, since a new one is opened on every
            // reopen.
            stream.close();
        }
        // 获取指定路径目录下的书籍
        InputStream base = getClass().getResourceAsStream(resourcePath);
        // 如果没找到

        if (base == null)
        {
            stream = null;
        }
        else
        {
            stream = new DataInputStream(base);
        }
        // A freshly opened stream is at offset 0 and has not hit the end.
        endReached = false;
        streamPos = 0;
    }
    // 跳过

    // @param bytes number of bytes to skip
    private final void skipBytes(int bytes) throws IOException
    {
        int maxBytesToSkip;
        int remaining = bytes;
        while (remaining > 0)
        {
            // Skip as much bytes as possible, but a maximum of 2000 per call
            maxBytesToSkip = remaining > 2000 ? 2000 : remaining;
            // skip may skip fewer bytes than asked, so the loop repeats until the full count is
            // gone, or until skip gives 0 at the end of the file.
            int skipped = (int) stream.skip(maxBytesToSkip);
            if (skipped <= 0)
            {
                break;
            }
            remaining -= skipped;
        }
        // streamPos advances by the requested count, not by what skip reported.
        streamPos += bytes;
    }
    // 关闭书籍

    public final void closeStream()
    {
        history.removeAllElements();
        try
        {
            if (stream == null)
            {
                return;
            }
            stream.close();
        }
        catch (Exception e)
        {} //Failed to close stream
    }

    // Read page from the current position
    private final Bookmark readPage() throws IOException
    {
        // Reads two-byte characters, low byte first (LF is 10,0 and CR is 13,0). A page ends when
        // maxBytes bytes are buffered, maxRows rows are filled or the file ends; a row ends at LF
        // or once its width reaches maxChars - 1, where a character with a non-zero high byte
        // counts as width 2.
        int nrRows, nrChars, bufferIndex;
        byte char1;
        byte char2;
        Bookmark result;
        byte[] buffer;
        result = new Bookmark();
        // The current position represents the offset of the page beginning
        result.offset = streamPos;

        buffer = new byte[maxBytes];
        nrRows = nrChars = bufferIndex = 0;

        page_read:
        {
            // While we haven't read a page completely
            while (bufferIndex < maxBytes && nrRows < maxRows)
            {
                // Start reading lines from the stream
                while (bufferIndex < maxBytes && nrChars < maxChars - 1)
                {
                    try
                    {
                        char1 = stream.readByte();
                        char2 = stream.readByte();
                        // Counts every byte pair consumed, including skipped CRs, so offset +
                        // length is the exact start of the next page.
                        result.length += 2;
                        // Ignore carriage return
                        if (char1 == 13 && char2 == 0)
                        {
                            continue;
                        }
                        // Save the readed bytes into buffer
                        buffer[bufferIndex++] = char1;
                        // maxBytes must be even, or this second store can run past the buffer.
                        buffer[bufferIndex++] = char2;
                        // Increment number of characters readed from line
                        nrChars++;
                        // Count wide characters as 2
                        if (char2 != 0)
                        {
                            nrChars++;
                        }
                        // If readed byte represents a new-line
                        if (char1 == 10 && char2 == 0)
                        {
                            if (nrChars == 1)//换行符后的空行
                            {
                                // Cancelled by the increment after the loop, so a row holding only
                                // LF does not use up a row.
                                nrRows--;
                            }
                            break;
                        }
                    }
                    catch (EOFException e)
                    {
                        // Reached the end of file
                        endReached = true;
                        break;
                    }
                }
                // One row displayed
                nrRows++;
                // Reset line readed characters counter
                nrChars = 0;
                // If we've reached the end of file
                if (endReached)
                {
                    break page_read;
                }
            }
        }

        // Add the readed data to the streamPos counter
        streamPos += result.length;
        // Get the string representing the page
        result.text = ByteStrings.bytesToString(buffer, bufferIndex) + footer;
        // End of page
        return result;
    }
    // To search the book

    public final String search(String what, int startingPos)
    {
        // Input validation, at least; if all is good
        if (what != null && what.length() != 0)
        {
            // Convert the search string to a byte array
            byte[] data = ByteStrings.stringToBytes(what);
            byte[] window;
            String result = null;
            try
            {
                // Open a stream to the book
                openStream();
                // Skip to the specified position
                skipBytes(startingPos + data.length);
                // The skip goes past startingPos plus the query length, so the first window starts
                // data.length bytes after startingPos: start 1000 and a 4-byte query compare bytes
                // 1004 to 1007 first.
                window = readWindow(stream, data.length);
                // Loop until we reach the end of the book or until the search term is found
                while (!matches(data, window))
                {
                    // Read a byte
                    byte nextByte = stream.readByte();
                    // Slides the window one byte; the end of the book ends the loop with an
                    // EOFException, so a miss returns null.
                    streamPos++;
                    shiftWindow(nextByte, window);
                }
                // Get the result and return
                if (matches(data, window))
                {
                    // streamPos is now just past the window, so this is the match's first byte;
                    // seekTo rounds it down to an even offset, loads that page and clears the back
                    // history.
                    result = seekTo(streamPos - data.length).text;
                }
            }
            catch (IOException e)
            {}
            return result;
        }
        else
        {
            // The search text is not valid
            return null;
        }
    }
    // Read data from the input stream

    private final byte[] readWindow(DataInputStream in, int nrBytes) throws IOException, EOFException
    {
        byte[] buffer = new byte[nrBytes];

        for (int i = 0; i < buffer.length; i++)
        {
            buffer[i] = in.readByte();
            streamPos++;
        }

        return buffer;
    }
    // Check if a given data matches the corresponding area from the specified buffer

    private static boolean matches(byte[] data, byte[] buffer)
    {
        // First assume it matches
        boolean matches = true;
        // Check that every byte is the same
        for (int i = 0; i < data.length; i++)
        {
            // buffer must be at least as long as data.
            if (data[i] != buffer[i])
            {
                matches = false;
                break;
            }
        }
        return matches;
    }

    // 将查找窗口左移一个字节, 并在末尾放入新字节
    private static void shiftWindow(byte newByte, byte[] buffer)
    {
        for (int i = 1; i < buffer.length; i++)
        {
            buffer[i - 1] = buffer[i];
        }
        buffer[buffer.length - 1] = newByte;
    }
}
