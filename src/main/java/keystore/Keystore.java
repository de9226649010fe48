/*
 * Reads the certificate of the keystore entry held in Websigner, fills static fields with its
 * subject, issuer, validity and a derived certificate class, and then signs according to
 * Websigner.action. For a Windows hard token a password dialog is shown and the PIN is checked
 * through a native login before any signing; for a Windows soft token the same signing runs with
 * no prompt. Depending on the action, the code makes a PDF signature, a PKCS7 signature, an XML
 * signature or a mix of these, and writes the decoded PDF result to the request's output path. All
 * state is static and shared with Websigner, so Websigner's keystoreEntry, tokenType, osName,
 * action and to-be-signed fields must be set before sign is called.
 */
package keystore;

import emas.WebsignerRequest;
import emas.WebsignerResponse;
import emas.sign.PKCS7Generator;
import emas.sign.PasswordDialog;
import emas.sign.Websigner;

import emaspdf.sign.PDFSignatureGenerator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Holds the results of the last sign call in public static fields, so a call overwrites the values
 * left by the one before it.
 */
public class Keystore extends JDialog {

	/**
	 * Filled from the password dialog in the hard token loop and passed as a String to the native
	 * login.
	 */
	public static char[] pin = null;
	/**
	 * Set when the dialog reports a second selected option, and then used for the login instead of
	 * the typed PIN.
	 */
	public static String pin2 = null;
	public static String commonName = null;
	public static String serialNumber = null;
	public static String subjectDN = null;
	public static String expiryDate = null;
	public static String issuedDate = null;
	public static String issuerCommonName = null;
	public static String country = null;
	public static String email = null;
	/**
	 * Ends as "1", "2" or "3" after a successful read. If a policy OID ends in any other digit, it
	 * keeps the value from an earlier call, or null on the first call.
	 */
	public static String certificateClass = null;
	/**
	 * Formats the validity dates as day, abbreviated month name and four-digit year.
	 */
	public static SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
	public static String panCertSerialNumber = null;

	/**
	 * These five fields copy Websigner's static values once, when the class loads. Later
	 * assignments in sign change only these copies and never the Websigner fields.
	 */
	public static String publickey = Websigner.publickey;
	public static String publickeypdf = Websigner.publickey;
	public static String pkcs7Base64Encoded = Websigner.pkcs7Base64Encoded;
	public static String pkcs7Base64EncodedPdf = Websigner.pkcs7Base64EncodedPdf;
	/**
	 * The signing generators below use this field. The alias declared in the hard token branch is
	 * scoped to its try block and serves only the native login.
	 */
	public static String alias = Websigner.alias;

	/**
	 * Works only through side effects on the static fields, the response object and the output
	 * file. Certificate encoding errors and file write errors propagate to the caller.
	 */
	public static void sign() throws CertificateEncodingException, IOException, DecoderException
	{
		// With no entry or no certificate, the method returns without changing any field.
		if (Websigner.keystoreEntry != null && Websigner.keystoreEntry.getCertificate() != null)
		{
			X509Certificate cert = Websigner.keystoreEntry.getCertificate();
			// The subject DN string is parsed again so that single attributes can be looked up by
			// OID. Where an attribute repeats, only its first value is kept.
			X509Name x509Name = new X509Name(cert.getSubjectDN().getName());
			commonName = x509Name.getValues(X509Name.CN).size() > 0 ? x509Name.getValues(X509Name.CN).get(0)
					.toString() : "Could not be retrieved";
			// The serial number is kept as a decimal string of the BigInteger.
			serialNumber = cert.getSerialNumber().toString();
			issuedDate = sdf.format(cert.getNotBefore());
			expiryDate = sdf.format(cert.getNotAfter());
			System.out.println(issuedDate + "subjectName" + expiryDate);

			X509Name issuerNamePrincipal = new X509Name(cert.getIssuerDN().getName());
			// Stays null when the issuer has no CN. The class fallback below reads this value.
			issuerCommonName = issuerNamePrincipal.getValues(X509Name.CN).size() > 0 ? issuerNamePrincipal.getValues(
					X509Name.CN).get(0).toString() : null;
			country = x509Name.getValues(X509Name.C).size() > 0 ? x509Name.getValues(X509Name.C).get(0).toString()
					: null;
			email = x509Name.getValues(X509Name.E).size() > 0 ? x509Name.getValues(X509Name.E).get(0).toString() : null;
			// getExtensionValue returns the DER OCTET STRING that wraps the extension, or null
			// when the certificate has no policies extension.
			byte[] bytes = cert.getExtensionValue(X509Extensions.CertificatePolicies.getId());

			// Holds the Base64 of the whole DER-encoded certificate, not only its public key.
			publickey = new String(Base64.encodeBase64(cert.getEncoded()));

			if (bytes != null)
			{
				try
				{
					// Two decoding steps are needed: the outer OCTET STRING is unwrapped first,
					// and its contents are then parsed as the SEQUENCE of PolicyInformation
					// entries.
					DEROctetString oct = (DEROctetString) new ASN1InputStream(new ByteArrayInputStream(bytes))
							.readObject();
					ASN1Sequence seq = (ASN1Sequence) new ASN1InputStream(new ByteArrayInputStream(oct.getOctets()))
							.readObject();
					// An empty sequence is only logged, and the code still reads element 0 below.
					if (seq.size() <= 0)
					{
						System.out.println("NULL AGAIN");
					}

					// Only the first policy in the sequence is looked at, even if there are more.
					PolicyInformation policyInformation = new PolicyInformation(
							(ASN1Sequence) seq.getObjectAt(0));

					String id = policyInformation.getPolicyIdentifier().getId();
					System.out.println("id::" + id);

					// The last digit of the policy OID gives the certificate class
					String lastDigit = id.substring(id.length() - 1, id.length());

					if (lastDigit.equals("1"))
					{
						certificateClass = "1";
					}
					if (lastDigit.equals("2"))
					{
						certificateClass = "2";
					}
					if (lastDigit.equals("3"))
					{
						certificateClass = "3";
					}

				}
				catch (IOException ioe)
				{
					// If parsing fails, the error is printed and certificateClass keeps its
					// earlier value.
					ioe.printStackTrace();
				}

			}
			else
			{
				// Without a policy extension the class is taken from the issuer name
				if (issuerCommonName.contains("Class 3") || issuerCommonName.contains("Class III"))
				{
					certificateClass = "3";
				}
				else if (issuerCommonName.contains("Class 2") || issuerCommonName.contains("Class II"))
				{
					certificateClass = "2";
				}
				else if (issuerCommonName.contains("Class 1") || issuerCommonName.contains("Class I"))
				{
					// The tests run from 3 down to 1 because "Class II" and "Class III" both
					// contain "Class I". For example, an issuer CN "Demo Class III CA" would match
					// here if this test came first.
					certificateClass = "1";
				}
				else
				{
					// An issuer CN with none of these markers is treated as class 3.
					certificateClass = "3";
				}

			}
			System.out.println(new StringBuilder("certificateClass::").append(certificateClass).toString());

			// status starts false and becomes true only inside the Windows hard token loop. So the
			// signing block guarded by logStatus && status runs only after that loop, and for soft
			// tokens only the later Windows block signs. On a non-Windows OS, neither block signs
			// and the call just fills the certificate fields.
			boolean logStatus = true;
			boolean status = false;
			if (Websigner.tokenType.equalsIgnoreCase("hardtoken") && Websigner.osName.startsWith("Windows"))
			{
				System.out.println("Windows hardtoken password check");
				try
				{
					String alias = Websigner.getSelectedAlias(Websigner.tokenDetails, Websigner.selectedRow);
					Websigner.Pwd.setVisible(true);

					int i = 0;

					// Runs at most six passes, with i from 0 to 5, and stops as soon as status is
					// true. If the dialog is cancelled and reopened six times, status stays false
					// and nothing is signed here.
					while (i <= 5 && !status)
					{
						if (Websigner.Pwd.getSelectedOption().equalsIgnoreCase("OK"))
						{
							// status true means the user answered the dialog; whether the login
							// passed is carried separately in logStatus.
							status = true;
							pin = Websigner.Pwd.getPassword();
							String password = new String(pin);
							logStatus = Websigner.nativeCall.authenticateLogin(alias, password);

							System.out.println(new StringBuilder("Authentication status ").append(logStatus)
									.toString());

						}
						// When both an OK and a second option are present in the same pass, this
						// second login sets logStatus last, so its result wins.
						if (Websigner.Pwd.getSecondSelectedOption() != null)
						{
							status = true;
							pin2 = Websigner.Pwd.getSecondSelectedOption();
							logStatus = Websigner.nativeCall.authenticateLogin(alias, pin2);
							System.out.println(new StringBuilder("Authentication status222222222 ").append(logStatus)
									.toString());
						}
						// On cancel, a YES result ends the whole JVM. A NO result clears status
						// and shows the dialog again for the next pass.
						if (Websigner.Pwd.getSelectedOption().equalsIgnoreCase("Cancel"))
						{
							if (PasswordDialog.result == JOptionPane.YES_OPTION)
							{
								System.exit(0);
							}
							if (PasswordDialog.result == JOptionPane.NO_OPTION)
							{
								status = false;
								Websigner.Pwd.setVisible(true);
							}
						}
						i++;
					}
				}
				catch (Exception e)
				{
					// Any exception during prompting or login is printed, and status keeps
					// whatever value it had reached. For example, a failure before OK leaves it
					// false and skips signing.
					e.printStackTrace();
				}
			}

			if (logStatus && status)
			{
				System.out.println(new StringBuilder("textOrFile----->").append(Websigner.textOrFile).toString());

				// Security.addProvider returns -1 and changes nothing if a provider of that name
				// is already installed, so repeated calls add nothing new. The entry's own
				// provider is registered for signing and is removed again after the PDF step and
				// at the end of this block.
				Security.addProvider(new BouncyCastleProvider());
				try
				{
					Security.addProvider(Websigner.keystoreEntry.getProvider());
				}
				catch (Exception e)
				{
					System.out.println(e.getLocalizedMessage());
				}

				// Actions "1", "2" and "3" have the same body: a PDF signature always, plus a
				// PKCS7 signature when toBeSignedData is also set.
				if (Websigner.action.equalsIgnoreCase("1"))
				{
					if (Websigner.toBeSignedData == null)
					{

						PDFSignatureGenerator pdfSignatureGenerator = new PDFSignatureGenerator(alias,
								Websigner.toBeSignedPDF, Websigner.keystoreEntry, Websigner.coSign);
						pkcs7Base64EncodedPdf = pdfSignatureGenerator.generator();
						System.out.println(new StringBuilder("pkcs7Base64Encoded length ")
								.append(pkcs7Base64EncodedPdf.length()).toString());
						try
						{
							// Security.removeProvider does nothing when no provider has that name,
							// so removing it both here and at the end of the block does no harm.
							Security.removeProvider(Websigner.keystoreEntry.getProvider().getName());
						}
						catch (Exception e)
						{
							System.out.println(e.getLocalizedMessage());
						}
						// The generator reports failure as a string that begins with "Error". In
						// that case nothing is written, and the error text stays in
						// pkcs7Base64EncodedPdf.
						if (!pkcs7Base64EncodedPdf.startsWith("Error"))
						{
							// The Base64 result is decoded back to raw bytes before writing, so
							// the output file holds binary data, not text.
							byte[] bytePdfbase64 = Base64.decodeBase64(pkcs7Base64EncodedPdf);
							if ((WebsignerRequest.getOutputpath() != null) && (!WebsignerRequest.getOutputpath().isEmpty()))
							{
								System.out.println(new StringBuilder("value of outputpath")
										.append(WebsignerRequest.getOutputpath()).toString());
								String filePath = WebsignerRequest.getOutputpath();
								// An existing file at this path is replaced. A write error
								// propagates out of sign as an IOException.
								FileOutputStream fileoutputstream = new FileOutputStream(new File(filePath));
								fileoutputstream.write(bytePdfbase64);
								fileoutputstream.close();
							}
						}
					}
					else
					{

						PDFSignatureGenerator pdfSignatureGenerator = new PDFSignatureGenerator(alias,
								Websigner.toBeSignedPDF, Websigner.keystoreEntry, Websigner.coSign);
						pkcs7Base64EncodedPdf = pdfSignatureGenerator.generator();
						System.out.println(new StringBuilder("pkcs7Base64Encoded length ")
								.append(pkcs7Base64EncodedPdf.length()).toString());
						try
						{
							Security.removeProvider(Websigner.keystoreEntry.getProvider().getName());
						}
						catch (Exception e)
						{
							System.out.println(e.getLocalizedMessage());
						}
						if (!pkcs7Base64EncodedPdf.startsWith("Error"))
						{
							byte[] bytePdfbase64 = Base64.decodeBase64(pkcs7Base64EncodedPdf);
							if ((WebsignerRequest.getOutputpath() != null) && (!WebsignerRequest.getOutputpath().isEmpty()))
							{
								System.out.println(new StringBuilder("value of outputpath")
										.append(WebsignerRequest.getOutputpath()).toString());
								String filePath = WebsignerRequest.getOutputpath();
								FileOutputStream fileoutputstream = new FileOutputStream(new File(filePath));
								fileoutputstream.write(bytePdfbase64);
								fileoutputstream.close();
							}
						}

						System.out.println("inside data sign action");

						// The PKCS7 step runs even when the PDF step returned an error string.
						PKCS7Generator pkcs7Generator = new PKCS7Generator(alias, Websigner.toBeSignedData,
								Websigner.keystoreEntry, Websigner.textOrFile);
						pkcs7Base64Encoded = pkcs7Generator.generator();
						// The response carries the PKCS7 signature with final status "start". The
						// PDF result is kept only in the static field and the output file.
						Websigner.websignerResponse.setSignature(pkcs7Base64Encoded);
						Websigner.websignerResponse.setFinalStatus("start");

					}

				}

				// A plain if follows the action "1" check. Since action holds one value, at most
				// one of the branches 1, 3, 2, 4 or xmlsign runs.
				if (Websigner.action.equalsIgnoreCase("3"))
				{
					if (Websigner.toBeSignedData == null)
					{
						PDFSignatureGenerator pdfSignatureGenerator = new PDFSignatureGenerator(alias,
								Websigner.toBeSignedPDF, Websigner.keystoreEntry, Websigner.coSign);
						pkcs7Base64EncodedPdf = pdfSignatureGenerator.generator();
						System.out.println(new StringBuilder("pkcs7Base64Encoded length ")
								.append(pkcs7Base64EncodedPdf.length()).toString());
						try
						{
							Security.removeProvider(Websigner.keystoreEntry.getProvider().getName());
						}
						catch (Exception e)
						{
							System.out.println(e.getLocalizedMessage());
						}
						if (!pkcs7Base64EncodedPdf.startsWith("Error"))
						{
							byte[] bytePdfbase64 = Base64.decodeBase64(pkcs7Base64EncodedPdf);
							if ((WebsignerRequest.getOutputpath() != null)
									&& (!WebsignerRequest.getOutputpath().isEmpty()))
							{
								System.out.println(new StringBuilder("value of outputpath")
										.append(WebsignerRequest.getOutputpath()).toString());

								String filePath = WebsignerRequest.getOutputpath();

								FileOutputStream fileoutputstream = new FileOutputStream(new File(filePath));
								fileoutputstream.write(bytePdfbase64);
								fileoutputstream.close();
							}
						}
					}
					else
					{
						PDFSignatureGenerator pdfSignatureGenerator = new PDFSignatureGenerator(alias,
								Websigner.toBeSignedPDF, Websigner.keystoreEntry, Websigner.coSign);
						pkcs7Base64EncodedPdf = pdfSignatureGenerator.generator();
						System.out.println(new StringBuilder("pkcs7Base64Encoded length ")
								.append(pkcs7Base64EncodedPdf.length()).toString());
						try
						{
							Security.removeProvider(Websigner.keystoreEntry.getProvider().getName());
						}
						catch (Exception e)
						{
							System.out.println(e.getLocalizedMessage());
						}
						if (!pkcs7Base64EncodedPdf.startsWith("Error"))
						{
							byte[] bytePdfbase64 = Base64.decodeBase64(pkcs7Base64EncodedPdf);
							if ((WebsignerRequest.getOutputpath() != null) && (!WebsignerRequest.getOutputpath().isEmpty()))
							{
								System.out.println(new StringBuilder("value of outputpath")
										.append(WebsignerRequest.getOutputpath()).toString());
								String filePath = WebsignerRequest.getOutputpath();
								FileOutputStream fileoutputstream = new FileOutputStream(new File(filePath));
								fileoutputstream.write(bytePdfbase64);
								fileoutputstream.close();
							}
						}

						System.out.println("inside data sign action");

						PKCS7Generator pkcs7Generator = new PKCS7Generator(alias, Websigner.toBeSignedData,
								Websigner.keystoreEntry, Websigner.textOrFile);
						pkcs7Base64Encoded = pkcs7Generator.generator();
						Websigner.websignerResponse.setSignature(pkcs7Base64Encoded);
						Websigner.websignerResponse.setFinalStatus("start");
					}

				}
				else if (Websigner.action.equalsIgnoreCase("2"))
				{
					if (Websigner.toBeSignedData == null)
					{
						PDFSignatureGenerator pdfSignatureGenerator = new PDFSignatureGenerator(alias,
								Websigner.toBeSignedPDF, Websigner.keystoreEntry, Websigner.coSign);
						pkcs7Base64EncodedPdf = pdfSignatureGenerator.generator();
						System.out.println(new StringBuilder("pkcs7Base64Encoded length ")
								.append(pkcs7Base64EncodedPdf.length()).toString());
						try
						{
							Security.removeProvider(Websigner.keystoreEntry.getProvider().getName());
						}
						catch (Exception e)
						{
							System.out.println(e.getLocalizedMessage());
						}
						if (!pkcs7Base64EncodedPdf.startsWith("Error"))
						{
							byte[] bytePdfbase64 = Base64.decodeBase64(pkcs7Base64EncodedPdf);
							if ((WebsignerRequest.getOutputpath() != null)
									&& (!WebsignerRequest.getOutputpath().isEmpty()))
							{
								System.out.println(new StringBuilder("value of outputpath")
										.append(WebsignerRequest.getOutputpath()).toString());
								String filePath = WebsignerRequest.getOutputpath();
								FileOutputStream fileoutputstream = new FileOutputStream(new File(filePath));
								fileoutputstream.write(bytePdfbase64);
								fileoutputstream.close();
							}
						}
					}
					else
					{
						PDFSignatureGenerator pdfSignatureGenerator = new PDFSignatureGenerator(alias,
								Websigner.toBeSignedPDF, Websigner.keystoreEntry, Websigner.coSign);
						pkcs7Base64EncodedPdf = pdfSignatureGenerator.generator();
						System.out.println(new StringBuilder("pkcs7Base64Encoded length ")
								.append(pkcs7Base64EncodedPdf.length()).toString());
						try
						{
							Security.removeProvider(Websigner.keystoreEntry.getProvider().getName());
						}
						catch (Exception e)
						{
							System.out.println(e.getLocalizedMessage());
						}
						if (!pkcs7Base64EncodedPdf.startsWith("Error"))
						{
							byte[] bytePdfbase64 = Base64.decodeBase64(pkcs7Base64EncodedPdf);
							if ((WebsignerRequest.getOutputpath() != null) && (!WebsignerRequest.getOutputpath().isEmpty()))
							{
								System.out.println(new StringBuilder("value of outputpath")
										.append(WebsignerRequest.getOutputpath()).toString());
								String filePath = WebsignerRequest.getOutputpath();
								FileOutputStream fileoutputstream = new FileOutputStream(new File(filePath));
								fileoutputstream.write(bytePdfbase64);
								fileoutputstream.close();
							}
						}

						System.out.println("inside data sign action");

						PKCS7Generator pkcs7Generator = new PKCS7Generator(alias, Websigner.toBeSignedData,
								Websigner.keystoreEntry, Websigner.textOrFile);
						pkcs7Base64Encoded = pkcs7Generator.generator();
						Websigner.websignerResponse.setSignature(pkcs7Base64Encoded);

						Websigner.websignerResponse.setFinalStatus("start");
					}
				}
				else if (Websigner.action.equalsIgnoreCase("4"))
				{
					// Action "4" makes only the PKCS7 signature. Here the result goes into
					// pkcs7Base64Encoded and is not passed to setSignature, and the PDF signature
					// is cleared to an empty string through a static call.
					System.out.println("inside data sign action");
					PKCS7Generator pkcs7Generator = new PKCS7Generator(alias, Websigner.toBeSignedData,
							Websigner.keystoreEntry, Websigner.textOrFile);

					pkcs7Base64Encoded = pkcs7Generator.generator();

					WebsignerResponse.setPdfSignature("");

					Websigner.websignerResponse.setFinalStatus("start");

				}

				else if (Websigner.action.equalsIgnoreCase("xmlsign"))
				{
					System.out.println("inside xml sign action");
					try
					{
						// On failure the exception is printed, and pkcs7Base64Encoded keeps its
						// earlier value.
						pkcs7Base64Encoded = Websigner.genXMLFile(Websigner.keystoreEntry,
								Websigner.keystoreEntry.getCertificate(), Websigner.toBeSignedData);

					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

				}

				try
				{
					// Final removal covers the branches that had no removal of their own, such as
					// "4" and xmlsign.
					Security.removeProvider(Websigner.keystoreEntry.getProvider().getName());
				}
				catch (Exception e)
				{
					System.out.println(e.getLocalizedMessage());
				}
			}

			// This soft token block is separate from the one above and never prompts for a PIN. It
			// also neither adds nor removes security providers, so it relies on whatever providers
			// are already installed.
			if (Websigner.osName.startsWith("Windows") && Websigner.tokenType.equalsIgnoreCase("softtoken"))
			{
				if (Websigner.action.equalsIgnoreCase("1"))
				{
					if (Websigner.toBeSignedData == null)
					{
						PDFSignatureGenerator pdfSignatureGenerator = new PDFSignatureGenerator(alias,
								Websigner.toBeSignedPDF, Websigner.keystoreEntry, Websigner.coSign);
						pkcs7Base64EncodedPdf = pdfSignatureGenerator.generator();
						System.out.println(new StringBuilder("pkcs7Base64Encoded length ")
								.append(pkcs7Base64EncodedPdf.length()).toString());
						if (!pkcs7Base64EncodedPdf.startsWith("Error"))
						{
							byte[] bytePdfbase64 = Base64.decodeBase64(pkcs7Base64EncodedPdf);
							if ((WebsignerRequest.getOutputpath() != null) && (!WebsignerRequest.getOutputpath().isEmpty()))
							{
								System.out.println(new StringBuilder("value of outputpath")
										.append(WebsignerRequest.getOutputpath()).toString());
								String filePath = WebsignerRequest.getOutputpath();
								FileOutputStream fileoutputstream = new FileOutputStream(new File(filePath));
								fileoutputstream.write(bytePdfbase64);
								fileoutputstream.close();
							}
						}
					}
					else
					{

						PDFSignatureGenerator pdfSignatureGenerator = new PDFSignatureGenerator(alias,
								Websigner.toBeSignedPDF, Websigner.keystoreEntry, Websigner.coSign);
						pkcs7Base64EncodedPdf = pdfSignatureGenerator.generator();
						System.out.println(new StringBuilder("pkcs7Base64EncodedPdf length ")
								.append(pkcs7Base64EncodedPdf.length()).toString());
						if (!pkcs7Base64EncodedPdf.startsWith("Error"))
						{
							byte[] bytePdfbase64 = Base64.decodeBase64(pkcs7Base64EncodedPdf);
							boolean hasOutputpath = ((WebsignerRequest.getOutputpath() != null) && (!WebsignerRequest.getOutputpath().isEmpty()));
							System.out.println("value of outputpath boolaean variable :" + hasOutputpath);
							if ((WebsignerRequest.getOutputpath() != null) && (!WebsignerRequest.getOutputpath().isEmpty()))
							{
								System.out.println(new StringBuilder("value of outputpath")
										.append(WebsignerRequest.getOutputpath()).toString());
								String filePath = WebsignerRequest.getOutputpath();
								FileOutputStream fileoutputstream = new FileOutputStream(new File(filePath));
								fileoutputstream.write(bytePdfbase64);
								fileoutputstream.close();
							}
						}

						System.out.println("inside data sign action");

						PKCS7Generator pkcs7Generator = new PKCS7Generator(alias, Websigner.toBeSignedData,
								Websigner.keystoreEntry, Websigner.textOrFile);
						pkcs7Base64Encoded = pkcs7Generator.generator();
						Websigner.websignerResponse.setSignature(pkcs7Base64Encoded);
						Websigner.websignerResponse.setFinalStatus("start");

					}

				}

				// Again a plain if after action "1". The "3", "2" and "4" bodies match the hard
				// token versions, apart from extra logging and the provider handling.
				if (Websigner.action.equalsIgnoreCase("3"))
				{
					if (Websigner.toBeSignedData == null)
					{
						PDFSignatureGenerator pdfSignatureGenerator = new PDFSignatureGenerator(alias,
								Websigner.toBeSignedPDF, Websigner.keystoreEntry, Websigner.coSign);
						pkcs7Base64EncodedPdf = pdfSignatureGenerator.generator();
						System.out.println(new StringBuilder("pkcs7Base64Encoded length ")
								.append(pkcs7Base64EncodedPdf.length()).toString());
						if (!pkcs7Base64EncodedPdf.startsWith("Error"))
						{
							byte[] bytePdfbase64 = Base64.decodeBase64(pkcs7Base64EncodedPdf);
							// Logged before the null check, so a missing path prints as "null"
							// here.
							System.out.println(new StringBuilder("value of outputpath")
									.append(WebsignerRequest.getOutputpath()).toString());
							if ((WebsignerRequest.getOutputpath() != null)
									&& (!WebsignerRequest.getOutputpath().isEmpty()))
							{
								System.out.println(new StringBuilder("value of outputpath")
										.append(WebsignerRequest.getOutputpath()).toString());

								String filePath = WebsignerRequest.getOutputpath();

								FileOutputStream fileoutputstream = new FileOutputStream(new File(filePath));
								fileoutputstream.write(bytePdfbase64);
								fileoutputstream.close();
							}
						}
					}
					else
					{
						PDFSignatureGenerator pdfSignatureGenerator = new PDFSignatureGenerator(alias,
								Websigner.toBeSignedPDF, Websigner.keystoreEntry, Websigner.coSign);
						pkcs7Base64EncodedPdf = pdfSignatureGenerator.generator();
						System.out.println(new StringBuilder("pkcs7Base64Encoded length ")
								.append(pkcs7Base64EncodedPdf.length()).toString());
						if (!pkcs7Base64EncodedPdf.startsWith("Error"))
						{
							byte[] bytePdfbase64 = Base64.decodeBase64(pkcs7Base64EncodedPdf);
							System.out.println(new StringBuilder("value of outputpath")
									.append(WebsignerRequest.getOutputpath()).toString());
							if ((WebsignerRequest.getOutputpath() != null) && (!WebsignerRequest.getOutputpath().isEmpty()))
							{
								System.out.println(new StringBuilder("value of outputpath")
										.append(WebsignerRequest.getOutputpath()).toString());
								String filePath = WebsignerRequest.getOutputpath();
								FileOutputStream fileoutputstream = new FileOutputStream(new File(filePath));
								fileoutputstream.write(bytePdfbase64);
								fileoutputstream.close();
							}
						}

						System.out.println("inside data sign action");

						PKCS7Generator pkcs7Generator = new PKCS7Generator(alias, Websigner.toBeSignedData,
								Websigner.keystoreEntry, Websigner.textOrFile);
						pkcs7Base64Encoded = pkcs7Generator.generator();
						Websigner.websignerResponse.setSignature(pkcs7Base64Encoded);
						Websigner.websignerResponse.setFinalStatus("start");
					}
				}
				else if (Websigner.action.equalsIgnoreCase("2"))
				{
					if (Websigner.toBeSignedData == null)
					{
						PDFSignatureGenerator pdfSignatureGenerator = new PDFSignatureGenerator(alias,
								Websigner.toBeSignedPDF, Websigner.keystoreEntry, Websigner.coSign);
						pkcs7Base64EncodedPdf = pdfSignatureGenerator.generator();
						System.out.println(new StringBuilder("pkcs7Base64Encoded length ")
								.append(pkcs7Base64EncodedPdf.length()).toString());
						if (!pkcs7Base64EncodedPdf.startsWith("Error"))
						{
							byte[] bytePdfbase64 = Base64.decodeBase64(pkcs7Base64EncodedPdf);
							System.out.println(new StringBuilder("value of outputpath")
									.append(WebsignerRequest.getOutputpath()).toString());
							if ((WebsignerRequest.getOutputpath() != null)
									&& (!WebsignerRequest.getOutputpath().isEmpty()))
							{
								System.out.println(new StringBuilder("value of outputpath")
										.append(WebsignerRequest.getOutputpath()).toString());
								String filePath = WebsignerRequest.getOutputpath();
								FileOutputStream fileoutputstream = new FileOutputStream(new File(filePath));
								fileoutputstream.write(bytePdfbase64);
								fileoutputstream.close();
							}
						}
					}
					else
					{

						PDFSignatureGenerator pdfSignatureGenerator = new PDFSignatureGenerator(alias,
								Websigner.toBeSignedPDF, Websigner.keystoreEntry, Websigner.coSign);
						pkcs7Base64EncodedPdf = pdfSignatureGenerator.generator();
						System.out.println(new StringBuilder("pkcs7Base64Encoded length ")
								.append(pkcs7Base64EncodedPdf.length()).toString());
						if (!pkcs7Base64EncodedPdf.startsWith("Error"))
						{
							byte[] bytePdfbase64 = Base64.decodeBase64(pkcs7Base64EncodedPdf);
							System.out.println(new StringBuilder("value of outputpath")
									.append(WebsignerRequest.getOutputpath()).toString());
							if ((WebsignerRequest.getOutputpath() != null) && (!WebsignerRequest.getOutputpath().isEmpty()))
							{
								System.out.println(new StringBuilder("value of outputpath")
										.append(WebsignerRequest.getOutputpath()).toString());
								String filePath = WebsignerRequest.getOutputpath();
								FileOutputStream fileoutputstream = new FileOutputStream(new File(filePath));
								fileoutputstream.write(bytePdfbase64);
								fileoutputstream.close();
							}
						}

						System.out.println("inside data sign action");

						PKCS7Generator pkcs7Generator = new PKCS7Generator(alias, Websigner.toBeSignedData,
								Websigner.keystoreEntry, Websigner.textOrFile);
						pkcs7Base64Encoded = pkcs7Generator.generator();
						Websigner.websignerResponse.setSignature(pkcs7Base64Encoded);

						Websigner.websignerResponse.setFinalStatus("start");
					}
				}
				else if (Websigner.action.equalsIgnoreCase("4"))
				{
					PKCS7Generator pkcs7Generator = new PKCS7Generator(alias, Websigner.toBeSignedData,
							Websigner.keystoreEntry, Websigner.textOrFile);

					pkcs7Base64Encoded = pkcs7Generator.generator();

					// Unlike the hard token branch, which uses an empty string, this branch clears
					// the PDF signature with null.
					WebsignerResponse.setPdfSignature(null);

					Websigner.websignerResponse.setFinalStatus("start");

				}

			}

		}

	}

}
