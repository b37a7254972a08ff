import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

// 本类的作用是操作阅读进度
public final class RecordStorage
{
    // Format of saved data: records alternate between the text of
    // a TextBuffer and its progress written as a decimal string.

    public static void saveEntries(Vector entries, String storeName)
    {
        // Any failure ends the save silently, possibly with only part of the entries written.
        try
        {
            // 删除旧的记录库
            try
            {
                // Deleting first makes the new store's record IDs start again at 1, which
                // loadEntries relies on, and leaves no records from an earlier save. A missing
                // store is not an error.
                RecordStore.deleteRecordStore(storeName);
            }
            catch (RecordStoreNotFoundException e)
            {}
            // Opens Record Store used to save titles
            RecordStore rs = RecordStore.openRecordStore(storeName, true);
            // 写入数据
            // For every TextBuffer in the vector
            for (int i = 0; i < entries.size(); i++)
            {
                TextBuffer textBuffer = (TextBuffer) entries.elementAt(i);
                // First save the title
                byte[] b = ByteStrings.stringToBytes(textBuffer.text);
                // Add a record with the title
                rs.addRecord(b, 0, b.length);
                // Save the current progress
                b = ByteStrings.stringToBytes(Integer.toString(textBuffer.progress));
                // Add a record with the current progress
                rs.addRecord(b, 0, b.length);
            }
            // Close data stream
            rs.closeRecordStore();
        }
        catch (Exception e)
        {}
    }

    public static Vector loadEntries(String storeName)
    {
        // Create a vector to store the TextBuffers
        Vector result = new Vector();
        TextBuffer textBuffer;
        try
        {
            // Open data stream
            RecordStore rs = RecordStore.openRecordStore(storeName, false);
            // 读取数据
            // For every title/progress element
            for (int i = 0; i < rs.getNumRecords() / 2; i++)
            {
                // Create a new TextBuffer
                textBuffer = new TextBuffer();
                // Record data saved to a TextBuffer structure
                textBuffer.text = ByteStrings.bytesToStringAll(rs.getRecord(i * 2 + 1));
                try
                {
                    textBuffer.progress = Integer.parseInt(ByteStrings.bytesToStringAll(rs.getRecord(i * 2 + 2)));
                }
                catch (Exception e)
                {
                    // Failed to read the progress field, take a value of 0
                    textBuffer.progress = 0;
                }
                // Add this element to the return buffer
                result.addElement(textBuffer);
            }
            // Close the data stream
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            // Failed to read data; do nothing, will return an empty vector
        }
        return result;
    }
}
