// Stand-in for the Windows hard-token library: the token device and its native library cannot run here.
// A PKCS#12 file stands in for the token, and the token's PIN is that file's password.
package emas.sign;

import java.io.FileInputStream;
import java.security.KeyStore;

public class NativeCall
{

	private String tokenPath = null;

	public NativeCall(String tokenPath)
	{
		this.tokenPath = tokenPath;
	}

	// True only when the token opens with this PIN and holds this alias
	public boolean authenticateLogin(String alias, String pin)
	{
		try (FileInputStream in = new FileInputStream(tokenPath))
		{
			KeyStore token = KeyStore.getInstance("PKCS12");
			token.load(in, pin.toCharArray());
			return token.containsAlias(alias);
		}
		catch (Exception e)
		{
			return false;
		}
	}

}
