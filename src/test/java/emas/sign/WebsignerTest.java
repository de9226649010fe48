/*
 * Drives Websigner.main end to end. Each case builds a PKCS#12 token with a fresh certificate over
 * one shared RSA key pair, writes a request file, runs main and checks the public static results
 * that Keystore leaves behind. The checks cover certificate details and class, CMS signatures over
 * text and files, and PDF signing with and without co-signing. They also cover XML signing with a
 * hard token whose PIN a background thread types into the dialog. Results stay in static fields
 * across runs, so cases that expect no result first set the field to null.
 */
package emas.sign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import keystore.Keystore;

import org.apache.commons.codec.binary.Base64;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class WebsignerTest
{

	private static KeyPair keyPair = null;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void setUp() throws Exception
	{
		// Set before any run, because main reads websigner.os each time it starts.
		System.setProperty("websigner.os", "Windows");
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// One key pair for every token lets the XML case validate with keyPair.getPublic()
		// directly.
		generator.initialize(2048);
		keyPair = generator.generateKeyPair();
	}

	// A PKCS#12 token, PIN 123456, whose certificate has this issuer and, where one is given, this policy
	private File token(String issuer, String policy) throws Exception
	{
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		generator.setSerialNumber(BigInteger.valueOf(1234));
		generator.setIssuerDN(new X509Name("CN=" + issuer));
		generator.setSubjectDN(new X509Name("CN=Asha Rao, C=IN, E=asha@example.com"));
		// Valid from a minute ago for one day, so the certificate is current whenever the cases
		// run.
		generator.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		generator.setNotAfter(new Date(System.currentTimeMillis() + 86400000));
		generator.setPublicKey(keyPair.getPublic());
		generator.setSignatureAlgorithm("SHA256withRSA");
		if (policy != null)
		{
			// A certificate policy is added only when one is given; without it, the details case
			// expects the class to follow the issuer name.
			generator.addExtension(X509Extensions.CertificatePolicies, false,
					new DERSequence(new PolicyInformation(new DERObjectIdentifier(policy))));
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		// The PIN protects both the key and the file, matching main, which opens both with
		// storepass; the single alias "signer" is what row 0 selects.
		keyStore.setKeyEntry("signer", keyPair.getPrivate(), "123456".toCharArray(),
				new Certificate[] { generator.generate(keyPair.getPrivate()) });
		File file = folder.newFile();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			keyStore.store(out, "123456".toCharArray());
		}
		return file;
	}

	// Writes the request file and starts the program on it
	private void sign(File token, String... keysAndValues) throws Exception
	{
		Properties request = new Properties();
		request.setProperty("keystore", token.getPath());
		request.setProperty("storepass", "123456");
		// Arguments come in key-value pairs; an odd count makes the last key read past the end of
		// the array and throw.
		for (int i = 0; i < keysAndValues.length; i += 2)
		{
			request.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		File file = folder.newFile();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			request.store(out, null);
		}
		// main runs on this thread, so its results are already in Keystore's static fields when
		// this returns.
		Websigner.main(new String[] { file.getPath() });
	}

	// The signature verifies with the certificate it holds, which is the token's
	private static void assertVerifies(CMSSignedData signedData) throws Exception
	{
		// Only the first signer and the first certificate are checked; each CMS built here carries
		// one of each.
		SignerInformation signer = (SignerInformation) signedData.getSignerInfos().getSigners().iterator().next();
		X509CertificateHolder certificate = (X509CertificateHolder) signedData.getCertificates().getMatches(null)
				.iterator().next();
		// Keystore.publickey must be the Base64 of the very certificate embedded in the signature.
		assertArrayEquals(Base64.decodeBase64(Keystore.publickey), certificate.getEncoded());
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(new BouncyCastleProvider())
				.build(certificate)));
	}

	private static int validPdfSignatures(File pdf) throws Exception
	{
		byte[] bytes = Files.readAllBytes(pdf.toPath());
		try (PDDocument document = Loader.loadPDF(bytes))
		{
			for (PDSignature signature : document.getSignatureDictionaries())
			{
				// Every signature must be detached, and its CMS must verify over the bytes its
				// byte range covers in this file.
				assertEquals("adbe.pkcs7.detached", signature.getSubFilter());
				assertVerifies(new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(bytes)),
						signature.getContents(bytes)));
			}
			return document.getSignatureDictionaries().size();
		}
	}

	@Test
	public void detailsAndClassOfTheSelectedCertificate() throws Exception
	{
		// With this policy OID the expected class is 2, although the same issuer without a policy
		// gives 3.
		sign(token("Test CA", "2.16.356.100.2.2"));
		assertEquals("Asha Rao", Keystore.commonName);
		assertEquals("1234", Keystore.serialNumber);
		assertEquals("Test CA", Keystore.issuerCommonName);
		assertEquals("IN", Keystore.country);
		assertEquals("asha@example.com", Keystore.email);
		assertEquals("2", Keystore.certificateClass);

		// Without a policy, "Class III" in the issuer gives 3, "Class II" gives 2, and an issuer
		// with neither gives 3.
		sign(token("Test Class III CA", null));
		assertEquals("3", Keystore.certificateClass);
		sign(token("Test Class II CA", null));
		assertEquals("2", Keystore.certificateClass);
		sign(token("Test CA", null));
		assertEquals("3", Keystore.certificateClass);
	}

	@Test
	public void dataIsSignedAsTextAndAsFile() throws Exception
	{
		File token = token("Test CA", null);
		sign(token, "action", "4", "textOrFile", "text", "data", "Pay 100 to Ravi");
		CMSSignedData text = new CMSSignedData(Base64.decodeBase64(Keystore.pkcs7Base64Encoded));
		assertVerifies(text);
		// The text is encapsulated, so the content inside the CMS is exactly its UTF-8 bytes.
		assertArrayEquals("Pay 100 to Ravi".getBytes(StandardCharsets.UTF_8), (byte[]) text.getSignedContent().getContent());

		File data = folder.newFile();
		Files.write(data.toPath(), new byte[] { 1, 2, 3, 4 });
		// With textOrFile "file" the data value is a path, and the content signed is the file's
		// four bytes, not the path.
		sign(token, "action", "4", "textOrFile", "file", "data", data.getPath());
		CMSSignedData file = new CMSSignedData(Base64.decodeBase64(Keystore.pkcs7Base64Encoded));
		assertVerifies(file);
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, (byte[]) file.getSignedContent().getContent());
	}

	@Test
	public void pdfIsSignedCoSignedOnlyWhenAskedAndWritten() throws Exception
	{
		File token = token("Test CA", null);
		File pdf = folder.newFile("plain.pdf");
		try (PDDocument document = new PDDocument())
		{
			document.addPage(new PDPage());
			document.save(pdf);
		}
		File signed = new File(folder.getRoot(), "signed.pdf");
		// Action 1 with a pdf and an outputpath must leave a PDF at that path carrying one valid
		// signature.
		sign(token, "action", "1", "pdf", pdf.getPath(), "outputpath", signed.getPath());
		assertEquals(1, validPdfSignatures(signed));

		File coSigned = new File(folder.getRoot(), "cosigned.pdf");
		// Co-signing the signed copy keeps the first signature valid and adds a second.
		sign(token, "action", "1", "pdf", signed.getPath(), "coSign", "true", "outputpath", coSigned.getPath());
		assertEquals(2, validPdfSignatures(coSigned));

		File refused = new File(folder.getRoot(), "refused.pdf");
		// Without co-signing, an already signed PDF yields an error text and no output file.
		sign(token, "action", "1", "pdf", signed.getPath(), "coSign", "false", "outputpath", refused.getPath());
		assertTrue(Keystore.pkcs7Base64EncodedPdf.startsWith("Error"));
		assertFalse(refused.exists());

		// A soft token signs no data where the request holds none
		Keystore.pkcs7Base64Encoded = null;
		sign(token, "action", "3", "pdf", pdf.getPath(), "outputpath", new File(folder.getRoot(), "signed3.pdf").getPath());
		assertNull(Keystore.pkcs7Base64Encoded);
	}

	// As a user: once the PIN dialog shows, types the PIN and presses Enter or OK
	private static void typePin(String pin, boolean enter)
	{
		// Runs beside main, which blocks while the modal dialog is open; as a daemon it cannot
		// keep the JVM alive if the dialog never appears.
		Thread user = new Thread(() ->
		{
			try
			{
				// Polls every 100 ms; a dialog left by an earlier run has been disposed and is not
				// showing, so only the new dialog ends the wait.
				while (Websigner.Pwd == null || !Websigner.Pwd.isShowing())
				{
					Thread.sleep(100);
				}
				// Swing components are touched only on the event thread; component 0 of the
				// content pane is the panel that holds the field and buttons.
				SwingUtilities.invokeAndWait(() ->
				{
					for (Component component : ((Container) Websigner.Pwd.getContentPane().getComponent(0))
							.getComponents())
					{
						if (component instanceof JPasswordField)
						{
							((JPasswordField) component).setText(pin);
							// postActionEvent fires the field's action listener as pressing Enter
							// would, so the PIN goes out as the second option.
							if (enter)
							{
								((JPasswordField) component).postActionEvent();
							}
						}
						// Otherwise OK is clicked, which hides the dialog with no second option
						// and leaves the PIN only in the field.
						if (component instanceof JButton && !enter && ((JButton) component).getText().equals("OK"))
						{
							((JButton) component).doClick();
						}
					}
				});
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		});
		user.setDaemon(true);
		user.start();
	}

	@Test
	public void hardTokenSignsXmlOnlyAfterTheRightPin() throws Exception
	{
		// Skipped where there is no display, since the dialog cannot be created headless.
		Assume.assumeFalse("the PIN dialog needs a display", GraphicsEnvironment.isHeadless());
		File token = token("Test CA", null);
		String xml = "<invoice id=\"7\"><amount>100</amount></invoice>";

		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured so the authentication lines the runs print can be counted.
		System.setOut(new PrintStream(printed, true));
		try
		{
			Keystore.pkcs7Base64Encoded = null;
			// A wrong PIN sent with Enter must produce no signature.
			typePin("654321", true);
			sign(token, "tokenType", "hardtoken", "action", "xmlsign", "data", xml);
			assertNull(Keystore.pkcs7Base64Encoded);

			// The right PIN, sent through the OK button, must produce the signed XML in
			// pkcs7Base64Encoded.
			typePin("123456", false);
			sign(token, "tokenType", "hardtoken", "action", "xmlsign", "data", xml);
		}
		finally
		{
			// Restored in finally so a failed run does not leave System.out redirected for later
			// cases.
			System.setOut(stdout);
		}
		// One login a PIN typed: each wrong PIN sent counts toward the token's lock
		assertEquals(2, printed.toString().split("Authentication status", -1).length - 1);
		// The result is the signed document as XML text, not Base64, so it is parsed back with
		// namespaces to find the dsig Signature element.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(Keystore.pkcs7Base64Encoded)));
		DOMValidateContext context = new DOMValidateContext(keyPair.getPublic(),
				document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
		// The signature must validate with the shared public key, and the amount must stay as it
		// was, since the signature is added beside the content.
		assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
		assertEquals("100", document.getElementsByTagName("amount").item(0).getTextContent());
	}

}
