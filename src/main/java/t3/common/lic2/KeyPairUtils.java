/*
 * Turns X.509 certificates into PEM text, one block per certificate in list order, using Bouncy
 * Castle's PemWriter over an in-memory buffer.
 */
package t3.common.lic2;

import java.io.IOException;
import java.io.StringWriter;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * PEM text of certificates.
 */
public final class KeyPairUtils {

	private KeyPairUtils() {
	}

	/**
	 * The certificates as consecutive PEM "CERTIFICATE" blocks.
	 */
	public static String printInPemFormat(List<X509Certificate> certificates) throws IOException {
		StringWriter text = new StringWriter();
		// Closing the writer at the end of the try flushes it, so the text is complete before
		// toString reads it.
		try (PemWriter writer = new PemWriter(text)) {
			for (X509Certificate certificate : certificates) {
				writer.writeObject(new PemObject("CERTIFICATE", certificate.getEncoded()));
			}
		} catch (CertificateEncodingException e) {
			// Encoding failures surface as IOException, the one checked exception callers handle.
			throw new IOException(e);
		}
		// An empty list gives an empty string.
		return text.toString();
	}
}
