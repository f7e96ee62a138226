/*
 * Tests QuandlSourceUtils against the QuandlStandIn HTTP server, which is started once for the
 * class and named by the quandl.api property. It covers schemas read from dataset and datatable
 * metadata, the error raised for unknown codes and the building of data and metadata URLs. It also
 * covers parsing of datatable column types, the date pattern, and TrustAll refusing a given
 * certificate.
 */
package com.vellavio.finance

import java.io.ByteArrayInputStream
import java.security.cert.{CertificateException, CertificateFactory, X509Certificate}
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}
import com.vellavio.plugin.core.OperatorParameters
import com.vellavio.plugin.core.io.{ColumnDef, ColumnType, TabularSchema}
import QuandlSourceUtils._

object QuandlTest {
  var standIn: stubs.QuandlStandIn = _
  @BeforeClass def start(): Unit = {
    standIn = new stubs.QuandlStandIn
    // The property is set before any test runs, so every built URL starts with the server's
    // address, as the assertions expect.
    System.setProperty("quandl.api", standIn.address)
  }
  @AfterClass def stop(): Unit = standIn.stop()
}

class QuandlTest {
  @Test def schemaFromDatasetElseDatatable(): Unit = {
    assertEquals(TabularSchema(ColumnDef("Date", ColumnType.String) +: Seq("Open", "Close", "Adj__Close").map(ColumnDef(_, ColumnType.Double))),
      getOutputSchema("WIKI", "AAPL", "key"))
    // ZACKS/FC is answered only as a datatable; its date column is expected as a String and eps as
    // a Double.
    val table = Map(GUI_PARAMS_INPUT_DB("ID") -> "ZACKS", GUI_PARAMS_INPUT_DSET("ID") -> "FC", GUI_PARAMS_INPUT_APIKEY("ID") -> "key")
    assertEquals(TabularSchema(Seq(ColumnDef("ticker", ColumnType.String), ColumnDef("per_end_date", ColumnType.String), ColumnDef("eps", ColumnType.Double))),
      getOutputSchema(new OperatorParameters(table)))
    // Codes known neither as a dataset nor as a datatable must raise IllegalArgumentException with
    // exactly this message.
    try { getOutputSchema("NO", "SUCH", "key"); fail() }
    catch { case e: IllegalArgumentException => assertEquals("Quandl can't find NO/SUCH.", e.getMessage) }
    // An empty API key yields an empty schema rather than an error.
    assertEquals(TabularSchema(Seq()), getOutputSchema("WIKI", "AAPL", ""))
  }

  @Test def queriesAndParsers(): Unit = {
    val set = QuandlTest.standIn.address + "datasets/WIKI/AAPL"
    assertEquals(s"$set.csv?api_key=k", build_query_string("WIKI", "AAPL", "datasets", "k"))
    // Passing the three optional values, even as empty strings, adds order=asc. With dates and a
    // collapse value, collapse, start_date and end_date follow in that order.
    assertEquals(s"$set.csv?api_key=k&order=asc", build_query_string("WIKI", "AAPL", "datasets", "k", "", "", ""))
    assertEquals(s"$set.csv?api_key=k&order=asc&collapse=weekly&start_date=2016-01-01&end_date=2016-02-29",
      build_query_string("WIKI", "AAPL", "datasets", "k", "2016-01-01", "2016-02-29", "weekly"))
    assertEquals(s"$set/metadata.json?api_key=k", build_metadata_query_string("WIKI", "AAPL", "datasets", "k"))
    // Type names are reduced: BigDecimal(34,12) becomes Double and Date becomes String.
    assertEquals((Seq("ticker", "eps", "day"), Seq("String", "Double", "String")), parseQuandlDatatableSchema(
      """{"datatable":{"columns":[{"name":"ticker","type":"String"},{"name":"eps","type":"BigDecimal(34,12)"},{"name":"day","type":"Date"}]}}"""))
    assertTrue("2016-02-29".matches(DATE_REGEX))
    // 2016 is a leap year and 2015 is not, so the pattern must reject impossible calendar days,
    // not only malformed ones.
    assertFalse("2015-02-29".matches(DATE_REGEX))
  }

  @Test def trustAllRejectsSelfSignedServer(): Unit = {
    val selfSigned = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(
      """-----BEGIN CERTIFICATE-----
      |MIIBdTCCARugAwIBAgIUOVIvTgT4GL/WnJ17zXXKhZjtgiQwCgYIKoZIzj0EAwIw
      |DzENMAsGA1UEAwwEc2VsZjAgFw0yNjEyMjUwOTI3MThaGA8yMTI2MTIwMTA5Mjcx
      |OFowDzENMAsGA1UEAwwEc2VsZjBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABC8X
      |TACob8OEWLm92oKF0hIV9IEk+sQkaQ/tWW1WQ1G0D3w/+oFHleh/BWqJjLmgNa/b
      |HtjY4rEhBeXw5DQUcV+jUzBRMB0GA1UdDgQWBBRFCvxg6nN5le9SHzdRuNVRtpMR
      |nTAfBgNVHSMEGDAWgBRFCvxg6nN5le9SHzdRuNVRtpMRnTAPBgNVHRMBAf8EBTAD
      |AQH/MAoGCCqGSM49BAMCA0gAMEUCIQCUy9vKvl29zZMnlE8GeFhzo0SZO52BUadA
      |iwKm2qwz5AIgXqNMKPbmLz4tLRBG8ya6UreCDyNpaH3ttrpyHoqt4S8=
      |-----END CERTIFICATE-----""".stripMargin.getBytes)).asInstanceOf[X509Certificate]
    // checkServerTrusted must throw CertificateException for this certificate; if it accepts it,
    // fail() is reached.
    try { TrustAll.checkServerTrusted(Array(selfSigned), "ECDHE_ECDSA"); fail() }
    catch { case _: CertificateException => }
  }
}
