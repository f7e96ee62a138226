/*
 * Implements X509TrustManager by forwarding each call to the platform's default X509 trust
 * manager, which is built lazily on first use.
 */
package com.vellavio.finance

import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.{TrustManagerFactory, X509TrustManager}

// checks certificate chains against the JDK's default trust store
object TrustAll extends X509TrustManager {
  private lazy val default = {
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
    // A null KeyStore makes the factory load its default trust material; collectFirst takes the
    // first X509TrustManager, and .get throws NoSuchElementException if there is none.
    factory.init(null: KeyStore)
    factory.getTrustManagers.collectFirst { case t: X509TrustManager => t }.get
  }

  override def getAcceptedIssuers: Array[X509Certificate] = default.getAcceptedIssuers

  override def checkClientTrusted(x509Certificates: Array[X509Certificate], s: String) { default.checkClientTrusted(x509Certificates, s) }

  /**
   * Returns normally when the delegate accepts the chain and otherwise propagates its
   * CertificateException.
   */
  override def checkServerTrusted(x509Certificates: Array[X509Certificate], s: String) { default.checkServerTrusted(x509Certificates, s) }
}
