/*
 * Encrypts a payment request body into a Base64 CMS enveloped-data message for the certificate in
 * the config, and decrypts Base64 or raw CMS envelopes with a private key read from a BKS key
 * store. `encrypt` uses the production or test certificate chosen by `My2c2pConfig`. `decrypt`
 * uses the key store and password held in this class, while `decryptWithConfig` uses the key store
 * text and key password from the config. Both decrypt paths share `decryptEnvelope`. Every
 * failure, checked or not, is logged and rethrown as a `PaymentException` that carries only the
 * original message.
 */
package com.garrovo.my2c2psdk.payment;

import android.content.Context;

import com.garrovo.my2c2psdk.common.Base64Decoder;
import com.garrovo.my2c2psdk.common.PaymentException;
import com.garrovo.my2c2psdk.cores.My2c2pConfig;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.spongycastle.cms.CMSEnvelopedData;
import org.spongycastle.cms.CMSEnvelopedDataGenerator;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.KeyTransRecipientInformation;
import org.spongycastle.cms.RecipientInformation;
import org.spongycastle.cms.RecipientInformationStore;
import org.spongycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.spongycastle.util.encoders.Base64;

public final class CryptoUtil {

	/**
	 * Base64 text, with embedded newlines, of a serialized BKS key store; `decryptEnvelope`
	 * decodes it with `Base64Decoder` and reads its first alias as the private key.
	 */
	private static String keyStoreData = "AAAAAQAAABRvQtJ6JEy4eCyr3aiEUTmZ2Xy/0QAABSQEAAExAAABRSw71N4AAAABAAVYLjUwOQAA\nBGkwggRlMIIDTaADAgECAgkA6a0e/lQFe58wDQYJKoZIhvcNAQEFBQAwfjELMAkGA1UEBhMCU0cx\nCzAJBgNVBAgTAlNHMRIwEAYDVQQHEwlTaW5nYXBvcmUxDTALBgNVBAoTBDJjMnAxDTALBgNVBAsT\nBDJjMnAxDzANBgNVBAMTBm15MmMycDEfMB0GCSqGSIb3DQEJARYQbHVzaWFuYUAyYzJwLmNvbTAe\nFw0xNDA0MDMwNjUyMzJaFw0xNzA0MDIwNjUyMzJaMH4xCzAJBgNVBAYTAlNHMQswCQYDVQQIEwJT\nRzESMBAGA1UEBxMJU2luZ2Fwb3JlMQ0wCwYDVQQKEwQyYzJwMQ0wCwYDVQQLEwQyYzJwMQ8wDQYD\nVQQDEwZteTJjMnAxHzAdBgkqhkiG9w0BCQEWEGx1c2lhbmFAMmMycC5jb20wggEiMA0GCSqGSIb3\nDQEBAQUAA4IBDwAwggEKAoIBAQC3P57SswUvrrCfoz29VP6f7dbw8WU9ismyG0GDju/4OGBXTYPY\nLtkVQbBjByutoK3TYDwSEqaLXX8ihZj+J4uljSgArK7lME6/4769cmRkE+Xb7tsortTuObgxkWwD\n7AKA5T6tLTR9iUR0bsjyv9fNgj7dF+yUNf72/Kt41Ngdum+2ijrWoV1TB0hJAFVVfKnxm1jS3wuA\nTEp51l37JDe1GIlxtg0+JAnYYLNrGlUHdSm3O9VXEkFSqLSrmUopjSpL3Mq+RGPWvxIvlWkZ93Zy\nlcEflwlWcxwsJAe9hYmJ+VS2z4HxIW/0AXyDdjn8CEsXS35hE2P6GMSlMDymtEs5AgMBAAGjgeUw\ngeIwHQYDVR0OBBYEFBXrtS8oXDWj2lLS6zX+6m5MwEhbMIGyBgNVHSMEgaowgaeAFBXrtS8oXDWj\n2lLS6zX+6m5MwEhboYGDpIGAMH4xCzAJBgNVBAYTAlNHMQswCQYDVQQIEwJTRzESMBAGA1UEBxMJ\nU2luZ2Fwb3JlMQ0wCwYDVQQKEwQyYzJwMQ0wCwYDVQQLEwQyYzJwMQ8wDQYDVQQDEwZteTJjMnAx\nHzAdBgkqhkiG9w0BCQEWEGx1c2lhbmFAMmMycC5jb22CCQDprR7+VAV7nzAMBgNVHRMEBTADAQH/\nMA0GCSqGSIb3DQEBBQUAA4IBAQBKe4W5Co/hyVZdjhQz/jHZScFdvTm7Y4jpvBbs0hSTruu5UC4f\nT9qrmkiaaZgjykRPNIFyRJYo9Q+pkjrsRfOdmf1C6o74MZNs+KrINYcd+OPKcdU8fiU87vGjVV1w\nuCNISz3gjUuinzJwqqcdjxtYKmD1FwWOvhrVxd0wvDGDhT4YKICtoESxtHlFx1JbRvQnmREcwrT4\nQLIkjrsuxNU1pdeiOnT20TVDQ2iuJkINkSbzfq8NDVwFxccs48XkZXkWiYG6py9q2LlXm2LqtCiu\n+UlIcv2MbDxiLbZH/oqvYE5ecFQIoJjsQU9lZPuNsJImIKS2AnNuB6B59bQAcHLxAAAE9AAAABQj\n1izzVqvgL83f+zt6OXFzckrU1gAABmFhUc+ip74ubYIcDNBqB3JvI6GxxM4GztYSybAkxvUSx3KT\naV5cWL4vAxtQfaMeZVfE3eF8Fsr1xZjg6oSVoHE9xiRyE/SXdsvfHwsZtoA4J5kN42fq8mGqts8J\ntI8PKPTmx+v5qx5shm9DyRyrYHSeKcgrQYkBn3Ohgy9ezMPoBs6eQSJ42OS2ZwN4UKh6Y8FugdlQ\nkng2G3VARSys6thTtf5YyStPe6vAVu4fxJ9lslj8oXI5v2OGAUpX8bZtP4dsJDosZFphHKA8y7rI\nrRhHyHYn17i9rZx5tZc7agt91P8O+xJv0MJSE552DK10nesHQ2ueENw9a6aJDdvGg6LQgFR0Q+VC\n0G6mZAfVMyOwjZXjMk6FuZyU/Par1yN6eJA9zWabdW7mCsSQyg0Lce+UW+e7D1vb1ltvNdn77znQ\nD9YKYE4G4KnTLc7M2XJC8e1vIsWKnMSqDDIFMHFtGdg4wLAnSXYFmb3CXbcDs2UF09giPV8m2Hy+\nL0kQe6hAjH9eU/PsA4JMHUb7dvRmew5rqhg/6LiaR2cqftEgngz2leqR0iAA7nu6gyICO2+7wvVu\nGdOMg9JaTKFFRTUnjPtZ5x4xeK4fGiTvskZuVy9I/oXjO5PgF21C/1VcVLuhjD0BUKIgZqF1+9JP\nLbMG1XBKcSSJcWLf3UOcTtnx4rIMWa3xq3mebxA2zgFCvGW3fp4dEeq5qLHZlm1lx5CL9y7emsmf\nYdjo22CuuMskZ6o1PLcoyy9R8lw64R0EzD5eKSPzOs/CuAONlNjzbsKSt2FPiLS+o5Gi2B9ZlB7B\nAjUgAyBIM3k/0UUU33QFBx/ArGf51xE1nrTeOerIjt6QuV89MktG+kvbIX4XnSqAkR1xCqlF3lD8\nXr+OdRxX3YVrYnXri/uOu49tbtzqy06aMjq5e3fq/r8kGCuhvklz9nflomhmbBxo93HuugAWbVjr\nIp2/eHH0pA6xv4xvcPEM4Ikz3uarfd79DcR2jYmH84MnxNIinpvJ9kOq2Uu18nl6VqkF5HweLa0o\nLEm43IBLWT+7Qsa9vcfUALoKm1rmqZeWhYmStwPHLpMekhZg1LSaELGpIaaqe4p3Dsx5ZeOrb8Gy\nvdW+TmwmBVYfq3rDm2BpFmIe4rpXPKg9Vld/HMavJPfF95pToW0OPRUu4cAJja1E0XyVe2q8Ny9W\ngPGbetl1l6apzeLkD6xkX/6c9A49Pp0yDi8/ps2Wi7Mx+agtl7jXa20TncAgtMifjn6jpHzhel13\ni7rSTi1+YLv3oJ4oi8cfszUXLI3tfO+W7d+5vukCe20BOAoWTdfd1RGDe7l0ftkhhI0CU4qJS4q8\nW/Z3yjps5tbEhQ+M9itfROe2iL84b8WmYqLdd7wt4tLqAXRVRHsIn6xqa/Xki9gbCjtqda9bqNff\nvGvyWWrmmhjXyuZsmt8dcsCQSnGLoVvucG9z+cXq9Gc3zjwDNXE03qmgmbxzX+2Z9PKO3gbXmI0e\ndj0/aCZGK4vOcUL9dhN4K0imE1ak70g8P1IMR4loALLd49S5XeaBuqCyxNelt9j+X8FlnFX0l7Le\nW1wHrjBe5zPubxUNmslNeggSgy6SfMTUcETCIsZSrJ9zm0lVMVa7ievnAG8CDQP5xPuG3Yj1QiV2\nLCrMH50XEvS7AIrNEYCDSj095RB1BTLEMCB4eDNR\n";
	/**
	 * Opens every key store loaded in `decryptEnvelope`, whatever its source, and through
	 * `decrypt` it is also the password of the key inside `keyStoreData`.
	 */
	private static String keyStorePassword = "KEYSTORE_PASSWORD";

	public final static String encrypt(Context context, byte[] in) throws PaymentException {

		try {

			// `isProductionMode` picks between the two configured certificate texts; whichever is
			// chosen must parse as a single X.509 certificate, or the `CertificateException`
			// becomes a `PaymentException`.
			String cert = My2c2pConfig.getInstance(context).isProductionMode ? My2c2pConfig
					.getInstance(context).publicKeyProd
					: My2c2pConfig.getInstance(context).publicKey;

			InputStream myInput = new ByteArrayInputStream(cert.getBytes());
			// Both "BC" lookups run before the `addProvider` call below, so they depend on a
			// provider named "BC" already being registered; if none is, the
			// `NoSuchProviderException` is wrapped.
			KeyStore trustStore = KeyStore.getInstance("BKS", "BC");
			CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
			Certificate ca = cf.generateCertificate(myInput);

			// A key store must be initialized before entries can be set; loading from null makes
			// an empty in-memory store, so nothing is read from disk.
			trustStore.load(null, "".toCharArray());
			// The certificate is stored under the empty alias and read back under the same alias
			// on the next lines, so these two uses must stay in step.
			trustStore.setCertificateEntry("", ca);
			myInput.close();

			// `Security.addProvider` skips a provider whose name is already installed, so repeated
			// calls here and in `decryptEnvelope` do not pile up providers.
			Security.addProvider(new org.spongycastle.jce.provider.BouncyCastleProvider());

			X509Certificate certificate = (X509Certificate) trustStore.getCertificate("");

			CMSEnvelopedDataGenerator envGen = new CMSEnvelopedDataGenerator();
			// There is exactly one key-transport recipient, so only the holder of this
			// certificate's private key can open the envelope.
			envGen.addKeyTransRecipient(certificate);
			// The content is encrypted with AES-128 in CBC mode under a fresh content key, and
			// that key is wrapped for the certificate's public key.
			CMSEnvelopedData data = envGen
					.generate(new CMSProcessableByteArray(in), CMSEnvelopedDataGenerator.AES128_CBC, "BC");

			// The DER bytes of the envelope are Base64-encoded; the result is plain ASCII, so the
			// UTF-8 decoding keeps it unchanged.
			return new String(org.spongycastle.util.encoders.Base64.encode(data.getEncoded()), "UTF-8");

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();

			throw new PaymentException(e.getMessage());
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
			throw new PaymentException(e.getMessage());
		} catch (CMSException e) {
			e.printStackTrace();
			throw new PaymentException(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			throw new PaymentException(e.getMessage());
		} catch (KeyStoreException e) {
			e.printStackTrace();
			throw new PaymentException(e.getMessage());
		} catch (CertificateException e) {
			e.printStackTrace();
			throw new PaymentException(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new PaymentException(e.getMessage());
		}
	}

	/**
	 * @param in
	 *            sobre CMS codificado en BASE64.
	 * @return el contenido descifrado en texto plano.
	 * @throws PaymentException 
	 */
	public final static String decrypt(String in) throws PaymentException {
		// The input is decoded from Base64 here, whereas `decryptWithConfig` expects bytes that
		// are already decoded.
		return decryptEnvelope(keyStoreData, keyStorePassword, Base64.decode(in));
	}

	private static String decryptEnvelope(String keyStoreData, String keyStorePassword, byte[] envelope) throws PaymentException {
		try {
			Security.addProvider(new org.spongycastle.jce.provider.BouncyCastleProvider());
			// The key store text is decoded from Base64 before loading; if the text is not a valid
			// BKS store, `load` throws and the error becomes a `PaymentException`.
			byte[] PrivateKey = Base64Decoder.decode(keyStoreData);
			ByteArrayInputStream keyStoreDataStream = new ByteArrayInputStream(PrivateKey);
			KeyStore ks = KeyStore.getInstance("BKS");
			// el almacén se abre siempre con la contraseña fija; la del parámetro es la de la clave
			ks.load(keyStoreDataStream, CryptoUtil.keyStorePassword.toCharArray());

			// Only the first alias is used, so the store is expected to hold the decryption key
			// first; an empty store raises `NoSuchElementException`, which the generic catch
			// wraps.
			String alias = ks.aliases().nextElement();

			PrivateKey key = (PrivateKey) ks.getKey(alias, keyStorePassword.toCharArray());

			CMSEnvelopedData data = new CMSEnvelopedData(envelope);

			RecipientInformationStore recipients = data.getRecipientInfos();

			// Only the first recipient is tried, and it must be a key-transport recipient; any
			// other type fails the cast and ends in the generic catch.
			RecipientInformation recipient = (RecipientInformation) recipients.getRecipients().iterator().next();

			byte[] recTran = ((KeyTransRecipientInformation) recipient).getContent(new JceKeyTransEnvelopedRecipient(
					key).setProvider("BC"));

			// The plaintext bytes are turned into a string with the platform default charset.
			return new String(recTran);
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new PaymentException(e.getMessage());
		} catch (CertificateException e) {
			e.printStackTrace();
			throw new PaymentException(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			throw new PaymentException(e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new PaymentException(e.getMessage());
		} catch (CMSException e) {
			e.printStackTrace();
			throw new PaymentException(e.getMessage());
		} catch (KeyStoreException e) {
			e.printStackTrace();
			throw new PaymentException(e.getMessage());
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
			throw new PaymentException(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new PaymentException(e.getMessage());
		}
	}

	/**
	 * Unlike `decrypt`, this takes the raw envelope bytes. It uses the config's key store text and
	 * key password, but the store itself still opens with `keyStorePassword`, so the config store
	 * must share that password.
	 */
	public final static String decryptWithConfig(Context context, byte[] in) throws PaymentException {
		return decryptEnvelope(My2c2pConfig.getInstance(context).privateKey, My2c2pConfig.getInstance(context).privateKeyPwd, in);
	}

}
