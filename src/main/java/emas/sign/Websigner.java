/*
 * Runs one signing request from the command line. main loads a properties file and a PKCS#12
 * keystore, picks an alias by row and wraps that alias's certificate and key with a Bouncy Castle
 * provider. It stores the request values in public static fields and in WebsignerRequest, calls
 * Keystore.sign() and prints the certificate details and results that Keystore exposes. Because
 * this state is static, each run in the same JVM overwrites what the previous run left. genXMLFile
 * builds an enveloped XML signature from an entry and a certificate.
 */
package emas.sign;

import emas.WebsignerRequest;
import emas.WebsignerResponse;

import java.io.FileInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import keystore.Keystore;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class Websigner
{

	public static String publickey = null;
	public static String pkcs7Base64Encoded = null;
	public static String pkcs7Base64EncodedPdf = null;
	public static String alias = null;
	public static KeystoreEntry keystoreEntry = null;
	public static String tokenType = null;
	public static String osName = null;
	public static List<String> tokenDetails = null;
	public static int selectedRow = 0;
	public static PasswordDialog Pwd = null;
	public static NativeCall nativeCall = null;
	public static String textOrFile = null;
	public static String action = null;
	public static String toBeSignedData = null;
	public static String toBeSignedPDF = null;
	public static boolean coSign = false;
	public static WebsignerResponse websignerResponse = new WebsignerResponse();

	// tokenDetails holds the token's aliases in keystore order
	public static String getSelectedAlias(List<String> tokenDetails, int selectedRow)
	{
		// Throws IndexOutOfBoundsException when the row is negative or past the last alias; with
		// the one alias "signer", row 0 gives "signer".
		return tokenDetails.get(selectedRow);
	}

	// An enveloped signature over the whole document: SHA-256 digest, RSA-SHA256, the certificate in KeyInfo
	public static String genXMLFile(KeystoreEntry keystoreEntry, X509Certificate cert, String xml) throws Exception
	{
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// XML signatures are resolved by namespace, so the parse must keep namespaces for the
		// Signature element and its children to be built and later validated.
		documentBuilderFactory.setNamespaceAware(true);
		Document document = documentBuilderFactory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));

		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		// The empty URI refers to the whole document, and the enveloped transform leaves the
		// Signature element out of the digest, because that element is inserted into the document
		// it signs.
		Reference reference = factory.newReference("", factory.newDigestMethod(DigestMethod.SHA256, null),
				Collections.singletonList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)),
				null, null);
		SignedInfo signedInfo = factory.newSignedInfo(
				factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(reference));
		KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
		KeyInfo keyInfo = keyInfoFactory.newKeyInfo(
				Collections.singletonList(keyInfoFactory.newX509Data(Collections.singletonList(cert))));

		// The key comes from the entry but the KeyInfo certificate comes from cert, so the two
		// must belong together for the signature to verify with the embedded certificate. The
		// Signature element is appended as the last child of the root.
		DOMSignContext signContext = new DOMSignContext(keystoreEntry.getPrivateKey(), document.getDocumentElement());
		// Asks the JDK's XML signature implementation to compute the RSA value with the entry's
		// provider instead of the default one.
		signContext.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider", keystoreEntry.getProvider());
		factory.newXMLSignature(signedInfo, keyInfo).sign(signContext);

		StringWriter signedXml = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(signedXml));
		return signedXml.toString();
	}

	// args[0]: the request file (keystore, storepass, row, tokenType, action, data, textOrFile, pdf, coSign, outputpath)
	public static void main(String[] args) throws Exception
	{
		Properties request = new Properties();
		try (FileInputStream in = new FileInputStream(args[0]))
		{
			request.load(in);
		}
		String keystorePath = request.getProperty("keystore");
		// The same password opens the keystore and, below, the private key; a missing storepass is
		// taken as empty.
		char[] storepass = request.getProperty("storepass", "").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystorePath))
		{
			keyStore.load(in, storepass);
		}

		// The websigner.os system property, when set, takes the place of the real operating system
		// name.
		osName = System.getProperty("websigner.os", System.getProperty("os.name"));
		tokenDetails = Collections.list(keyStore.aliases());
		selectedRow = Integer.parseInt(request.getProperty("row", "0"));
		alias = getSelectedAlias(tokenDetails, selectedRow);
		// getKey and getCertificate give null for an alias without a key or certificate, and the
		// casts pass that null through.
		keystoreEntry = new KeystoreEntry((X509Certificate) keyStore.getCertificate(alias),
				(PrivateKey) keyStore.getKey(alias, storepass), new BouncyCastleProvider());
		tokenType = request.getProperty("tokenType", "softtoken");
		action = request.getProperty("action", "");
		toBeSignedData = request.getProperty("data");
		textOrFile = request.getProperty("textOrFile", "text");
		toBeSignedPDF = request.getProperty("pdf");
		coSign = Boolean.parseBoolean(request.getProperty("coSign", "false"));
		WebsignerRequest.setOutputpath(request.getProperty("outputpath", ""));
		nativeCall = new NativeCall(keystorePath);
		// Only a hard token gets a new PIN dialog here.
		if (tokenType.equalsIgnoreCase("hardtoken"))
		{
			Pwd = new PasswordDialog();
		}
		System.out.println("Signing with " + alias + ", action " + action);

		// Keystore.sign() takes no arguments; by this point the request's values are in the public
		// static fields above and in WebsignerRequest.
		Keystore.sign();

		System.out.println("Common name: " + Keystore.commonName);
		System.out.println("Serial number: " + Keystore.serialNumber);
		System.out.println("Issued: " + Keystore.issuedDate);
		System.out.println("Expiry: " + Keystore.expiryDate);
		System.out.println("Issuer: " + Keystore.issuerCommonName);
		System.out.println("Country: " + Keystore.country);
		System.out.println("Email: " + Keystore.email);
		System.out.println("Class: " + Keystore.certificateClass);
		System.out.println("Certificate: " + Keystore.publickey);
		System.out.println("Signature: " + Keystore.pkcs7Base64Encoded);
		// A successful PDF result is not printed; only an error text is.
		if (Keystore.pkcs7Base64EncodedPdf != null && Keystore.pkcs7Base64EncodedPdf.startsWith("Error"))
		{
			System.out.println("PDF: " + Keystore.pkcs7Base64EncodedPdf);
		}
		if (Pwd != null)
		{
			// Releases the dialog's window resources once signing is over.
			Pwd.dispose();
		}
	}

}
