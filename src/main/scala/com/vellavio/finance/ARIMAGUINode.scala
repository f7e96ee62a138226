/*
 * Defines the dialog and design-time behaviour of an ARIMA forecasting operator that runs ARIMAJob
 * on Spark. onPlacement builds the form and registers each control under an ID from ARIMAUtils, so
 * the job later reads the same values. Whenever inputs or parameters change,
 * onInputOrParameterChange publishes the output schema from the shared getOutputSchema.
 * defineOutputSchemaColumns returns that same schema, so design-time and run-time columns agree.
 * After a run, onOutputVisualization shows the output rows beside the HTML model summary that the
 * job stores in its addendum.
 */
package com.vellavio.finance

import com.vellavio.plugin.core.OperatorParameters
import com.vellavio.plugin.core.OperatorStatus
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.ColumnFilter
import com.vellavio.plugin.core.dialog.OperatorDialog
import com.vellavio.plugin.core.io.ColumnDef
import com.vellavio.plugin.core.io.HdfsTabularDataset
import com.vellavio.plugin.core.io.OperatorSchemaManager
import com.vellavio.plugin.core.io.TabularSchema
import com.vellavio.plugin.core.spark.templates.SparkDataFrameGUINode
import com.vellavio.plugin.core.utils.HdfsParameterUtils
import com.vellavio.plugin.core.utils.HdfsStorageFormatType
import com.vellavio.plugin.core.visualization.CompositeVisualModel
import com.vellavio.plugin.core.visualization.HtmlVisualModel
import com.vellavio.plugin.core.visualization.VisualModel
import com.vellavio.plugin.core.visualization.VisualModelFactory
import ARIMAUtils._

/**
  * ARIMA GUI Node
  */
class ARIMAGUINode extends SparkDataFrameGUINode[ARIMAJob] {
  /**
   * The grouping dropdown is the only column choice that the status check ignores; an empty
   * grouping selection makes the job fit one model on the whole dataset.
   */
  override def onPlacement(operatorDialog: OperatorDialog,
                           operatorDataSourceManager: OperatorDataSourceManager,
                           operatorSchemaManager: OperatorSchemaManager): Unit = {
    /**
      * Pick the column to ORDER BY, this will be the timestamp column or something similar
      */
    operatorDialog.addTabularDatasetColumnDropdownBox(
      timestampID,
      "Column to Order By",
      ColumnFilter.All(),
      "*",
      true)

    /**
      * Column to group the dataset by. Filtering will be done using this column. If this value is set to
      * nothing, the analysis will be carried out on the entire data
      */
    operatorDialog.addTabularDatasetColumnDropdownBox(
      groupByID,
      "Grouping Column",
      ColumnFilter.All(),
      "*",
      false)

    /**
      * Column holding the time series values
      */
    operatorDialog.addTabularDatasetColumnDropdownBox(
      columnID,
      "Timeseries",
      ColumnFilter.All(),
      "*",
      true)

    /**
      * Choose the value for (p,d,q) for ARIMA
      */
    operatorDialog.addIntegerBox(
      pID,
      "p (1-5)",
      1,
      5,
      1)

    // d is the differencing order, so 0 is allowed and means fitting on the raw series, whereas
    // the p and q boxes start at 1.
    operatorDialog.addIntegerBox(
      dID,
      "d (0-5)",
      0,
      5,
      0)

    operatorDialog.addIntegerBox(
      qID,
      "q (1-5)",
      1,
      5,
      1)

    /**
      * Number of forecasts, basically how many future timesteps to forecast
      */
    operatorDialog.addIntegerBox(
      num_predID,
      "Steps Ahead",
      1,
      1000,
      1)

    // Output path, overwrite and storage-format controls come from the shared HDFS helpers, with
    // CSV passed as the format type.
    HdfsParameterUtils.addStandardHdfsOutputParameters(operatorDialog)

    HdfsParameterUtils.addHdfsStorageFormatParameter(operatorDialog, HdfsStorageFormatType.CSV)
  }

  /**
   * Reports the operator valid only when both the timeseries and order-by selections are
   * non-empty, and in that case publishes the output schema first; the grouping column is optional
   * and not checked here.
   */
  override def onInputOrParameterChange(inputSchemas: Map[String, TabularSchema],
                                        params: OperatorParameters,
                                        operatorSchemaManager: OperatorSchemaManager): OperatorStatus = {
    val colToProcess = params.getTabularDatasetSelectedColumn(columnID)._2
    val colToOrderBy = params.getTabularDatasetSelectedColumn(timestampID)._2
    if (colToProcess.length > 0 && colToOrderBy.length > 0) {
      operatorSchemaManager.setOutputSchema(TabularSchema(getOutputSchema(params)))
      OperatorStatus(true)
    } else {
      OperatorStatus(false)
    }
  }

  override def defineOutputSchemaColumns(inputSchema: TabularSchema,
                                         params: OperatorParameters): Seq[ColumnDef] = {
    getOutputSchema(params)
  }

  override def onOutputVisualization(params: OperatorParameters,
                                     output: HdfsTabularDataset,
                                     visualFactory: VisualModelFactory): VisualModel = {
    val addendum = output.addendum
    // Falls back to an empty string when the addendum has no summary entry, so the Summary tab is
    // still built, just empty.
    val summaryTable = addendum.getOrElse(SUMMARY_TABLE_ID, "").toString
    val compositeVisualModel = new CompositeVisualModel()
    compositeVisualModel.addVisualModel("Data", visualFactory.createTabularDatasetVisualization(output))
    compositeVisualModel.addVisualModel("Summary", new HtmlVisualModel(summaryTable))
    compositeVisualModel
  }
}
