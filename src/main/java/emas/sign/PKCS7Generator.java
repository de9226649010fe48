/*
 * Produces CMS SignedData signatures with one signer. An instance holds a request's alias, data
 * and mode. generator() turns the text, or the file the data names, into bytes and passes them to
 * the static sign(). PDF signing also calls sign(), with encapsulate false, to get a detached
 * signature.
 */
package emas.sign;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;

public class PKCS7Generator
{

	private String alias = null;
	private String toBeSignedData = null;
	private KeystoreEntry keystoreEntry = null;
	private String textOrFile = null;

	public PKCS7Generator(String alias, String toBeSignedData, KeystoreEntry keystoreEntry, String textOrFile)
	{
		this.alias = alias;
		this.toBeSignedData = toBeSignedData;
		this.keystoreEntry = keystoreEntry;
		this.textOrFile = textOrFile;
	}

	// Returns the Base64 DER CMS SignedData of the text or of the file's bytes, or a message that starts with "Error"
	public String generator()
	{
		System.out.println("PKCS7 signing " + textOrFile + " with " + alias);
		try
		{
			// A mode of "file", in any case, reads the path held in toBeSignedData; any other mode
			// signs the string itself, e.g. "Pay 100" gives its seven UTF-8 bytes.
			byte[] data = textOrFile.equalsIgnoreCase("file") ? Files.readAllBytes(Paths.get(toBeSignedData))
					: toBeSignedData.getBytes(StandardCharsets.UTF_8);
			return new String(Base64.encodeBase64(sign(data, keystoreEntry, true)));
		}
		catch (Exception e)
		{
			// A null mode or data, an unreadable file and a failed signing all end here, so
			// callers look for the "Error" prefix instead of catching.
			return "Error: " + e;
		}
	}

	// SHA-256 with RSA by the entry's provider, the signer's certificate included
	public static byte[] sign(byte[] data, KeystoreEntry keystoreEntry, boolean encapsulate) throws Exception
	{
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
				.setProvider(keystoreEntry.getProvider())
				.build("SHA256withRSA", keystoreEntry.getPrivateKey(), keystoreEntry.getCertificate()));
		generator.addCertificates(new JcaCertStore(Collections.singletonList(keystoreEntry.getCertificate())));
		return generator.generate(new CMSProcessableByteArray(data), encapsulate).getContentInfo().getEncoded("DER");
	}

}
