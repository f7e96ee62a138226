// Plain stand-in for the host platform: places an operator, checks it and runs it on local Spark.
// Usage: Runner <signature class> <input.csv with a header row> [parameter id=value ...]
package com.vellavio.plugin.core

import org.apache.spark.sql.{DataFrame, SparkSession}
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.OperatorDialog
import com.vellavio.plugin.core.io.OperatorSchemaManager
import com.vellavio.plugin.core.spark.templates.{SparkDataFrameGUINode, SparkDataFrameJob, SparkDataFrameRuntime}
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import com.vellavio.plugin.core.visualization._

object Runner {
  type Node = SparkDataFrameGUINode[_ <: SparkDataFrameJob]
  lazy val spark = {
    val session = SparkSession.builder.master("local[2]").appName("runner").getOrCreate()
    session.sparkContext.setLogLevel("WARN")
    session
  }

  /** The node, created from the signature's type parameter, placed on a dialog. */
  def place(signature: OperatorSignature[_, _]): (Node, OperatorDialog) = {
    val node = signature.guiNodeClass.newInstance.asInstanceOf[Node]
    val dialog = new OperatorDialog
    node.onPlacement(dialog, new OperatorDataSourceManager, new OperatorSchemaManager)
    (node, dialog)
  }

  /** The result view, or None when the operator reports itself invalid. */
  def run(signature: OperatorSignature[_, _], input: DataFrame, settings: Seq[String]): Option[VisualModel] = {
    val (node, dialog) = place(signature)
    val params = new OperatorParameters(dialog.defaults.toMap ++ settings.map { s => val Array(k, v) = s.split("=", 2); k -> v })
    val schema = new SparkRuntimeUtils().convertSparkSQLSchemaToTabularSchema(input.schema)
    if (!node.onInputOrParameterChange(Map("input" -> schema), params, new OperatorSchemaManager).isValid) None
    else {
      val runtime = signature.runtimeClass.newInstance.asInstanceOf[SparkDataFrameRuntime[_ <: SparkDataFrameJob]]
      val output = runtime.onExecution(params, input, new OperatorListener)
      Some(node.onOutputVisualization(params, output, new VisualModelFactory(spark)))
    }
  }

  def main(args: Array[String]): Unit = {
    val signature = Class.forName(args(0)).newInstance.asInstanceOf[OperatorSignature[_, _]]
    println(signature.getMetadata())
    val input = spark.read.option("header", "true").option("inferSchema", "true").csv(args(1))
    run(signature, input, args.drop(2)) match {
      case None =>
        println("Operator invalid: check the chosen columns and parameters.")
        sys.exit(1)
      case Some(view: CompositeVisualModel) => view.models.foreach {
        case (name, TabularVisualModel(columns, rows)) => println(s"== $name\n" + (columns +: rows).map(_.mkString("\t")).mkString("\n"))
        case (name, HtmlVisualModel(html)) => println(s"== $name\n$html")
      }
    }
    spark.stop()
  }
}
