/*
 * Holds a response's values: one static value shared by all instances and two per-instance values,
 * each with a setter only.
 */
package emas;

public class WebsignerResponse
{

	private static String pdfSignature = null;
	private String signature = null;
	private String finalStatus = null;

	public static void setPdfSignature(String pdfSignature)
	{
		WebsignerResponse.pdfSignature = pdfSignature;
	}

	public void setSignature(String signature)
	{
		this.signature = signature;
	}

	public void setFinalStatus(String finalStatus)
	{
		this.finalStatus = finalStatus;
	}

}
