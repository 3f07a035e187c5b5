/*
 * Describes a structure by its name, its numeric type and an ordered list of field pairs.
 */
package com.pelmelio.wpp

data class StructSpec(val name: String, val type: Int, val fields: List<Pair<String, String>>)
