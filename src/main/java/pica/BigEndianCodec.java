/*
 * Packs a 64-bit long into eight bytes, most significant byte first, and unpacks it again; the two
 * methods are inverses at the same offset.
 */
package pica;

public final class BigEndianCodec {

    /**
     * Fills array[idx..idx+7]; each byte cast keeps only the low eight bits of that shift.
     */
    public final static void writeLong(long value, byte[] array, int idx) {
        array[idx] = (byte) (value >> 56);
        array[idx+1] = (byte) (value >> 48);
        array[idx+2] = (byte) (value >> 40);
        array[idx+3] = (byte) (value >> 32);
        array[idx+4] = (byte) (value >> 24);
        array[idx+5] = (byte) (value >> 16);
        array[idx+6] = (byte) (value >> 8);
        array[idx+7] = (byte) (value >> 0);
    }

	/**
	 * Masking with 0xff stops sign extension, so a byte 0x80 adds 128 to its slot rather than a
	 * negative value.
	 */
	public final static long readLong(byte[] array, int idx) {
        return (((long) array[idx] & 0xff) << 56) |
               (((long) array[idx+1] & 0xff) << 48) |
               (((long) array[idx+2] & 0xff) << 40) |
               (((long) array[idx+3] & 0xff) << 32) |
               (((long) array[idx+4] & 0xff) << 24) |
               (((long) array[idx+5] & 0xff) << 16) |
               (((long) array[idx+6] & 0xff) << 8) |
                ((long) array[idx+7] & 0xff);
    }
}
