// Plain stand-in for the host platform's SDK (com.vellavio.plugin.core), which cannot be had here:
// only the members this project calls, doing the host's work on local Spark and the local file system.
package com.vellavio.plugin.core {

  import scala.reflect.ClassTag

  class OperatorParameters(values: Map[String, String]) {
    /** (input dataset, column); "" when the column is unset. */
    def getTabularDatasetSelectedColumn(id: String): (String, String) = ("input", getStringValue(id))
    def getIntValue(id: String): Int = values(id).toInt
    def getStringValue(id: String): String = values.getOrElse(id, "")
  }

  case class OperatorStatus(isValid: Boolean)

  class OperatorListener

  case class OperatorMetadata(name: String, category: String, author: String, version: Int, helpURL: String, icon: String)

  abstract class OperatorSignature[G: ClassTag, R: ClassTag] {
    def getMetadata(): OperatorMetadata
    def guiNodeClass: Class[_] = implicitly[ClassTag[G]].runtimeClass
    def runtimeClass: Class[_] = implicitly[ClassTag[R]].runtimeClass
  }

  package datasource {
    class OperatorDataSourceManager
  }

  package dialog {
    sealed trait ColumnFilter
    object ColumnFilter { case class All() extends ColumnFilter }

    /** Keeps each box's id and default value, in the order added. */
    class OperatorDialog {
      val defaults = scala.collection.mutable.LinkedHashMap[String, String]()
      def addTabularDatasetColumnDropdownBox(id: String, label: String, filter: ColumnFilter, group: String, required: Boolean): Unit =
        defaults(id) = ""
      def addIntegerBox(id: String, label: String, min: Int, max: Int, default: Int): Unit = defaults(id) = default.toString
      def addStringBox(id: String, label: String, default: String): Unit = defaults(id) = default
    }
  }

  package io {
    object ColumnType extends Enumeration { val String, Int, Double = Value }
    case class ColumnDef(columnName: String, columnType: ColumnType.Value)
    case class TabularSchema(definedColumns: Seq[ColumnDef])
    case class HdfsTabularDataset(path: String, tabularSchema: TabularSchema, addendum: Map[String, AnyRef],
                                  format: utils.HdfsStorageFormatType.Value)
    class OperatorSchemaManager {
      var outputSchema: TabularSchema = _
      def setOutputSchema(schema: TabularSchema): Unit = outputSchema = schema
    }
  }

  package utils {
    import dialog.OperatorDialog

    object HdfsStorageFormatType extends Enumeration { val CSV, Parquet = Value }

    object HdfsParameterUtils {
      val outputDirectoryID = "outputDirectory"
      val outputNameID = "outputName"
      val overwriteID = "overwrite"
      val storageFormatID = "storageFormat"
      def addStandardHdfsOutputParameters(dialog: OperatorDialog): Unit = {
        dialog.addStringBox(outputDirectoryID, "Output Directory", System.getProperty("java.io.tmpdir") + "/vellavio")
        dialog.addStringBox(outputNameID, "Output Name", "output")
        dialog.addStringBox(overwriteID, "Overwrite Output", "true")
      }
      def addHdfsStorageFormatParameter(dialog: OperatorDialog, default: HdfsStorageFormatType.Value): Unit =
        dialog.addStringBox(storageFormatID, "Storage Format", default.toString)
      def getOutputPath(params: OperatorParameters): String =
        params.getStringValue(outputDirectoryID) + "/" + params.getStringValue(outputNameID)
      def getOverwriteParameterValue(params: OperatorParameters): Boolean = params.getStringValue(overwriteID).toBoolean
      def getHdfsStorageFormatType(params: OperatorParameters): HdfsStorageFormatType.Value =
        HdfsStorageFormatType.withName(params.getStringValue(storageFormatID))
    }

    object HtmlTabulator {
      /** The first row is the header. */
      def format(rows: Seq[Seq[String]]): String = {
        def row(cells: Seq[String], tag: String) = cells.map(c => s"<$tag>$c</$tag>").mkString("<tr>", "", "</tr>")
        (row(rows.head, "th") +: rows.tail.map(row(_, "td"))).mkString("<table>", "", "</table>")
      }
    }
  }

  package visualization {
    import org.apache.spark.sql.SparkSession
    import io.HdfsTabularDataset
    import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils

    trait VisualModel
    class CompositeVisualModel extends VisualModel {
      val models = scala.collection.mutable.LinkedHashMap[String, VisualModel]()
      def addVisualModel(name: String, model: VisualModel): Unit = models(name) = model
    }
    case class HtmlVisualModel(html: String) extends VisualModel
    case class TabularVisualModel(columns: Seq[String], rows: Seq[Seq[Any]]) extends VisualModel

    class VisualModelFactory(session: SparkSession) {
      /** Reads the written rows back. */
      def createTabularDatasetVisualization(dataset: HdfsTabularDataset): VisualModel = {
        val schema = new SparkRuntimeUtils().convertTabularSchemaToSparkSQLSchema(dataset.tabularSchema)
        val df = session.read.schema(schema).option("header", "true").format(dataset.format.toString.toLowerCase).load(dataset.path)
        TabularVisualModel(df.columns, df.collect().map(_.toSeq))
      }
    }
  }

  package spark {
    package utils {
      import org.apache.spark.sql.types._
      import com.vellavio.plugin.core.io.{ColumnDef, ColumnType, TabularSchema}

      class SparkRuntimeUtils {
        def convertTabularSchemaToSparkSQLSchema(schema: TabularSchema): StructType = StructType(schema.definedColumns.map { c =>
          StructField(c.columnName, c.columnType match {
            case ColumnType.String => StringType
            case ColumnType.Int => IntegerType
            case ColumnType.Double => DoubleType
          })
        })
        def convertSparkSQLSchemaToTabularSchema(schema: StructType): TabularSchema =
          TabularSchema(schema.fields.map(f => ColumnDef(f.name, f.dataType match {
            case IntegerType => ColumnType.Int
            case DoubleType => ColumnType.Double
            case _ => ColumnType.String
          })))
      }
    }

    package templates {
      import org.apache.spark.sql.{DataFrame, SaveMode}
      import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
      import com.vellavio.plugin.core.dialog.OperatorDialog
      import com.vellavio.plugin.core.io._
      import com.vellavio.plugin.core.utils.HdfsParameterUtils
      import com.vellavio.plugin.core.visualization.{VisualModel, VisualModelFactory}
      import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils

      abstract class SparkDataFrameJob {
        def transformWithAddendum(params: OperatorParameters, dataFrame: DataFrame, sparkUtils: SparkRuntimeUtils,
                                  listener: OperatorListener): (DataFrame, Map[String, AnyRef])
      }

      abstract class SparkDataFrameGUINode[J <: SparkDataFrameJob] {
        def onPlacement(dialog: OperatorDialog, dataSources: OperatorDataSourceManager, schemas: OperatorSchemaManager): Unit
        def onInputOrParameterChange(inputSchemas: Map[String, TabularSchema], params: OperatorParameters,
                                     schemas: OperatorSchemaManager): OperatorStatus
        def defineOutputSchemaColumns(inputSchema: TabularSchema, params: OperatorParameters): Seq[ColumnDef]
        def onOutputVisualization(params: OperatorParameters, output: HdfsTabularDataset, factory: VisualModelFactory): VisualModel
      }

      /** Runs the job named by J and writes its result to the output path, in the chosen format. */
      abstract class SparkDataFrameRuntime[J <: SparkDataFrameJob: ClassTag] {
        def onExecution(params: OperatorParameters, input: DataFrame, listener: OperatorListener): HdfsTabularDataset = {
          val job = implicitly[ClassTag[J]].runtimeClass.newInstance.asInstanceOf[J]
          val sparkUtils = new SparkRuntimeUtils
          val (output, addendum) = job.transformWithAddendum(params, input, sparkUtils, listener)
          val path = HdfsParameterUtils.getOutputPath(params)
          val format = HdfsParameterUtils.getHdfsStorageFormatType(params)
          val mode = if (HdfsParameterUtils.getOverwriteParameterValue(params)) SaveMode.Overwrite else SaveMode.ErrorIfExists
          output.write.mode(mode).option("header", "true").format(format.toString.toLowerCase).save(path)
          HdfsTabularDataset(path, sparkUtils.convertSparkSQLSchemaToTabularSchema(output.schema), addendum, format)
        }
      }
    }
  }
}
