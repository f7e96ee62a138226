// The Quandl helper library's example: starts the Quandl stand-in on a free loopback port, points the
// quandl.api setting at it, and prints the schema and the query URL for a database, dataset and key.
// Usage: QuandlExample <database> <dataset> <api key> [datasets|datatables]
package com.vellavio.finance

object QuandlExample {
  def main(args: Array[String]): Unit = {
    val standIn = new stubs.QuandlStandIn
    System.setProperty("quandl.api", standIn.address)
    try {
      println(QuandlSourceUtils.getOutputSchema(args(0), args(1), args(2)))
      println(QuandlSourceUtils.build_query_string(args(0), args(1), args.lift(3).getOrElse("datasets"), args(2)))
    } finally standIn.stop()
  }
}
