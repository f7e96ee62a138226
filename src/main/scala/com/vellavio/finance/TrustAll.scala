package com.vellavio.finance

import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

object TrustAll extends X509TrustManager {
  override val getAcceptedIssuers: Null = null

  override def checkClientTrusted(x509Certificates: Array[X509Certificate], s: String) {}

  override def checkServerTrusted(x509Certificates: Array[X509Certificate], s: String) {}
}
