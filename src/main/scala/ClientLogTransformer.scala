/*
 * Builds two-level "top ten" reports from parsed client log records and writes them as rows to a
 * Cassandra table. publishReport reads a user-agent regex file from the file_blobs table, builds a
 * Parser from it, and runs the OS report for reportId 11 or the client report for reportId 12.
 * Each report groups the logs by the OS or device type that JsonFieldsParser reads from
 * SerializedFields, and saves the ten largest groups as level-1 rows. It then filters the raw logs
 * again for each of those groups and saves the ten busiest accounts as level-2 rows. Each report
 * makes one Spark pass for the level-1 grouping and one filtered pass per group for level 2.
 */
import com.datastax.spark.connector._

import org.apache.spark.SparkContext._
import org.apache.spark.SparkContext
import com.github.nscala_time.time.Imports._
import org.apache.spark.rdd.RDD

import Microsoft.TV.Cloud.Analytics.Spark.ClientLog
import UAparser._
import org.apache.commons.io.IOUtils;
/**
 * Contains logic that given an RDD of parsed Client logs, can transform them into reports
 */
class ClientLogTransformer(val jobStartTime: DateTime, val jobEndTime:DateTime) extends Serializable{

 //entry point
  def publishReport(reportId:Int,sc: SparkContext, outKeySpace: String, outTable: String, rawClientLogs: RDD[(String,ClientLog)]) = {
    // read user agent parser yaml from cassandra

    val blobTable = "file_blobs"
    val blobName = "regexes.yaml"

    // first fails when no row has this filename, so the job stops before any report is written;
    // the content column is read as raw bytes.
    val blobBytes = sc.cassandraTable(outKeySpace, blobTable).select("content").where("filename=?", blobName).first.get[Array[Byte]]("content");
    val blobString = IOUtils.toString(blobBytes, "UTF-8");
    // The parser is built once on the driver and passed into every mapping and filtering closure,
    // so it travels to the executors with them.
    val userAgentParser = Parser.create(blobString);

    //generate the corresponding report
     if(reportId==11) createDeviceOsReport(sc, outKeySpace, outTable, rawClientLogs, userAgentParser)

     // reportId values other than 11 and 12 still load the regex blob but write nothing.
     if(reportId==12) createDeviceClientReport(sc, outKeySpace, outTable, rawClientLogs, userAgentParser)
   
  }


  //Device OS Report
  private def createDeviceOsReport(sc: SparkContext, outKeySpace: String, outTable: String, rawClientLogs: RDD[(String,ClientLog)],userAgentParser : Parser): Unit = {

  
    //level 1 group by os type
    val ostypes = getOsOrClientTypesMap(rawClientLogs, "os", userAgentParser)
    //only take the 10 largest groups
    val groups = ostypes.reduceByKey(_ + _).sortBy(_._2, false).collect().take(10)    
    
    // Counts every (type, 1) pair, so this is the number of log records, including those outside
    // the top ten.
    val total = ostypes.count
    
    val scenarioId=6           
    var reportLevel = 1; 
    // Renders a YYYYMMdd day followed by two zero digits, giving a ten-digit integer that ties
    // every row of this run to the job start day.
    val dateId = jobStartTime.toString("YYYYMMdd00").toInt  
    var keyId = ""; 
    var displayName= "Device OS";
    var externalId= "Device OS"; 
    var timeResolutionId = 1; 
    var value:Float = total;
    
    // Each tuple lists its fields in the same order as the column names passed to saveToCassandra
    // below.
    var contentL1 = scala.collection.mutable.ListBuffer.empty[(Int,Int,Int,String,String,String,DateTime,Int,Float)]
    var i = 1
    groups.foreach( x => {
         timeResolutionId = 1;
         reportLevel = 1;
         // Level-1 keys are the 1-based rank in uppercase hex, so ranks 1 to 9 give "1" to "9" and
         // rank 10 gives "A".
         keyId =i.toHexString.toUpperCase         
         displayName= x._1
         externalId= x._1
         value = x._2   
         
         // lastmodified is the driver clock at the moment each row is built, not the job start or
         // end time.
         contentL1+=((scenarioId,reportLevel,dateId,keyId,displayName,externalId,DateTime.now,timeResolutionId,value))  
                 
         i=i+1
         }
    )
    
    //save as a report
    val report = sc.parallelize(contentL1)    
    report.saveToCassandra(outKeySpace, outTable, SomeColumns("scenarioid", "reportlevel", "dateid", "keyid", "displayname", "externalid", "lastmodified", "timeresolutionid", "value")) 

    
     //level2 group by account
     var contentL2 = scala.collection.mutable.ListBuffer.empty[(Int,Int,Int,String,String,String,DateTime,Int,Float)]
     i = 1
    groups.foreach( x => {
         val os = x._1
         // Each group starts its own filter, reduce and sort job over the whole rawClientLogs RDD,
         // so up to ten extra passes run, each parsing every record again.
         val accounts = getAccountsMapForOsOrDeviceType(rawClientLogs,"os", os , userAgentParser).reduceByKey(_ + _).sortBy(_._2, false).collect().take(10)
         var j = 1
         accounts.foreach( y => {
            timeResolutionId = 2;
            reportLevel = 2;
            // Level-2 keys join the parent rank and the account rank in hex, e.g. third OS and
            // tenth account gives "3|A". This lets a row be matched to its level-1 parent.
            keyId =i.toHexString.toUpperCase + "|" + j.toHexString.toUpperCase        
            displayName= y._1
            externalId= y._1
            value = y._2   
            
            contentL2+=((scenarioId,reportLevel,dateId,keyId,displayName,externalId,DateTime.now,timeResolutionId,value))  
                    
            j=j+1  
         })         
         
         i=i+1
         } 
    )             
            
      //save as a report
    val report2 = sc.parallelize(contentL2)    
    report2.saveToCassandra(outKeySpace, outTable, SomeColumns("scenarioid", "reportlevel", "dateid", "keyid", "displayname", "externalid", "lastmodified", "timeresolutionid", "value")) 
  }


  //Device Client Report
  private def createDeviceClientReport(sc: SparkContext, outKeySpace: String, outTable: String, rawClientLogs: RDD[(String,ClientLog)], userAgentParser : Parser): Unit = {

  
    //level 1 group by client type
    val clients = getOsOrClientTypesMap(rawClientLogs, "client", userAgentParser)
    //only take the 10 largest groups
    val groups = clients.reduceByKey(_ + _).sortBy(_._2, false).collect().take(10)    
    
    val total = clients.count
    
    // Same flow as the OS report; only the category string, scenario id 7 and labels differ.
    val scenarioId=7  
    var reportLevel = 1; 
    val dateId = jobStartTime.toString("YYYYMMdd00").toInt  
    var keyId = ""; 
    var displayName= "Device Client";
    var externalId= "Device Client"; 
    var timeResolutionId = 1; 
    var value:Float = total;
    
    var contentL1 = scala.collection.mutable.ListBuffer.empty[(Int,Int,Int,String,String,String,DateTime,Int,Float)]
    var i = 1
    groups.foreach( x => {
         timeResolutionId = 1;
         reportLevel = 1;
         keyId =i.toHexString.toUpperCase         
         displayName= x._1
         externalId= x._1
         value = x._2   
         
         contentL1+=((scenarioId,reportLevel,dateId,keyId,displayName,externalId,DateTime.now,timeResolutionId,value))  
                 
         i=i+1
         }
    )
    
    //save as a report
    val report = sc.parallelize(contentL1)    
    report.saveToCassandra(outKeySpace, outTable, SomeColumns("scenarioid", "reportlevel", "dateid", "keyid", "displayname", "externalid", "lastmodified", "timeresolutionid", "value")) 

    
     //level2 group by account
     var contentL2 = scala.collection.mutable.ListBuffer.empty[(Int,Int,Int,String,String,String,DateTime,Int,Float)]
     i = 1
    groups.foreach( x => {
         val client = x._1
         // Accounts are ranked only among logs whose device type equals this group name exactly.
         val accounts = getAccountsMapForOsOrDeviceType(rawClientLogs,"client", client , userAgentParser).reduceByKey(_ + _).sortBy(_._2, false).collect().take(10)
         var j = 1
         accounts.foreach( y => {
            timeResolutionId = 2;
            reportLevel = 2;
            keyId =i.toHexString.toUpperCase + "|" + j.toHexString.toUpperCase        
            displayName= y._1
            externalId= y._1
            value = y._2   
            
            contentL2+=((scenarioId,reportLevel,dateId,keyId,displayName,externalId,DateTime.now,timeResolutionId,value))  
                    
            j=j+1  
         })         
         
         i=i+1
         } 
    )             
            
      //save as a report
    val report2 = sc.parallelize(contentL2)    
    report2.saveToCassandra(outKeySpace, outTable, SomeColumns("scenarioid", "reportlevel", "dateid", "keyid", "displayname", "externalid", "lastmodified", "timeresolutionid", "value")) 
  }

 
  //A function that given a list of client logs, will produce (key, 1) pairs
  // where Key=OS Type or Client Type, "Unknown" when the log has no serialized fields
  private def getOsOrClientTypesMap(rawClientLogs: RDD[(String,ClientLog)], category: String, userAgentParser : Parser): RDD[(String, Int)] = {
    //parse the serialized fields of each Client Log
    rawClientLogs.map(log => { 
      val jsonFields = log._2.SerializedFields            
      // Logs with null SerializedFields are counted under "Unknown". A category other than "os" or
      // "client" also leaves every record as "Unknown".
      var target = "Unknown"     
      if (jsonFields != null) {
        var parser = new JsonFieldsParser(jsonFields, userAgentParser);
        if(category=="os") target = parser.getOsType
        if(category=="client") target = parser.getDeviceType
      }
      (target, 1)
    })
  }

  private def filterLogByOsOrClientType(jsonFields: String, category: String, pattern:String, userAgentParser : Parser) : Boolean = {
    // Logs with null SerializedFields never match, even when pattern is "Unknown". An "Unknown"
    // group's accounts therefore come only from logs that the parser itself labelled "Unknown".
    if (jsonFields == null) return false

    var parser = new JsonFieldsParser(jsonFields, userAgentParser);
    var target = ""
    if(category=="os")  target = parser.getOsType
    if(category=="client") target = parser.getDeviceType

    // Plain string equality, so case and spacing must match the level-1 group name exactly.
    if(target==pattern) true else false
  }

  private def getAccountsMapForOsOrDeviceType(rawClientLogs: RDD[(String,ClientLog)], category: String, pattern:String, userAgentParser : Parser) : RDD[(String, Int)] = {
    // The filter calls an instance method, so Spark serializes the whole transformer into the
    // closure; this is why the class extends Serializable.
    var matched = rawClientLogs.filter(log => filterLogByOsOrClientType(log._2.SerializedFields,category,pattern, userAgentParser))
    matched.map(log => { 
      val clientLog= log._2
      (clientLog.AccountId, 1)
    })
  }
  
}
