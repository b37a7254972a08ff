/*
 * Keeps the last book path and page in static fields and persists them as a single text record
 * "path,page" in the record store "ExitPosition". loadPosition fills the fields from record 1, and
 * savePosition writes the current fields back, so callers set lastBook and lastPage before saving.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ExitPositionStore
{
    public static int lastPage = 0;
    public static String lastBook = null;

    public ExitPositionStore()
    {
        lastPage = 0;
        lastBook = null;
    }

    public static final void savePosition()
    {
        // Record-store errors are ignored, so a failed save leaves any earlier record as it was.
        try
        {
            byte[] buf = (lastBook + "," + lastPage).getBytes();
            RecordStore store = RecordStore.openRecordStore("ExitPosition", true);
            // The first record added to a fresh store gets id 1, so later saves overwrite that
            // same record.
            if (store.getNumRecords() >= 1)
                store.setRecord(1, buf, 0, buf.length);
            else
                store.addRecord(buf, 0, buf.length);

            store.closeRecordStore();
        }
        catch (RecordStoreException ex)
        {
        }
    }

    public static final void loadPosition()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("ExitPosition", true);
            // With no saved record the fields keep whatever values they already had.
            if (store.getNumRecords() < 1)
            {
                store.closeRecordStore();
                return;
            }
            byte[] buf = store.getRecord(1);
            store.closeRecordStore();
            String str = new String(buf);
            int index = str.indexOf(',');
            if (index != -1)
            {
                lastBook = str.substring(0, index);
                // For example, the record "novel,12" gives lastBook "novel" and lastPage 12.
                lastPage = Integer.parseInt(str.substring(index + 1, str.length()));
            }
            else
            {
                lastBook = null;
                lastPage = 0;
            }
        }
        catch (RecordStoreException ex)
        {
            lastPage = 0;
            lastBook = null;
        }
    }

}
