/*
 * String keys naming each kind of dump that can be requested, plus a default timeout for vertical
 * scale operations, kept as compile-time constants.
 */
package com.mileren.manager.rest.util

object Constants {

  final val DUMP_OPTION_SUMMARY_DUMP: String = "summary"
  final val DUMP_OPTION_JVM_THREAD_DUMP: String = "thread"
  final val DUMP_OPTION_NETWORK_DUMP: String = "network"
  final val DUMP_OPTION_LOG_DUMP: String = "log"
  final val DUMP_OPTION_ALL_AGENTS_LOG_DUMP: String = "all-agents-logs"
  final val DUMP_OPTION_PROCESSING_UNIT_DUMP: String = "processingUnits"
  final val DUMP_OPTION_JVM_HEAP_DUMP: String = "heap"

  final val TIMEOUT_FOR_VERTICAL_SCALE_OPERATION_DEFAULT : Int = 60000

}
