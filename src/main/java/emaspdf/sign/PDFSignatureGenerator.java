/*
 * Adds a signature to an existing PDF. generator() loads the file and refuses one that already has
 * signatures unless co-signing is on. It then registers this object as PDFBox's signer and saves
 * incrementally. During that save PDFBox calls sign() with the bytes to be covered, and
 * PKCS7Generator turns them into a detached CMS.
 */
package emaspdf.sign;

import emas.sign.KeystoreEntry;
import emas.sign.PKCS7Generator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import org.apache.commons.codec.binary.Base64;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;

public class PDFSignatureGenerator implements SignatureInterface
{

	private String alias = null;
	private String toBeSignedPDF = null;
	private KeystoreEntry keystoreEntry = null;
	private boolean coSign = false;

	public PDFSignatureGenerator(String alias, String toBeSignedPDF, KeystoreEntry keystoreEntry, boolean coSign)
	{
		this.alias = alias;
		this.toBeSignedPDF = toBeSignedPDF;
		this.keystoreEntry = keystoreEntry;
		this.coSign = coSign;
	}

	// Returns the PDF with one more invisible signature, saved incrementally and Base64-encoded,
	// or a message that starts with "Error"
	public String generator()
	{
		System.out.println("PDF signing " + toBeSignedPDF + " with " + alias);
		try (PDDocument document = Loader.loadPDF(new File(toBeSignedPDF)))
		{
			// Example: a PDF with one signature and coSign false returns this error; with coSign
			// true it is signed again and ends with two signatures.
			if (!document.getSignatureDictionaries().isEmpty() && !coSign)
			{
				return "Error: the PDF is already signed and co-signing is off";
			}
			PDSignature signature = new PDSignature();
			signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
			signature.setSignDate(Calendar.getInstance());
			document.addSignature(signature, this);
			ByteArrayOutputStream signedPdf = new ByteArrayOutputStream();
			// An incremental save appends the new revision after the old bytes, so signatures
			// already present keep covering the byte ranges they signed.
			document.saveIncremental(signedPdf);
			return new String(Base64.encodeBase64(signedPdf.toByteArray()));
		}
		catch (Exception e)
		{
			return "Error: " + e;
		}
	}

	// The detached CMS over the byte ranges that PDFBox hands in
	public byte[] sign(InputStream content) throws IOException
	{
		try
		{
			return PKCS7Generator.sign(content.readAllBytes(), keystoreEntry, false);
		}
		catch (Exception e)
		{
			// SignatureInterface.sign may only throw IOException, so other failures are wrapped
			// here; generator() then catches them and returns its error text.
			throw new IOException(e);
		}
	}

}
