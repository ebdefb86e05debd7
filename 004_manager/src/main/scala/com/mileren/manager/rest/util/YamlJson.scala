package com.mileren.manager.rest.util

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory

/**
 * Converts a YAML document to the same document as JSON.
 */
object YamlJson {
  private val yamlReader = new ObjectMapper(new YAMLFactory())
  private val jsonWriter = new ObjectMapper()

  def convertYamlToJson(yaml: String): String = jsonWriter.writeValueAsString(yamlReader.readTree(yaml))
}
