/*
 * Builds the JSON string for a page callback from either a data object or an exception; the
 * private constructor keeps exactly one of them set.
 */
package com.galleza.intra.browser

import org.json.JSONObject

/**
 * The answer handed to the page's callback: {"success":true,"data":{...}} or
 * {"success":false,"message":"..."}.
 */
class ResponseJson private constructor(private val data: JSONObject?, private val error: Exception?) {

    constructor(data: JSONObject) : this(data, null)

    constructor(error: Exception) : this(null, error)

    fun json(): String = JSONObject().also {
        it.put("success", error == null)
        if (error == null) {
            it.put("data", data)
        } else {
            // A null message falls back to toString().
            it.put("message", error.message ?: error.toString())
        }
    }.toString()
}
