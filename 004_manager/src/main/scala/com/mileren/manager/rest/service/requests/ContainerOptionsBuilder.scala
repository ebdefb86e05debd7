/*
 * Merges zone, memory and extra VM options into an existing space-separated JVM argument string,
 * and each new option replaces earlier ones with the same -D key or memory flag.
 */
package com.mileren.manager.rest.service.requests

object ContainerOptionsBuilder {

  val memoryArgs = List("-Xms", "-Xmx")

  def merge(envVar: Option[String], memory: Option[String], zone: Option[String], vmOptions: Option[List[String]]): String = {
    var newArgs = vmOptions.getOrElse(List())

    if (zone.isDefined)
      newArgs = s"-Dcom.gs.zones=${zone.get}" :: newArgs

    // Memory flags are prepended last, so they are applied first and a later entry with the same
    // key wins. For example, memory "2g" applied to "-Xmx1g -Dfoo=1" gives "-Dfoo=1 -Xms2g
    // -Xmx2g".
    if (memory.isDefined)
      newArgs = memoryArgs.map(_ + memory.get) ::: newArgs

    var args = envVar.getOrElse("").split(" ").toList

    newArgs.foreach(newArg => {
      args = merge(args, newArg)
    })

    args.mkString(" ")
  }

  // Drops any existing argument that newArg overrides (same -D key or same memory flag), then appends newArg
  private def merge(args: List[String], newArg: String) ={
    var result = args
    if (newArg.startsWith("-D")) {
      var tokens = newArg.split("=")
      if (tokens.length == 1)
        result = result.filter(arg => !arg.equals(tokens(0)))
      else
        result = result.filter(arg => !arg.startsWith(tokens(0) + "="))
    }
    else{
      memoryArgs.foreach(m => {
        if (newArg.startsWith(m))
          result = result.filter(arg => !arg.startsWith(m))

      })
    }

    result :+ newArg

  }

}
