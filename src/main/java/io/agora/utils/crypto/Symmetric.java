/*
 * Wraps javax.crypto symmetric encryption and decryption over ByteBuffers, returning the number of
 * bytes produced or 0 on any failure. SetCipher must run first: it stores the cipher string and
 * derives whether an IV is needed and whether GCM is used. SetKey then builds the key, using that
 * same string as the key's algorithm name. Encrypt and Decrypt check buffer sizes, append a
 * padding name to the cipher string and copy the IV into an array. Both then call doCommonJob,
 * which initializes the Cipher, feeds any AAD and runs doFinal.
 */
package io.agora.utils.crypto;

import android.os.Build;
import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Symmetric {
    private SecretKeySpec key;
    private String cipher;
    /**
     * Set only by SetCipher: true unless the cipher string contains "ECB". Encrypt and Decrypt
     * unbox it, so SetCipher must come before them.
     */
    private Boolean isIvRequired;
    private Boolean isGcm;
    private long blockSize;
    /**
     * Picks the suffix added to the cipher string: "PKCS5Padding" when true, "NoPadding" when
     * false.
     */
    private boolean padding;
    /**
     * Tag length in bytes. Below KitKat it is the only GCM tag length doCommonJob accepts.
     */
    static final int defaultGcmAuthTagLen = 16;

    /**
     * Consumes every remaining byte of key, moving its position to its limit. Returns false when
     * no cipher string is set or SecretKeySpec throws, as it does for an empty key.
     */
    public boolean SetKey(ByteBuffer key) {
        if (TextUtils.isEmpty(this.cipher)) {
            return false;
        }
        byte[] tmpKey = new byte[key.remaining()];
        key.get(tmpKey);
        try {
            this.key = new SecretKeySpec(tmpKey, this.cipher);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * cipher must be non-null, since contains is called on it; the method always returns true.
     */
    public boolean SetCipher(String cipher, long blockSize, boolean padding) {
        this.cipher = cipher;
        this.isIvRequired = !this.cipher.contains("ECB");
        this.isGcm = this.cipher.contains("GCM");
        this.blockSize = blockSize;
        this.padding = padding;
        return true;
    }

    /**
     * Returns what doFinal writes into cipherText. A missing required IV, a GCM tag length that
     * can't be set, or any exception gives 0, the same value as an empty output.
     */
    public int doCommonJob(String transform,
                       ByteBuffer text, byte[] Iv,
                           ByteBuffer aad, ByteBuffer cipherText,
                           int gTagLen, int mode) {
        try {
            Cipher cipher = Cipher.getInstance(transform);
            if (cipher == null) {
                return 0;
            }

            if (this.isIvRequired) {
                if (Iv == null) {
                    return 0;
                }
                boolean ivInitted = false;
                // From API 19 the tag length goes in bits, so 16 bytes becomes 128. Older versions
                // fall through to IvParameterSpec, which carries no tag length, so only the
                // default 16 is let through.
                if (this.isGcm) {
                    if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.KITKAT){
                        AlgorithmParameterSpec spec = new GCMParameterSpec(gTagLen * 8, Iv);
                        cipher.init(mode, this.key, spec);
                        ivInitted = true;
                    } else if (gTagLen != defaultGcmAuthTagLen) {
                        return 0;
                    }
                }
                if (!ivInitted) {
                    AlgorithmParameterSpec spec = new IvParameterSpec(Iv);
                    cipher.init(mode, key, spec);
                }
            } else {
                cipher.init(mode, key);
            }
            // updateAAD needs API 19, so on older versions any AAD is ignored. It has to come
            // after init and before doFinal.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (aad != null && aad.remaining() != 0) {
                    byte[] tmpAad = new byte[aad.remaining()];
                    aad.get(tmpAad);
                    cipher.updateAAD(tmpAad, 0, tmpAad.length);
                }
            }
            // doFinal reads text from its position to its limit and writes at cipherText's
            // position, advancing both buffers.
            return cipher.doFinal(text, cipherText);
        } catch (Exception e) {
            return 0;
        }
    }

    public int Encrypt(ByteBuffer text, ByteBuffer Iv, ByteBuffer aad, ByteBuffer cipherText, int gTagLen) {
        // GCM output carries the tag: 100 bytes of text with a 16-byte tag need a capacity of at
        // least 116. Capacity is compared, not the space left after the position.
        if (this.isGcm && cipherText.capacity() < text.remaining() + gTagLen) {
            return 0;
        } else if (cipherText.capacity() < text.remaining()) {
            return 0;
        }

        // The cipher string is used as a prefix, so it must already end with its separator;
        // "AES/CBC/" becomes "AES/CBC/PKCS5Padding".
        String transform = this.cipher;
        if (this.padding) {
            transform += "PKCS5Padding";
        } else {
            transform += "NoPadding";
        }
        // A null or empty IV buffer leaves tmpIv null, which doCommonJob rejects whenever an IV is
        // required.
        byte[] tmpIv = null;
        if (Iv != null && Iv.hasRemaining()) {
            tmpIv = new byte[Iv.remaining()];
            Iv.get(tmpIv);
        }

        return doCommonJob(transform, text, tmpIv, aad, cipherText, gTagLen, Cipher.ENCRYPT_MODE);
    }

    public int Decrypt(ByteBuffer cipherText, ByteBuffer Iv, ByteBuffer aad, ByteBuffer text, int gTagLen) {
        // GCM plaintext is the ciphertext without its tag: 116 bytes with a 16-byte tag need room
        // for 100.
        if (this.isGcm && text.capacity() < cipherText.remaining() - gTagLen) {
            return 0;
        }
        // Output goes first to a scratch buffer with 256 bytes more than text has left; only what
        // fits is then copied into text.
        ByteBuffer clearText = ByteBuffer.allocate(text.remaining() + 256);
        byte[] tmpIv = null;
        if (Iv != null && Iv.hasRemaining()) {
            tmpIv = new byte[Iv.remaining()];
            Iv.get(tmpIv);
        }
        String transform = this.cipher;
        if (this.padding) {
            transform += "PKCS5Padding";
        } else {
            transform += "NoPadding";
        }
        int ret = doCommonJob(transform, cipherText, tmpIv, aad, clearText, gTagLen, Cipher.DECRYPT_MODE);
        if (ret != 0) {
            // Copies the smaller of ret and the space left in text. With ret 40 and 32 bytes left,
            // 32 are copied but 40 is still returned.
            int bytesRemaining = text.remaining() > ret ? ret : text.remaining();
            // doFinal wrote from position 0, so rewinding makes the read start at the first
            // decrypted byte.
            clearText.rewind();
            byte[] tmpData = new byte[bytesRemaining];
            clearText.get(tmpData, 0, bytesRemaining);
            text.put(tmpData, 0, bytesRemaining);
            return ret;
        } else {
            return 0;
        }
    }
}
