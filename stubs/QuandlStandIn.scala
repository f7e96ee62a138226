// Plain stand-in for the Quandl web API, which cannot be reached here. On a free port of 127.0.0.1 it
// answers /datasets/DB/DS/metadata.json and /datatables/DB/DS/metadata.json from the small CSV file
// stubs/quandl/datasets/DB/DS.csv or stubs/quandl/datatables/DB/DS.csv, and 404 for anything else.
package stubs

import java.io.File
import java.net.InetSocketAddress
import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}
import scala.io.Source
import scala.util.Try

class QuandlStandIn {
  private val root = "stubs/quandl"
  private val Metadata = "/(datasets|datatables)/([^/]+)/([^/]+)/metadata.json".r
  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
  server.createContext("/", new HttpHandler {
    def handle(exchange: HttpExchange): Unit = {
      val answer = exchange.getRequestURI.getPath match {
        case Metadata(kind, db, ds) if new File(s"$root/$kind/$db/$ds.csv").isFile =>
          val lines = Source.fromFile(s"$root/$kind/$db/$ds.csv").getLines().map(_.split(",", -1).toSeq).toList
          Some(if (kind == "datasets") dataset(lines.head) else datatable(lines.head, lines.tail))
        case _ => None
      }
      val body = answer.getOrElse("not found").getBytes("UTF-8")
      exchange.sendResponseHeaders(if (answer.isDefined) 200 else 404, body.length)
      exchange.getResponseBody.write(body)
      exchange.close()
    }
  })
  server.start()

  /** The API address to put in the quandl.api setting. */
  def address = s"http://127.0.0.1:${server.getAddress.getPort}/"
  def stop(): Unit = server.stop(0)

  private def quote(text: String) = "\"" + text + "\""
  private def dataset(header: Seq[String]) = s"""{"dataset":{"column_names":[${header.map(quote).mkString(",")}]}}"""
  /** Each column is a Date, a double or a String, as all of its values allow. */
  private def datatable(header: Seq[String], rows: Seq[Seq[String]]) = {
    val columns = header.indices.map { i =>
      val values = rows.map(_(i))
      val kind = if (values.forall(_.matches("\\d{4}-\\d{2}-\\d{2}"))) "Date"
        else if (values.forall(v => Try(v.toDouble).isSuccess)) "double" else "String"
      s"""{"name":${quote(header(i))},"type":${quote(kind)}}"""
    }
    s"""{"datatable":{"columns":[${columns.mkString(",")}]}}"""
  }
}
