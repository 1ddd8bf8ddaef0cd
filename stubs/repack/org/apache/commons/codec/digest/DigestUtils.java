/*
 * Only md5Hex(String) exists here and passes straight to commons-codec, whose DigestUtils also
 * offers sha1Hex and other digests.
 */
package repack.org.apache.commons.codec.digest;

/**
 * Stand-in for the repackaged commons-codec class the app imports: it hands on to the real
 * commons-codec DigestUtils.
 */
public class DigestUtils {

    public static String md5Hex(String data) {
        return org.apache.commons.codec.digest.DigestUtils.md5Hex(data);
    }
}
