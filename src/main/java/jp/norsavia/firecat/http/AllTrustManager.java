/*
 * Wraps the first X509 trust manager that the default TrustManagerFactory yields when initialised
 * without a key store, and passes every chain check and issuer query to it unchanged. The lookup
 * runs once for each instance, during field initialisation, so a missing algorithm or trust
 * manager makes construction throw IllegalStateException.
 */
package jp.norsavia.firecat.http;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

// Checks certificate chains against the platform's default trust store
public class AllTrustManager implements X509TrustManager
{
  private final X509TrustManager platform_trust_manager = findPlatformTrustManager();

  private static X509TrustManager findPlatformTrustManager()
  {
    try
    {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null KeyStore makes the factory load the JVM's default trust material instead of an
      // application key store.
      factory.init((KeyStore) null);
      for (TrustManager trust_manager : factory.getTrustManagers())
      {
        if (trust_manager instanceof X509TrustManager)
        {
          return (X509TrustManager) trust_manager;
        }
      }
    }
    catch (GeneralSecurityException e)
    {
      throw new IllegalStateException(e);
    }
    // Reached when none of the factory's trust managers implements X509TrustManager.
    throw new IllegalStateException("No X509TrustManager available");
  }

  public X509Certificate[] getAcceptedIssuers()
  {
    return platform_trust_manager.getAcceptedIssuers();
  }

  public void checkServerTrusted(X509Certificate[] chain, String auth_type) throws CertificateException
  {
    platform_trust_manager.checkServerTrusted(chain, auth_type);
  }

  public void checkClientTrusted(X509Certificate[] chain, String auth_type) throws CertificateException
  {
    platform_trust_manager.checkClientTrusted(chain, auth_type);
  }
}
