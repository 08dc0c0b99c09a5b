/**
 * Replaces UTF-8 constants in a class file's constant pool. The replacement must have the same
 * length, so the bytes are changed in place.
 */
public class ClassUtil {

    private static boolean find;

    /**
     * Changes each UTF-8 constant that reads exactly from to to. With inside set, from is also
     * replaced where it stands within a longer constant.
     */
    public static byte[] classReplace(byte[] data, String from, String to, boolean inside) {
        find = false;
        byte[] f = rms.toBytes(from);
        byte[] t = rms.toBytes(to);
        int count = u2(data, 8);
        int p = 10;
        for (int i = 1; i < count; i++) {
            int tag = data[p];
            if (tag == 1) {
                int len = u2(data, p + 1);
                p += 3;
                for (int q = p; q + f.length <= p + len; q++) {
                    if ((inside || len == f.length) && same(data, q, f)) {
                        System.arraycopy(t, 0, data, q, t.length);
                        find = true;
                    }
                }
                p += len;
            } else if (tag == 5 || tag == 6) {
                // long and double take two entries
                p += 9;
                i++;
            } else if (tag == 7 || tag == 8 || tag == 16 || tag == 19 || tag == 20) {
                p += 3;
            } else if (tag == 15) {
                p += 4;
            } else {
                p += 5;
            }
        }
        return data;
    }

    public static boolean isFind() {
        return find;
    }

    private static int u2(byte[] b, int off) {
        return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
    }

    private static boolean same(byte[] b, int off, byte[] s) {
        for (int i = 0; i < s.length; i++) {
            if (b[off + i] != s[i]) {
                return false;
            }
        }
        return true;
    }
}
