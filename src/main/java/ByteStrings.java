/**
 * Converts between strings and byte arrays that hold two bytes per char with the low byte first.
 * Negative bytes are shifted into 0..255 before they are combined, so the bytes 0x41, 0x00 give
 * 'A', and stringToBytes returns twice as many bytes as chars.
 */
public final class ByteStrings
{

    public static final String bytesToString(byte[] src, int length)
    {
        StringBuffer sb = new StringBuffer("");
        int low, high, i = 0;
        while (i < length)
        {
            low = src[i++];
            if (low < 0)
                low += 256;
            high = src[i++];
            if (high < 0)
                high += 256;
            sb.append((char) (low + (high << 8)));
        }

        return sb.toString();
    }

    public static final String bytesToStringAll(byte[] buff)
    {
        return bytesToString(buff, buff.length);
    }

    public static final byte[] stringToBytes(String str)
    {
        int length = str.length();
        byte[] dest = new byte[length << 1];
        char ch;
        int j = 0;
        for (int i = 0; i < length; i++)
        {
            ch = str.charAt(i);
            dest[j++] = (byte) (ch & 255);
            dest[j++] = (byte) (ch >> 8);
        }

        return dest;
    }

}
