/*
 * Static helpers for moving and fingerprinting data: gzip and gunzip convert between text and
 * compressed bytes, encrypt turns a string into public-key ciphertext built block by block in
 * crypt, computeHash digests a sorted union of four string lists into hex, and checksum with
 * mapChecksum builds order-independent Adler-32 values for nested collections and maps. Charset,
 * algorithm, format and log names come from the strings table filled in the static initializer.
 * Checked IOExceptions are rethrown unchecked through sneakyThrow, while crypto and encoding
 * failures are logged and return an empty string.
 */
package com.apptimize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.Adler32;
import java.util.zip.Checksum;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class CryptoUtils {

    private static final String logTag = CryptoUtils.class.getSimpleName();

    /**
     * X.509-encoded public key used by {@link #encrypt(String)}.
     */
    public static final byte[] publicKey = new byte[]{};

    /**
     * Read all bytes from the provided stream and close it.
     */
    public static byte[] readAll(InputStream inputStream) {
        // Reads 4096 bytes at a time until read returns -1; any IOException, including one from
        // close, escapes unchecked through sneakyThrow, so callers need not declare it.
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = inputStream.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, n);
                }
                inputStream.close();
                return byteArrayOutputStream.toByteArray();
            } finally {
                inputStream.close();
                byteArrayOutputStream.close();
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public static byte[] gzip(String s) {
        try {
            ByteArrayOutputStream obj = new ByteArrayOutputStream();
            byte[] bytes = s.getBytes(strings[4]);
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(obj);
            try {
                gzipOutputStream.write(bytes);
            } finally {
                gzipOutputStream.close();
                obj.close();
            }
            // The bytes are taken only after the GZIP stream is closed, because closing flushes
            // the deflater and writes the gzip trailer; earlier bytes would form an incomplete
            // archive.
            return obj.toByteArray();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public static String gunzip(byte[] compressed) throws IOException {
        byte[] outBytes = readAll(
                new GZIPInputStream(
                        new ByteArrayInputStream(compressed)));
        return new String(outBytes, strings[3]);
    }

    public static String toHex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        for (byte b : bytes) {
            stringBuilder.append(String.format(strings[0], b));
        }
        return stringBuilder.toString();
    }

    public static String encrypt(String s) {
        String str = "";
        try {
            // publicKey is parsed as an X.509 key for the algorithm named by strings[8], and the
            // cipher uses transformation strings[5]; the text is encoded with charset strings[6]
            // before crypt splits it into blocks.
            PublicKey generatePublic = KeyFactory.getInstance(strings[8]).generatePublic(new X509EncodedKeySpec(publicKey));
            Cipher instance = Cipher.getInstance(strings[5]);
            instance.init(Cipher.ENCRYPT_MODE, generatePublic);
            byte[] crypt = crypt(s.getBytes(strings[6]), Cipher.ENCRYPT_MODE, instance);
            return Base64Decoder.encode(crypt);
        } catch (GeneralSecurityException e) {
            // Key, algorithm, padding and block-size failures all land here and, like an unknown
            // charset below, are logged and turned into the empty str, so callers must treat an
            // empty result as failure.
            ApptimizeLog.errorForced(logTag, strings[7], e);
            return str;
        } catch (UnsupportedEncodingException e2) {
            ApptimizeLog.errorForced(logTag, strings[9], e2);
            return str;
        }
    }

    private static byte[] crypt(byte[] data, int mode, Cipher cipher) throws BadPaddingException, IllegalBlockSizeException {
        byte[] result = new byte[0];
        // Blocks hold 100 input bytes when encrypting and 128 otherwise; each block gets its own
        // doFinal, which also resets the cipher so one instance serves every block.
        int cap = mode == Cipher.ENCRYPT_MODE ? 100 : 128;
        byte[] byteBuf = new byte[cap];
        for (int index = 0; index < data.length; index++) {
            // Each multiple of cap flushes the full buffer and sizes the next to what remains, at
            // most cap. With 250 bytes while encrypting, index 100 and 200 emit two 100-byte
            // blocks, the buffer after 200 holds 50 bytes, and the final doFinal encrypts those
            // 50.
            if (index > 0 && index % cap == 0) {
                result = concat(result, cipher.doFinal(byteBuf));
                int capForNextBlock = (index + cap) <= data.length ? cap : data.length - index;
                byteBuf = new byte[capForNextBlock];
            }
            byteBuf[index % cap] = data[index];
        }
        return concat(result, cipher.doFinal(byteBuf));
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] joined = new byte[(first.length + second.length)];
        System.arraycopy(first, 0, joined, 0, first.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    public static String computeHash(List<String> enabledEvents, List<String> disabledEvents, List<String> testKeys, List<String> featureFlags) {
        String str = "";
        try {
            // The TreeSet sorts and de-duplicates across all four lists, so the hash ignores list
            // order, which list a string came from, and null lists: enabled [b, a] plus testKeys
            // [a] hashes like enabled [a, b] alone.
            SortedSet sortedSet = new TreeSet<String>();
            if (enabledEvents != null)
                sortedSet.addAll(enabledEvents);
            if (disabledEvents != null)
                sortedSet.addAll(disabledEvents);
            if (testKeys != null)
                sortedSet.addAll(testKeys);
            if (featureFlags != null)
                sortedSet.addAll(featureFlags);
            MessageDigest instance = MessageDigest.getInstance(strings[13]);
            Iterator it = sortedSet.iterator();
            while (it.hasNext()) {
                byte[] bytes = ((String) it.next()).getBytes(strings[12]);
                // Two zero bytes before each string keep neighbours apart, so sets {ab, c} and {a,
                // bc} feed different bytes to the digest.
                instance.update((byte) 0);
                instance.update((byte) 0);
                instance.update(bytes);
            }
            return toHex(instance.digest());
        } catch (NoSuchAlgorithmException e) {
            ApptimizeLog.error(logTag, strings[11], e);
            return str;
        } catch (UnsupportedEncodingException e2) {
            ApptimizeLog.error(logTag, strings[10], e2);
            return str;
        }
    }

    /**
     * Convert provided nubmer to long if possible, otherwise return original object.
     */
    private static Object normalizeNumber(Object obj) {
        // The round trip through long proves the value is whole and in range: 3.0 becomes 3L and
        // prints as 3, while 3.5 and 1e30 (which saturates to Long.MAX_VALUE and does not compare
        // back equal) stay unchanged.
        if (obj instanceof Double && (double) (long) (double) (Double) obj == (Double) obj)
            return (long) (double) (Double) obj;
        if (obj instanceof Float && (float) (long) (float) (Float) obj == (Float) obj)
            return (long) (float) (Float) obj;
        return obj;
    }

    public static long checksum(Object obj) {
        Adler32 adler32 = new Adler32();
        // Element checksums are XORed, so order does not matter and a pair of equal elements
        // cancels: [x, x] gives the same result as an empty list. The XOR is then fed as eight
        // big-endian bytes into a fresh Adler32.
        if (obj instanceof Collection) {
            long j = 0;
            Iterator it = ((Collection) obj).iterator();
            while (it.hasNext())
                j ^= checksum(it.next());
            updateChecksum(adler32, j);
            return adler32.getValue();
        }
        if (obj instanceof Map) {
            updateChecksum(adler32, mapChecksum((Map) obj));
            return adler32.getValue();
        }
        if (obj == null) {
            adler32.update(strings[1].getBytes());
        } else {
            // Scalars are checksummed by their text in the platform charset after normalizeNumber,
            // so Integer 2, Long 2, Double 2.0 and the string 2 share one checksum.
            adler32.update(normalizeNumber(obj).toString().getBytes());
        }
        return adler32.getValue();
    }

    public static long mapChecksum(Map<?, ?> map) {
        long j = 0;
        Adler32 adler32 = new Adler32();
        // Each entry gets its own Adler32 over the key checksum then the value checksum, so
        // swapping a key with its value changes the result; the reset keeps entries independent,
        // and XOR makes the total ignore iteration order. An empty map returns 0.
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            updateChecksum(adler32, checksum(entry.getKey()));
            updateChecksum(adler32, checksum(entry.getValue()));
            j ^= adler32.getValue();
            adler32.reset();
        }
        return j;
    }

    public static void updateChecksum(Checksum digest, long j) {
        byte[] array = ByteBuffer.allocate(8).putLong(j).array();
        digest.update(array, 0, array.length);
    }

    public static void verifySerializable(Object obj) {
        // Only with RateLimiter.debug set, the object is written to a discarded in-memory stream;
        // a failure such as NotSerializableException is logged, not thrown.
        if (RateLimiter.debug) {
            try {
                new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(obj);
            } catch (IOException e) {
                ApptimizeLog.error(logTag, strings[2], e);
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the checked exception leaves as is; the RuntimeException
        // return type lets callers write throw sneakyThrow(e) so the compiler sees the branch end.
        // It never returns normally.
        throw (T) thrown;
    }

    // XOR-decodes an obfuscated string literal.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int i = 0;
        while (i < chars.length) {
            char key;
            switch (i % 5) {
                case 0: key = 1; break;
                case 1: key = 73; break;
                case 2: key = 109; break;
                case 3: key = 50; break;
                default: key = 67;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    private static final String[] strings;
    static {
        // All 14 entries are filled once at class initialization, and the methods above read them
        // by fixed index.
        String[] decoded = new String[14];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        decoded[4] = decode("");
        decoded[5] = decode("");
        decoded[6] = decode("");
        decoded[7] = decode("");
        decoded[8] = decode("");
        decoded[9] = decode("");
        decoded[10] = decode("");
        decoded[11] = decode("");
        decoded[12] = decode("");
        decoded[13] = decode("");
        strings = decoded;
    }

}
