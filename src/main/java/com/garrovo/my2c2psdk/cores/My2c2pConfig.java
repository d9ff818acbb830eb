/*
 * Holds the gateway settings: one set of test fields, one set of production fields and an
 * isProductionMode flag. getInstance builds one cached copy. It reads an encrypted raw resource,
 * decrypts it with CryptoUtil, Base64-decodes and inflates the result, and maps the JSON onto
 * these fields with Gson. initPK runs the same steps on a string from the caller and copies only
 * the private key and its password into that cached copy.
 */
package com.garrovo.my2c2psdk.cores;

import android.content.Context;

import com.garrovo.my2c2psdk.R;
import com.garrovo.my2c2psdk.common.Base64Decoder;
import com.garrovo.my2c2psdk.common.PaymentException;
import com.garrovo.my2c2psdk.payment.CryptoUtil;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.Inflater;

/**
 * MY2C2P specific configurations
 */
public class My2c2pConfig {

    public boolean isProductionMode;

    // TEST
    public String baseUrl;
    public String apiTermUrl;
    public String apiTermUrlRegex;
    public String privateKey;
    public String privateKeyPwd;
    public String apiACSUrl;
    public String publicKey;

    // PROD
    public String baseUrlProd;
    public String apiTermUrlProd;
    public String apiTermUrlProdRegex;
    public String apiACSUrlProd;
    public String publicKeyProd;

    /**
     * Set by the first getInstance call that succeeds; after a failed load it stays null, so the
     * next call tries again.
     */
    private static My2c2pConfig cachedInstance = null;

    /**
     * Decompress a Base64-encoded, deflate-compressed string
     *
     * @return Decompressed data, or null on failure
     */
    private static byte[] decompress(String compressedStr) {

        // Stays null when the input is null or any step throws; the exception is only logged.
        byte[] output = null;

        if (null != compressedStr) {

            try {
                byte[] data = Base64Decoder.decode(compressedStr);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(data.length);

                Inflater decompresser = new Inflater();
                decompresser.setInput(data);

                byte[] buf = new byte[1024];

                // Inflates 1024 bytes at a time until the deflate stream reaches its end; the
                // output stream grows as needed, so its initial size is only a hint.
                while (!decompresser.finished()) {
                    int count = decompresser.inflate(buf);
                    byteArrayOutputStream.write(buf, 0, count);
                }
                // Frees the inflater's native memory.
                decompresser.end();

                byteArrayOutputStream.close();
                output = byteArrayOutputStream.toByteArray();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return output;
    }

    public static My2c2pConfig getInstance(Context context) {

        if (cachedInstance == null) {

            try {
                // get json string from raw
                InputStream is = context.getResources().openRawResource(R.raw.my2c2p);

                // InputStream#available():
                // Returns an estimate of the number of bytes that can be read
                // (or skipped over) from this input stream without blocking by the next invocation of a method for this input stream
                byte[] bytes;
                try {
                    bytes = new byte[is.available()];

                    is.read(bytes);
                } finally {
                    is.close();
                }

                // The bytes are turned into text with the platform default charset before
                // decryption.
                String str = new String(bytes);

                // decrypt string
                String decryptedStr = CryptoUtil.decrypt(str);

                byte[] decompressed = decompress(decryptedStr);

                String jsonStr = new String(decompressed);

                // Gson fills fields whose names match JSON keys; a field with no matching key
                // stays null, or false for the flag.
                cachedInstance = (My2c2pConfig) new Gson().fromJson(jsonStr,
                        My2c2pConfig.class);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return cachedInstance;
    }

    /**
     * Set private key and password from an encrypted configuration string
     */
    public static void initPK(Context activity, String key) throws PaymentException {

        try {
            // decrypt string
            String decryptedStr = CryptoUtil.decrypt(key);

            byte[] decompressed = decompress(decryptedStr);

            String jsonStr = new String(decompressed);

            My2c2pConfig typeTmp = (My2c2pConfig) new Gson().fromJson(jsonStr,
                    My2c2pConfig.class);

            // Only these two values are taken from the decoded string; every other field of the
            // cached config is left as it was. Once a load has succeeded, both calls return the
            // same cached object.
            My2c2pConfig.getInstance(activity).privateKey = typeTmp.privateKey;
            My2c2pConfig.getInstance(activity).privateKeyPwd = typeTmp.privateKeyPwd;

        } catch (PaymentException e) {
            e.printStackTrace();
            // Only PaymentException is caught, logged and rethrown; runtime exceptions pass
            // through without being logged.
            throw e;
        }
    }
}
