package com.vellavio.finance

import java.nio.file.Files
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

  def series(groups: String*) = (for (g <- groups; t <- 1 to 12) yield (t, g, 2.0 * t + t % 3 + g.length)).toDF("t", "g", "v")
  def settings(more: String*) = Seq(s"$timestampID=t", s"$columnID=v",
    s"${HdfsParameterUtils.outputDirectoryID}=" + Files.createTempDirectory("arima")) ++ more
  def tabs(view: Option[VisualModel]) = view.get.asInstanceOf[CompositeVisualModel].models

  @Test def signaturePairsNodeAndRuntime(): Unit = {
    assertEquals(OperatorMetadata("ARIMA (HD)", "Finance", "Sample Author", 2, "", ""), signature.getMetadata())
    assertTrue(Runner.place(signature)._1.isInstanceOf[ARIMAGUINode])
    assertEquals(classOf[ARIMARuntime], signature.runtimeClass)
  }

  @Test def dialogHasColumnsBoxesAndOutput(): Unit = {
    val defaults = Runner.place(signature)._2.defaults
    assertEquals(Seq(timestampID -> "", groupByID -> "", columnID -> "", pID -> "1", dID -> "0", qID -> "1", num_predID -> "1"),
      defaults.toSeq.take(7))
    assertEquals("CSV", defaults(HdfsParameterUtils.storageFormatID))
    assertEquals("true", defaults(HdfsParameterUtils.overwriteID))
  }

  @Test def validOnlyWithValueAndOrderColumns(): Unit = {
    val node = new ARIMAGUINode
    def check(values: (String, String)*) = {
      val schemas = new OperatorSchemaManager
      (node.onInputOrParameterChange(Map(), new OperatorParameters(values.toMap), schemas).isValid, schemas.outputSchema)
    }
    val grouped = Seq(ColumnDef("g", ColumnType.String), ColumnDef("Step", ColumnType.Int), ColumnDef("v", ColumnType.Double))
    assertEquals((true, TabularSchema(grouped)), check(timestampID -> "t", columnID -> "v", groupByID -> "g"))
    assertEquals((true, TabularSchema(grouped.tail)), check(timestampID -> "t", columnID -> "v"))
    assertEquals((false, null), check(timestampID -> "t", groupByID -> "g"))
    assertEquals((false, null), check(columnID -> "v"))
    assertEquals(grouped, node.defineOutputSchemaColumns(null, new OperatorParameters(Map(columnID -> "v", groupByID -> "g"))))
    assertEquals(None, Runner.run(signature, series("A"), settings(s"$columnID=")))
  }

  @Test def viewShowsDataAndSummary(): Unit = {
    val input = series("A")
    val view = tabs(Runner.run(signature, input, settings(s"$num_predID=2")))
    assertEquals(Seq("Step", "v"), view("Data").asInstanceOf[TabularVisualModel].columns)
    assertEquals(2, view("Data").asInstanceOf[TabularVisualModel].rows.size)
    assertTrue(view("Summary").asInstanceOf[HtmlVisualModel].html.contains("<td>Data</td>"))

    val params = new OperatorParameters(Map(columnID -> "v"))
    val written = new ARIMARuntime().onExecution(new OperatorParameters(
      settings(s"$pID=1", s"$dID=0", s"$qID=1", s"$num_predID=1", "outputName=out", "overwrite=true", "storageFormat=CSV")
        .map(_.split("=", 2)).map(a => a(0) -> a(1)).toMap), input, new OperatorListener)
    val empty = new ARIMAGUINode().onOutputVisualization(params, written.copy(addendum = Map()), new VisualModelFactory(spark))
    assertEquals(HtmlVisualModel(""), empty.asInstanceOf[CompositeVisualModel].models("Summary"))
  }
}
