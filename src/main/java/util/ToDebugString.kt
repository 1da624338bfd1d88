package util

import json.toPrettyJson

/**
 * A readable dump of [value] for debug screens: its fields as indented JSON, or its toString()
 * when it can't be written as JSON.
 */
fun toDebugString(value: Any?): String = value.toPrettyJson() ?: value.toString()
