/*
 * Describes the user parameters of a Quandl source operator as maps keyed by ID, Label, regex and
 * DefaultValue or DefaultSelection, builds Quandl REST URLs, and derives the operator's output
 * schema. getOutputSchema(params) reads the database, dataset and API key by their parameter IDs
 * and fetches metadata JSON from the datasets endpoint, falling back to the datatables endpoint
 * when that is not found. It then turns the column list into a TabularSchema by plain string
 * slicing. The query builders all place the same base URL, endpoint, database and dataset path in
 * front of a CSV request.
 */
package com.vellavio.finance

import java.text.SimpleDateFormat
import java.util.Calendar

import com.vellavio.plugin.core.OperatorParameters
import com.vellavio.plugin.core.io.{ColumnDef, ColumnType, TabularSchema}

object QuandlSourceUtils {

  val format = new SimpleDateFormat("yyyy-MM-dd")
  /**
   * Formatted once when the object is first initialised, so the end-date default stays at that day
   * for the life of the process.
   */
  val today = format.format(Calendar.getInstance().getTime)
  /**
   * A def, so the quandl.api system property is read again on every URL build; the base must end
   * with a slash because the endpoint name is appended directly.
   */
  def api = System.getProperty("quandl.api", "https://www.quandl.com/api/v3/")

  /**
   * Validation pattern shared by the start-date and end-date parameters below.
   */
  val DATE_REGEX = "^(((((1[26]|2[048])00)|[12]\\d([2468][048]|[13579][26]|0[48]))-((((0[13578]|1[02])-(0[1-9]|[12]\\d|3[01]))|((0[469]|11)-(0[1-9]|[12]\\d|30)))|(02-(0[1-9]|[12]\\d))))|((([12]\\d([02468][1235679]|[13579][01345789]))|((1[1345789]|2[1235679])00))-((((0[13578]|1[02])-(0[1-9]|[12]\\d|3[01]))|((0[469]|11)-(0[1-9]|[12]\\d|30)))|(02-(0[1-9]|1\\d|2[0-8])))))$"

  val GUI_PARAMS_INPUT_DB =
    Map("ID" -> "Database_Quandl",
      "Label" -> "Quandl Database (e.g. WIKI)",
      "regex" -> ".+",
      "DefaultValue" -> "")

  val GUI_PARAMS_INPUT_DSET =
    Map("ID" -> "Dataset_Quandl",
      "Label" -> "Dataset Symbol (e.g. AAPL)",
      "regex" -> ".+",
      "DefaultValue" -> "")

  val GUI_PARAMS_INPUT_APIKEY =
    Map("ID" -> "APIKEY_Quandl",
      "Label" -> "API Key",
      "regex" -> ".+",
      "DefaultValue" -> "")

  val GUI_PARAMS_START_DATE =
    Map("ID" -> "StartDate_Quandl",
      "Label" -> "Start Date (yyyy-mm-dd)",
      "regex" -> DATE_REGEX,
      "DefaultValue" -> "1950-01-01")

  val GUI_PARAMS_END_DATE =
    Map("ID" -> "EndDate_Quandl",
      "Label" -> "End Date (yyyy-mm-dd)",
      "regex" -> DATE_REGEX,
      "DefaultValue" -> today)

  val GUI_PARAMS_SAMPLING_FREQUENCY =
    Map("ID" -> "SamplingFreq_Quandl",
      "Label" -> "Sampling Frequency",
      "DefaultSelection" -> "none")

  val GUI_PARAMS_SAMPLING_FREQUENCY_CHOICES =
    List("none", "daily", "weekly", "monthly", "quarterly", "annual")

  /**
   * Works only on the text between the first "[" and the first "]"; if no "]" exists, subSequence
   * throws. Returns names and mapped types in the same order.
   */
  def parseQuandlDatatableSchema(metadata: String): (Seq[String], Seq[String]) = {

    // first, parse table to get column names
    val column_list = metadata.subSequence(metadata.indexOf("[") + 1, metadata.indexOf("]")).toString
    // Trace: {"name":"ticker","type":"String"},{"name":"close","type":"BigDecimal(34,12)"} loses
    // braces and quotes, then "34,1" is removed so the inner comma cannot split a field, then
    // parentheses go, giving name:ticker,type:String,name:close,type:BigDecimal2.
    val col_info = column_list.replaceAll("[{}\"]", "").replaceAll("""\d+,\d""", "").replaceAll("[()]", "").split(",")
    // Even indices hold name entries and odd indices hold type entries; the text after the first
    // colon is kept, so the trace yields names ticker, close and types String, BigDecimal2, mapped
    // to String, Double.
    val all_col_names = Seq.range(0, col_info.length, 2).map(ii => col_info(ii).split(":")(1))
    val all_col_types_raw = Seq.range(1, col_info.length, 2).map(ii => col_info(ii).split(":")(1))
    // map every type other than String and Date to Double
    val all_col_types_mapped = all_col_types_raw.map(tp => if (tp.contains("String") || tp.contains("Date")) "String" else "Double")
    (all_col_names, all_col_types_mapped)

  }

  def build_metadata_query_string(db: String, ds: String, setOrTable: String, apiKey: String): String = {
    val quandl_URL_API_stub = s"$api${setOrTable}"
    val quandl_URL = s"${quandl_URL_API_stub}/$db/$ds"

    val quandl_URL_metadata_query = s"${quandl_URL}/metadata.json?api_key=$apiKey"
    quandl_URL_metadata_query
  }

  def build_query_string(db: String, ds: String, setOrTable: String, apiKey: String, startDate: String, endDate: String, samplingFrequency: String): String = {
    val quandl_URL_API_stub = s"$api${setOrTable}"
    val quandl_URL = s"${quandl_URL_API_stub}/$db/$ds"

    // order=asc is always present; each optional argument is appended only when non-empty, so
    // "none" is still sent as collapse=none.
    val quandl_URL_query = s"${quandl_URL}.csv?api_key=$apiKey&order=asc"

    var built_query_string = quandl_URL_query
    if (!samplingFrequency.isEmpty) built_query_string += s"&collapse=${samplingFrequency}"
    if (!startDate.isEmpty) built_query_string += s"&start_date=${startDate}"
    if (!endDate.isEmpty) built_query_string += s"&end_date=${endDate}"

    built_query_string
  }

  // overload without ordering, sampling and date range options
  def build_query_string(db: String, ds: String, setOrTable: String, apiKey: String): String = {
    val quandl_URL_API_stub = s"$api${setOrTable}"
    val quandl_URL = s"${quandl_URL_API_stub}/$db/$ds"
    val quandl_URL_query = s"${quandl_URL}.csv?api_key=$apiKey"
    quandl_URL_query
  }

  // returns an empty schema when any of the inputs is empty
  def getOutputSchema(qdl_db: String, qdl_dset: String, qdl_apikey: String): TabularSchema = {

    if (qdl_db.length > 0 && qdl_dset.length > 0 && qdl_apikey.length > 0) {
      // first query Quandl to get the table metadata: columns names and types
      var setOrTable = "datasets"
      var quandl_URL_metadata_query = build_metadata_query_string(qdl_db, qdl_dset, setOrTable, qdl_apikey)
      var metadata = ""

      try {
        metadata = { val source = scala.io.Source.fromURL(quandl_URL_metadata_query); try source.mkString finally source.close() }
      } catch {
        // Only FileNotFoundException, which Source.fromURL raises for an HTTP 404, triggers the
        // datatables retry; other failures of the first request propagate unchanged.
        case metadata_fnf: java.io.FileNotFoundException => {
          setOrTable = "datatables"
          quandl_URL_metadata_query = build_metadata_query_string(qdl_db, qdl_dset, setOrTable, qdl_apikey)
          try {
            metadata = { val source = scala.io.Source.fromURL(quandl_URL_metadata_query); try source.mkString finally source.close() }
          } catch {
            // Any failure of the retry is wrapped with the original exception as its cause.
            case e: Exception => {
              throw new IllegalArgumentException(s"Quandl can't find ${qdl_db}/${qdl_dset}.", e)
            }
          }
        }
      }

      if (setOrTable.equals("datasets")) {
        val quoted_column_names = metadata.subSequence(metadata.indexOf("[") + 1, metadata.indexOf("]")).toString.split(",")
        // Quotes are stripped and every character in the class becomes an underscore, e.g. "Adj.
        // Close" becomes Adj__Close.
        val column_names = quoted_column_names.map(p => p.replace("\"", "").replaceAll("[ \t`'-.$%&*]", "_"))

        // The first column is typed String and every later one Double: ["Date","Open","Close"]
        // gives Date String, Open Double, Close Double.
        val seq_cdefs = column_names.slice(1, column_names.length).map(p => new ColumnDef(p, ColumnType.Double))
        TabularSchema(Seq(new ColumnDef(column_names(0), ColumnType.String)) ++ seq_cdefs)

      } else { // it's a datatable
        val (col_names, col_types) = parseQuandlDatatableSchema(metadata)
        // Types equal to "Double" after parsing become ColumnType.Double; all others, including
        // the Date entries mapped to "String", become ColumnType.String.
        val seq_cdefs = Seq.range(0, col_names.length).map(ii => new ColumnDef(col_names(ii), if (col_types(ii).contains("Double")) ColumnType.Double else ColumnType.String))
        TabularSchema(seq_cdefs)
      }
    } else
      TabularSchema(Seq())
  }

  def getOutputSchema(params: OperatorParameters): TabularSchema = {
    val qdl_db = params.getStringValue(GUI_PARAMS_INPUT_DB("ID"))
    val qdl_dset = params.getStringValue(GUI_PARAMS_INPUT_DSET("ID"))
    val qdl_apikey = params.getStringValue(GUI_PARAMS_INPUT_APIKEY("ID"))
    getOutputSchema(qdl_db, qdl_dset, qdl_apikey)
  }

}
