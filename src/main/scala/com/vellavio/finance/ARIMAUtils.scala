/*
 * Holds the parameter IDs and the summary key shared by the GUI node and the job, so both read the
 * same dialog values. getOutputSchema derives the output columns from the selections. With
 * grouping column region and timeseries price it yields region String, Step Int and price Double;
 * without grouping it yields just Step and price.
 */
package com.vellavio.finance

import com.vellavio.plugin.core.OperatorParameters
import com.vellavio.plugin.core.io.{ColumnDef, ColumnType}

object ARIMAUtils {
  val SUMMARY_TABLE_ID = "model_summary_table"
  val baseID = "arima_hd"
  val columnID = baseID + "_selected_column"
  val timestampID = baseID + "_timestamp_column"
  val groupByID = baseID + "_groupby_column"
  val pID = baseID + "_p"
  val qID = baseID + "_q"
  val dID = baseID + "_d"
  val num_predID = baseID + "_num_preds"
  val outputColName = "Prediction"
  val tempTableName = "ARIMA_raw_table"

  def getOutputSchema(params: OperatorParameters): Seq[ColumnDef] = {
    val colToProcess = params.getTabularDatasetSelectedColumn(columnID)._2
    val colToGroupBy = params.getTabularDatasetSelectedColumn(groupByID)._2
    if (colToGroupBy.length > 0) {
      List(ColumnDef(colToGroupBy, ColumnType.String)) :+
        ColumnDef("Step", ColumnType.Int) :+
        ColumnDef(colToProcess, ColumnType.Double)
    } else {
      List(ColumnDef("Step", ColumnType.Int)) :+
        ColumnDef(colToProcess, ColumnType.Double)
    }
  }
}
