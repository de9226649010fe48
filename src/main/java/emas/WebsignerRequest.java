package emas;

public class WebsignerRequest
{

	// The path the signed PDF is written to; "" where the request names none
	private static String outputpath = "";

	public static String getOutputpath()
	{
		return outputpath;
	}

	/**
	 * Static, so one value is shared by the whole process and each main run overwrites it.
	 */
	public static void setOutputpath(String outputpath)
	{
		WebsignerRequest.outputpath = outputpath;
	}

}
