/*
 * Bundles the certificate, private key and provider that signing needs; they are set once in the
 * constructor and read through getters, so every signer takes its key and provider from one entry.
 */
package emas.sign;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;

public class KeystoreEntry
{

	private X509Certificate certificate = null;
	private PrivateKey privateKey = null;
	private Provider provider = null;

	public KeystoreEntry(X509Certificate certificate, PrivateKey privateKey, Provider provider)
	{
		this.certificate = certificate;
		this.privateKey = privateKey;
		this.provider = provider;
	}

	public X509Certificate getCertificate()
	{
		return certificate;
	}

	public PrivateKey getPrivateKey()
	{
		return privateKey;
	}

	public Provider getProvider()
	{
		return provider;
	}

}
