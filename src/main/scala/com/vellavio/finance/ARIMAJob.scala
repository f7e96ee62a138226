/*
 * Fits ARIMA(p, d, q) models with the spark-ts library and forecasts a chosen number of future
 * steps. The job reads the column selections, p, d, q and the step count through the shared IDs.
 * It then fits either one model per distinct value of the grouping column or one model for the
 * whole ordered series. Each series is ordered, collected to the driver as a dense vector, fitted
 * and forecast, and each model appends one row to an HTML summary table. Forecast rows are
 * assembled on the driver and parallelized into a DataFrame matching getOutputSchema. That
 * DataFrame is returned with the summary table in the addendum under SUMMARY_TABLE_ID for the GUI.
 */
package com.vellavio.finance

import com.vellavio.plugin.core.OperatorListener
import com.vellavio.plugin.core.OperatorParameters
import com.vellavio.plugin.core.io.TabularSchema
import com.vellavio.plugin.core.spark.templates.SparkDataFrameJob
import com.vellavio.plugin.core.spark.utils.SparkRuntimeUtils
import com.vellavio.plugin.core.utils.HdfsParameterUtils
import com.vellavio.plugin.core.utils.HtmlTabulator
import org.apache.spark.mllib.linalg.Vectors
import com.cloudera.sparkts.models.ARIMA
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.Row
import ARIMAUtils._

import scala.collection.mutable

class ARIMAJob extends SparkDataFrameJob {
  override def transformWithAddendum(params: OperatorParameters,
                                     dataFrame: DataFrame,
                                     sparkUtils: SparkRuntimeUtils,
                                     listener: OperatorListener): (DataFrame, Map[String, AnyRef]) = {

    /**
      * HDFS parameters for where the file should live and how it is formatted
      */
    val sqlContext = dataFrame.sqlContext
    val sc = sqlContext.sparkContext

    val outputDir = HdfsParameterUtils.getOutputPath(params)
    val overwrite = HdfsParameterUtils.getOverwriteParameterValue(params)
    val storageFormat = HdfsParameterUtils.getHdfsStorageFormatType(params)

    /**
      * Pick out the column to process, the column to order by, and the column to group by
      */
    val colToProcess = params.getTabularDatasetSelectedColumn(columnID)._2
    val colToGroupBy = params.getTabularDatasetSelectedColumn(groupByID)._2
    val colToOrderBy = params.getTabularDatasetSelectedColumn(timestampID)._2

    /**
      * p,d,q for ARIMA
      */
    val p = params.getIntValue(pID)
    val d = params.getIntValue(dID)
    val q = params.getIntValue(qID)
    val num_predictions = params.getIntValue(num_predID)

    // The header row comes first and each fitted model appends one row, so two categories yield a
    // three-row table.
    var model_summary_map = mutable.Seq[Seq[String]](Seq("Category/Grouping",
      "AR Terms",
      "MA Terms",
      "Intercept",
      "AIC/Goodness of fit",
      "Is Stationary?"))
    val all_forecasts = mutable.Map[String, Array[Double]]()

    if (colToGroupBy.length > 0) {
      // Distinct grouping values are collected to the driver and read with getString, so each
      // category becomes a String key; one model is fitted per value.
      val unique_categories = dataFrame.select(colToGroupBy).distinct().collect().map(r => r.getString(0))
      for (category <- unique_categories) {
        val proc_df = dataFrame.filter(dataFrame(colToGroupBy) === category).orderBy(colToOrderBy).select(colToProcess)
        // The ordered Timeseries column is read with getDouble, so it is expected to hold doubles,
        // and the whole series for one category sits in driver memory.
        val ts_filtered = Vectors.dense(proc_df.collect().map(r => r.getDouble(0)))
        val arima_model = ARIMA.fitModel(p, d, q, ts_filtered)

        val forecast = arima_model.forecast(ts_filtered, num_predictions)
        val coefs = arima_model.coefficients
        val intercept = coefs(0)
        // The coefficients are [c, p AR terms, q MA terms]. For example, p = 2 and q = 1 give
        // [c, a1, a2, m1]: AR = a1,a2 and MA = m1.
        val ar_terms = coefs.slice(1, 1 + p)
        val ma_terms = coefs.slice(1 + p, 1 + p + q)
        val aic = arima_model.approxAIC(ts_filtered)
        val is_stationary = arima_model.isStationary()
        val is_invertible = arima_model.isInvertible

        model_summary_map = model_summary_map :+ Seq(category,
          ar_terms.mkString(","),
          ma_terms.mkString(","),
          intercept.toString,
          aic.toString,
          is_stationary.toString)

        // The forecast holds the fitted history followed by the new steps, so dropping the series
        // length keeps just the future values: 100 observations and 5 steps ahead give 105
        // entries, of which the last 5 are kept.
        all_forecasts(category) = forecast.toArray.drop(ts_filtered.size)
      }

      // Rows are built category by category, then step 1 to num_predictions, in the grouped
      // schema's order (category String, Step Int, value Double); categories A and B with 3 steps
      // give A1, A2, A3, B1, B2, B3.
      var df_rdd = Array.empty[Row]
      for (category <- unique_categories) {
        for (row <- 0 until num_predictions) {
          val row_data = List(category, row + 1, all_forecasts(category)(row))
          df_rdd = df_rdd :+ Row.fromSeq(row_data)
        }
      }
      val output_column_defs = getOutputSchema(params)
      val tab_schema = TabularSchema(output_column_defs)
      val outputDF = sqlContext.createDataFrame(sc.parallelize(df_rdd), sparkUtils.convertTabularSchemaToSparkSQLSchema(tab_schema))
      val addendum = Map[String, AnyRef]((SUMMARY_TABLE_ID, HtmlTabulator.format(model_summary_map)))
      (outputDF, addendum)
    } else {
      // Without a grouping column the same fit runs once over the entire dataset, and its results
      // are filed under the label Data.
      val proc_df = dataFrame.orderBy(colToOrderBy).select(colToProcess)
      val ts_filtered = Vectors.dense(proc_df.collect().map(r => r.getDouble(0)))
      val arima_model = ARIMA.fitModel(p, d, q, ts_filtered)

      val forecast = arima_model.forecast(ts_filtered, num_predictions)
      val coefs = arima_model.coefficients
      val intercept = coefs(0)
      val ar_terms = coefs.slice(1, 1 + p)
      val ma_terms = coefs.slice(1 + p, 1 + p + q)
      val aic = arima_model.approxAIC(ts_filtered)
      val is_stationary = arima_model.isStationary()
      val is_invertible = arima_model.isInvertible

      model_summary_map = model_summary_map :+ Seq("Data",
        ar_terms.mkString(","),
        ma_terms.mkString(","),
        intercept.toString,
        aic.toString,
        is_stationary.toString)

      all_forecasts("Data") = forecast.toArray.drop(ts_filtered.size)

      var df_rdd = Array.empty[Row]
      for (row <- 0 until num_predictions) {
        // Step stays an Int to match the output schema
        val row_data = List[Any](row + 1, all_forecasts("Data")(row))
        df_rdd = df_rdd :+ Row.fromSeq(row_data)
      }
      val output_column_defs = getOutputSchema(params)
      val tab_schema = TabularSchema(output_column_defs)
      val outputDF = sqlContext.createDataFrame(sc.parallelize(df_rdd), sparkUtils.convertTabularSchemaToSparkSQLSchema(tab_schema))
      val addendum = Map[String, AnyRef]((SUMMARY_TABLE_ID, HtmlTabulator.format(model_summary_map)))
      (outputDF, addendum)
    }
  }
}
