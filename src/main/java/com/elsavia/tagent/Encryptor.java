package com.elsavia.tagent;

import android.util.Base64;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 *  数据加密类: 日志用本实例的AES密钥加密, 该密钥再用日志服务器的RSA公钥加密后作为enc参数发送.
 */
public final class Encryptor {

    private final SecretKey key;
    private final String encKey;
    private final SecureRandom random = new SecureRandom();

    public Encryptor(PublicKey serverKey) throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        key = generator.generateKey();
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, serverKey);
        encKey = Base64.encodeToString(rsa.doFinal(key.getEncoded()), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * 加密数据
     * @return 12字节IV + AES/GCM密文, 失败返回null
     */
    public byte[] encrypt(byte[] data) {
        try {
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] sealed = aes.doFinal(data);
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return out;
        } catch (GeneralSecurityException e) {
            Log.e("TagentUploader", "encrypt failed", e);
            return null;
        }
    }

    /** 加密后的AES密钥(URL安全的Base64), 即请求的enc参数 */
    public String getEncKey() {
        return encKey;
    }
}
