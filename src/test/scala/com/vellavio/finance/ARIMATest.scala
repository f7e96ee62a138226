/*
 * Tests the ARIMA operator by running it through Runner on small synthetic series. It checks the
 * operator's metadata, its dialog defaults, which parameter sets are valid and the output columns
 * it declares. It also checks its written forecasts and its HTML summary. The expected forecasts
 * and AR/MA terms come from fitting the sparkts ARIMA model directly on the same series, so the
 * operator's Data rows must match that fit within 1e-9. Each run writes into a fresh temporary
 * directory.
 */
package com.vellavio.finance

import java.nio.file.Files
import com.cloudera.sparkts.models.ARIMA
import org.apache.spark.mllib.linalg.Vectors
import org.junit.Assert._
import org.junit.Test
import com.vellavio.plugin.core._
import com.vellavio.plugin.core.io._
import com.vellavio.plugin.core.utils.{HdfsParameterUtils, HdfsStorageFormatType}
import com.vellavio.plugin.core.visualization._
import ARIMAUtils._

class ARIMATest {
  val signature = new ARIMASignature
  val spark = Runner.spark
  import spark.implicits._

  /**
   * Each group gets 30 rows, t = 1..30, with v = t + 3·sin(t² + length of the group name). Groups
   * whose names differ in length therefore get different series; "A" at t = 1 gives 1 + 3·sin 2.
   */
  def series(groups: String*) = (for (g <- groups; t <- 1 to 30) yield (t, g, t + 3 * math.sin(t * t + g.length))).toDF("t", "g", "v")
  /**
   * The timestamp and value columns are always t and v. Extra settings come later in the list, and
   * Runner.run puts them after the dialog defaults in its map, so they override those defaults.
   */
  def settings(more: String*) = Seq(s"$timestampID=t", s"$columnID=v",
    s"${HdfsParameterUtils.outputDirectoryID}=" + Files.createTempDirectory("arima")) ++ more
  /**
   * Expects a composite view. A None from an invalid run throws here instead of failing an
   * assertion.
   */
  def tabs(view: Option[VisualModel]) = view.get.asInstanceOf[CompositeVisualModel].models
  /** The model fitted on one group's series: its future values and its summary cells. */
  def fitted(g: String, p: Int, q: Int, n: Int) = {
    // Only the v column (index 2) is used, in the row order of a single group's series.
    val ts = Vectors.dense(series(g).collect().map(_.getDouble(2)))
    // d is fixed at 0, the dialog default the operator runs with in these tests.
    val model = ARIMA.fitModel(p, 0, q, ts)
    // The first coefficient is skipped. The next p form the AR cell and the following q the MA
    // cell; with p = 1 and q = 2 that gives c(1) and then c(2),c(3).
    val c = model.coefficients
    (model.forecast(ts, n).toArray.drop(ts.size), Seq(c.slice(1, 1 + p).mkString(","), c.slice(1 + p, 1 + p + q).mkString(",")))
  }
  /**
   * Runs the operator and returns its Data rows plus each Summary table row as a list of cell
   * texts.
   */
  def forecast(input: org.apache.spark.sql.DataFrame, more: String*) = {
    val view = tabs(Runner.run(signature, input, settings(more: _*)))
    val rows = view("Data").asInstanceOf[TabularVisualModel].rows
    // drop(2) discards the text before the first <tr> and the header row. Splitting on <td> and
    // </td> then leaves cell texts mixed with empty pieces and closing tags, which the filter
    // removes; the tests compare only each row's first three cells.
    val summary = view("Summary").asInstanceOf[HtmlVisualModel].html.split("<tr>").drop(2)
      .map(_.split("</?td>").filter(c => c.nonEmpty && c != "</tr>" && c != "</table>").toSeq)
    (rows, summary.toSeq)
  }

  @Test def signaturePairsNodeAndRuntime(): Unit = {
    assertEquals(OperatorMetadata("ARIMA (HD)", "Finance", "Sample Author", 2, "", ""), signature.getMetadata())
    // place builds the node from the signature's first type parameter, so this checks that
    // pairing.
    assertTrue(Runner.place(signature)._1.isInstanceOf[ARIMAGUINode])
    assertEquals(classOf[ARIMARuntime], signature.runtimeClass)
  }

  @Test def dialogHasColumnsBoxesAndOutput(): Unit = {
    val defaults = Runner.place(signature)._2.defaults
    // The dialog keeps insertion order, so take(7) checks the order of the first seven boxes as
    // well as their defaults.
    assertEquals(Seq(timestampID -> "", groupByID -> "", columnID -> "", pID -> "1", dID -> "0", qID -> "1", num_predID -> "1"),
      defaults.toSeq.take(7))
    assertEquals("CSV", defaults(HdfsParameterUtils.storageFormatID))
    assertEquals("true", defaults(HdfsParameterUtils.overwriteID))
  }

  @Test def validOnlyWithValueAndOrderColumns(): Unit = {
    val node = new ARIMAGUINode
    // A fresh schema manager per call keeps outputSchema null whenever the node sets no schema.
    def check(values: (String, String)*) = {
      val schemas = new OperatorSchemaManager
      (node.onInputOrParameterChange(Map(), new OperatorParameters(values.toMap), schemas).isValid, schemas.outputSchema)
    }
    // With a group column, that column comes first as a String, then an Int Step, then the value
    // column as a Double.
    val grouped = Seq(ColumnDef("g", ColumnType.String), ColumnDef("Step", ColumnType.Int), ColumnDef("v", ColumnType.Double))
    assertEquals((true, TabularSchema(grouped)), check(timestampID -> "t", columnID -> "v", groupByID -> "g"))
    assertEquals((true, TabularSchema(grouped.tail)), check(timestampID -> "t", columnID -> "v"))
    // Without the value column or without the timestamp column the node is invalid and sets no
    // output schema.
    assertEquals((false, null), check(timestampID -> "t", groupByID -> "g"))
    assertEquals((false, null), check(columnID -> "v"))
    // The column definitions are built from the parameters alone; the input schema is passed as
    // null and no timestamp is given.
    assertEquals(grouped, node.defineOutputSchemaColumns(null, new OperatorParameters(Map(columnID -> "v", groupByID -> "g"))))
    // An empty value column fails validation, so Runner.run returns None and executes nothing.
    assertEquals(None, Runner.run(signature, series("A"), settings(s"$columnID=")))
  }

  @Test def viewShowsDataAndSummary(): Unit = {
    val input = series("A")
    // num_pred = 2 gives exactly two forecast rows, with the columns Step and v.
    val view = tabs(Runner.run(signature, input, settings(s"$num_predID=2")))
    assertEquals(Seq("Step", "v"), view("Data").asInstanceOf[TabularVisualModel].columns)
    assertEquals(2, view("Data").asInstanceOf[TabularVisualModel].rows.size)
    assertTrue(view("Summary").asInstanceOf[HtmlVisualModel].html.contains("<td>Data</td>"))

    val params = new OperatorParameters(Map(columnID -> "v"))
    // Calls the runtime directly with a full parameter map; each setting is split at its first '='
    // only.
    val written = new ARIMARuntime().onExecution(new OperatorParameters(
      settings(s"$pID=1", s"$dID=0", s"$qID=1", s"$num_predID=1", "outputName=out", "overwrite=true", "storageFormat=CSV")
        .map(_.split("=", 2)).map(a => a(0) -> a(1)).toMap), input, new OperatorListener)
    // With the addendum emptied, the Summary tab is empty HTML, so the summary is built from the
    // addendum the job returns.
    val empty = new ARIMAGUINode().onOutputVisualization(params, written.copy(addendum = Map()), new VisualModelFactory(spark))
    assertEquals(HtmlVisualModel(""), empty.asInstanceOf[CompositeVisualModel].models("Summary"))
  }

  @Test def forecastsTheFutureOfOneSeries(): Unit = {
    // q = 2 overrides the dialog default and p stays at its default of 1, matching fitted("A", 1,
    // 2, 3).
    val (rows, summary) = forecast(series("A"), s"$qID=2", s"$num_predID=3")
    val (future, terms) = fitted("A", 1, 2, 3)
    assertEquals(Seq(1, 2, 3), rows.map(_(0)).sortBy(_.asInstanceOf[Int]))
    assertArrayEquals(future, rows.sortBy(_(0).asInstanceOf[Int]).map(_(1).asInstanceOf[Double]).toArray, 1e-9)
    // Without a group column the single summary row starts with the label "Data".
    assertEquals(Seq("Data" +: terms), summary.map(_.take(3)))
  }

  @Test def forecastsEachGroupWithItsOwnTerms(): Unit = {
    // Two groups with 3 steps each give 6 rows laid out as group, Step, value.
    val (rows, summary) = forecast(series("A", "BB"), s"$groupByID=g", s"$pID=2", s"$qID=1", s"$num_predID=3")
    assertEquals(6, rows.size)
    for (g <- Seq("A", "BB")) {
      val (future, terms) = fitted(g, 2, 1, 3)
      // Each group's rows must match a model fitted on that group's series alone.
      assertArrayEquals(future, rows.filter(_(0) == g).sortBy(_(1).asInstanceOf[Int]).map(_(2).asInstanceOf[Double]).toArray, 1e-9)
      assertEquals(Seq(g +: terms), summary.filter(_.head == g).map(_.take(3)))
    }
    // There is one summary row per group, led by the group's name.
    assertEquals(2, summary.size)
  }
}
