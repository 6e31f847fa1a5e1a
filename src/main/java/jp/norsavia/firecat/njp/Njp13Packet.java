/*
 * Holds one NJP message in a fixed-size byte array and lets callers write and read its fields
 * through two cursors. A 10-byte header comes first: the packet type at offset 0, the sub type at
 * 2, a last-packet flag at 4, a second flag at 5, the payload length at 6 and another two-byte
 * field at 8. A writer calls a reset method to lay down the header, appends fields through
 * write_ptr, then calls markPayload_length. A reader parses the header, then calls resetForReading
 * to move read_ptr past it. Integers are big-endian, and strings are length-prefixed with a
 * trailing zero byte.
 */
package jp.norsavia.firecat.njp;

public class Njp13Packet implements Njp13Constants {
    /**
     * Backing array whose length is the hard capacity; no method here grows it.
     */
    byte[] pack_buff = null;
    int header_ptr = 0;
    /**
     * Next offset the read methods consume. The parse methods reset it to 0 and resetForReading
     * sets it to 10.
     */
    int read_ptr = 0;
    int body_ptr = 0;
    /**
     * Next offset the append methods write to. setByteOff can move it anywhere, including
     * backwards.
     */
    int write_ptr = 0;
    /**
     * High-water mark of write_ptr, kept by adjustLimit. Moving write_ptr back never lowers it;
     * only the reset methods clear it.
     */
    int packet_data_length = 0;
    /**
     * Only the encoding getter and setter use this field.
     */
    String buff_encoding = "8859_1";

    /**
     * Default capacity of 8192 bytes. Appends past it throw ArrayIndexOutOfBoundsException.
     */
    public Njp13Packet() {
        pack_buff = new byte[8192];
    }

    public Njp13Packet(int size) {
        pack_buff = new byte[size];
    }

    /**
     * Wraps the given array by reference, so later writes change the caller's array.
     * packet_data_length starts at 0, so getRemaining_length reports the whole array until
     * something is appended.
     */
    public Njp13Packet(byte[] byte_buff) {
        setByteBuffer(byte_buff);
    }

    /**
     * Capacity left above the high-water mark, e.g. 8192 - 10 = 8182 right after a header reset.
     */
    public int getRemaining_length() {
        return pack_buff.length - packet_data_length;
    }

    /**
     * Returns whatever markPayload_length last stored at offset 6; it is 0 after a reset until
     * that is called.
     */
    public int getPayload_length() {
        return getInt(6);
    }

/* ****************************************************************
     BUFFER MANIPULATION
     */
    public byte[] getByteBuffer() {
        return pack_buff;
    }

    public void setByteBuffer(byte[] byte_buff) {
        pack_buff = byte_buff;
    }

/* ****************************************************************
     HEADER
     */

    public int getPacket_type() {
        return getInt(0);
    }

    public int getPacket_sub_type() {
        return getInt(2);
    }

    public void setPacket_sub_type(int p_packet_sub_type_int) {
        setInt(2, p_packet_sub_type_int);
    }

    /**
     * Sets byte 4 in place without moving write_ptr, so it can be called at any point after a
     * reset.
     */
    public void markAsLast() {
        setIs_last_packet(true);
    }

    public boolean getIs_last_packet() {
        return getBool(4);
    }

    public void setIs_last_packet(boolean p_is_last_packet) {
        setBool(4, p_is_last_packet);
    }

/* ****************************************************************
     REQUEST HEADER MARKUP
     */
    public void initRequestPacket() {
        resetRequestPacket();
    }

    /**
     * Rewinds write_ptr and the length to 0 and rewrites the 10 header bytes, leaving
     * packet_data_length at 10. Bytes of an earlier message past offset 10 stay in the array but
     * are no longer counted.
     */
    public void resetRequestPacket() {
        packet_data_length = 0;
        write_ptr = 0;
        // Request type tag; parseRequestHeader rejects any other value.
        appendInt(4660);
        appendInt(0);
        appendBool(false);
        appendBool(false);
        appendInt(0);    //PAYLOAD LENGTH
        appendInt(0);
    }

/* ****************************************************************
     RESPONSE HEADER MARKUP
     */

    public void initResponsePacket() {
        resetResponsePacket();
    }

    public void resetResponsePacket() {
        packet_data_length = 0;
        write_ptr = 0;
        // Response type tag, the value parseResponseHeader expects.
        appendInt(16706);
        appendInt(0);
        appendBool(false);
        appendBool(false);
        appendInt(0);    //PAYLOAD LENGTH
        appendInt(0);
    }

/* ****************************************************************
     REQUEST HEADER PARSING
     */
    public void resetForReading() {
        // Skips the 10-byte header so the next read returns the first body field. Call it after
        // either parse method, because they leave read_ptr at 4.
        read_ptr = 10;
    }

    /**
     * Returns -1 when the first two bytes are not 4660, otherwise the sub type from offset 2. The
     * sub type is unsigned 16-bit, so -1 cannot clash with a real value.
     */
    public int parseRequestHeader() {
        read_ptr = 0;
        int packet_type_int = readInt();
        if (packet_type_int != 4660) {
            return -1;
        }
        return readInt();
    }

/* ****************************************************************
     RESPONSE HEADER PARSING
     */
    public int parseResponseHeader() {
        read_ptr = 0;
        int packet_type_int = readInt();
        if (packet_type_int != 16706) {
            return -1;
        }
        return readInt();
    }

    public String getEncoding() {
        return buff_encoding;
    }

    public void setEncoding(String p_encoding) {
        buff_encoding = p_encoding;
    }

/* ****************************************************************
     CONTENT MANIPULATION
     */

    public int getPacket_data_length() {
        return packet_data_length;
    }

    /**
     * Moves only write_ptr. packet_data_length keeps its high-water value, so rewinding to patch a
     * field does not shorten the packet.
     */
    public void setByteOff(int byte_off) {
        write_ptr = byte_off;
    }

    /**
     * Decodes with the platform default charset. A string written by appendStr(null) reads back as
     * an empty string, because both are encoded as length 0 plus a zero byte.
     */
    public String readStr() {
        return new String(readBytes());
    }

    public void appendStr(String p_str) {
        if (p_str == null) {
            // Needs three bytes: two for the zero length and one for the terminator.
            if (write_ptr + 3 > pack_buff.length) {
                throw new ArrayIndexOutOfBoundsException("NJP Buffer overflow: " + write_ptr + 0);
            }
            appendInt(0);    //0-length            
            pack_buff[write_ptr] = 0;
            write_ptr++;
            adjustLimit();
            return;
        }
        // Encoded with the platform default charset, so the length prefix counts bytes, not
        // characters.
        byte[] p_str_byte_arr = p_str.getBytes();
        int str_size = p_str_byte_arr.length;
        appendBytes(p_str_byte_arr, 0, str_size);

    }

    /**
     * Reads a two-byte length n, then n data bytes, then one terminator byte that is skipped
     * without checking it. Example: at read_ptr 10 with length 5, the data is copied from offsets
     * 12 to 16 and read_ptr ends at 18.
     */
    public byte[] readBytes() {
        int byte_arr_size = readInt();
        // The check is against the array capacity, not packet_data_length.
        if (read_ptr + byte_arr_size > pack_buff.length) {
            throw new ArrayIndexOutOfBoundsException("NJP Buffer underflow: " + read_ptr + byte_arr_size);
        }
        byte[] ret_byte_arr = new byte[byte_arr_size];
        System.arraycopy(pack_buff, read_ptr, ret_byte_arr, 0, byte_arr_size);
        read_ptr = read_ptr + byte_arr_size + 1;
        return ret_byte_arr;
    }

    public void appendBytes(byte[] p_byte_arr) {
        appendBytes(p_byte_arr, 0, p_byte_arr.length);
    }

    /**
     * Writes the length, the data and a trailing zero. Example: with capacity 8192, write_ptr 8180
     * and byte_len 10, the check computes 8180 + 10 + 3 = 8193 and throws before anything is
     * written.
     */
    public void appendBytes(byte[] p_byte_arr, int arr_off, int byte_len) {
        if (write_ptr + byte_len + 3 > pack_buff.length) {
            throw new ArrayIndexOutOfBoundsException("NJP Buffer overflow: " + write_ptr + byte_len);
        }
        // setInt keeps only the low 16 bits, so in a buffer larger than 65535 bytes a length of
        // 70000 would be stored as 4464.
        appendInt(byte_len);
        System.arraycopy(p_byte_arr, arr_off, pack_buff, write_ptr, byte_len);
        write_ptr = write_ptr + byte_len + 1;
        adjustLimit();
        // The terminator is written after adjustLimit, so packet_data_length already covers it.
        pack_buff[write_ptr - 1] = 0;

    }

    public byte readByte() {
        return getByte(read_ptr++);
    }

    public byte getByte(int pos) {
        return pack_buff[pos];
    }

    public void appendByte(byte p_byte) {
        setByte(write_ptr++, p_byte);
        adjustLimit();
    }

    public void setByte(int pos, byte p_byte) {
        pack_buff[pos] = p_byte;
    }

    public boolean readBool() {
        return getBool(read_ptr++);
    }

    /**
     * Any nonzero byte reads as true; setBool writes only 0 or 1.
     */
    public boolean getBool(int pos) {
        byte read_byte = pack_buff[pos];
        if (read_byte == 0) {
            return false;
        }
        return true;
    }

    public void appendBool(boolean p_bool) {
        setBool(write_ptr++, p_bool);
        adjustLimit();
    }

    public void setBool(int pos, boolean p_bool) {
        if (p_bool) {
            pack_buff[pos] = 1;
        } else {
            pack_buff[pos] = 0;
        }
    }

    public int readInt() {
        // Advances first, then reads the two bytes just passed.
        read_ptr += 2;
        return getInt(read_ptr - 2);
    }

    public void appendInt(int p_int) {
        setInt(write_ptr, p_int);
        write_ptr += 2;
        adjustLimit();
    }

    /**
     * Big-endian unsigned 16-bit: bytes 0x01, 0x2C give (1 << 8) + 44 = 300. The masks stop sign
     * extension, so the result always lies between 0 and 65535.
     */
    public int getInt(int pos) {
        int high_byte_int = pack_buff[pos] & 0x000000FF;
        int low_byte_int = pack_buff[pos + 1] & 0x000000FF;
        return (high_byte_int << 8) + low_byte_int;
    }

    /**
     * Keeps only the low 16 bits with no range check, so 70000 is stored as 4464 and negative
     * values wrap.
     */
    public void setInt(int pos, int p_int) {
        pack_buff[pos] = (byte) ((p_int >>> 8) & 0xFF);
        pack_buff[pos + 1] = (byte) (p_int & 0xFF);
    }

    public int readLongInt() {
        int ret_int = getLongInt(read_ptr);
        read_ptr += 4;
        return ret_int;
    }

    public void appendLongInt(int p_int) {
        setLongInt(write_ptr, p_int);
        write_ptr += 4;
        adjustLimit();
    }

    /**
     * Big-endian 32-bit. A first byte of 0x80 or more makes the result negative, matching Java's
     * two's-complement int.
     */
    public int getLongInt(int pos) {
        int byte_1_int = pack_buff[pos] & 0x000000FF;
        int byte_2_int = pack_buff[pos + 1] & 0x000000FF;
        int byte_3_int = pack_buff[pos + 2] & 0x000000FF;
        int byte_4_int = pack_buff[pos + 3] & 0x000000FF;
        return (byte_1_int << 24) + (byte_2_int << 16) + (byte_3_int << 8) + byte_4_int;
    }

    public void setLongInt(int pos, int p_int) {
        pack_buff[pos] = (byte) ((p_int >>> 24) & 0xFF);
        pack_buff[pos + 1] = (byte) ((p_int >>> 16) & 0xFF);
        pack_buff[pos + 2] = (byte) ((p_int >>> 8) & 0xFF);
        pack_buff[pos + 3] = (byte) (p_int & 0xFF);
    }

    /**
     * Copies up to len bytes and returns how many were copied, clamped to what is left in the
     * array from read_ptr; the clamp ignores packet_data_length. A result of 0 means read_ptr is
     * at the end of the array.
     */
    public int readRawBytes(byte[] b_arr, int off, int len) {
        int len_to_read = len;
        if (len_to_read + read_ptr > pack_buff.length) {
            len_to_read = pack_buff.length - read_ptr;
        }
        System.arraycopy(pack_buff, read_ptr, b_arr, off, len_to_read);
        read_ptr += len_to_read;
        return len_to_read;

    }

    /**
     * Raw copy with no length prefix or terminator. packet_data_length is not updated here, so
     * markPayload_length and getRemaining_length do not count these bytes unless a later append
     * moves the high-water mark past them.
     */
    public int appendRawBytes(byte[] b_arr, int off, int len) {
        int len_to_write = len;
        if (len_to_write + write_ptr > pack_buff.length) {
            throw new ArrayIndexOutOfBoundsException("NJP Buffer overflow: " + len_to_write + write_ptr);
        }
        System.arraycopy(b_arr, off, pack_buff, write_ptr, len_to_write);
        write_ptr += len_to_write;
        return len_to_write;
    }

/* ****************************************************************
     INTERNAL STUFF
     */

    private void adjustLimit() {
        // Keeps packet_data_length from shrinking between resets.
        if (write_ptr > packet_data_length) {
            packet_data_length = write_ptr;
        }
    }

    /**
     * Call after the last append. It stores packet_data_length minus the 10 header bytes at offset
     * 6; a packet written up to offset 58 records 48.
     */
    public void markPayload_length() {
        setInt(6, (packet_data_length - 10));
    }
}
