/*
 * Builds the JSON reply strings sent back to the mini-program, each with a numeric code (default
 * 0) and a result, and prints every reply to standard output before returning it.
 */
package com.galvovex.unimp.uni_mini_program_plugin

import org.json.JSONObject

/**
 * unimp 返回信息处理
 *
 */
object UniAppResultUtils {
    /**
     * code 为返回码
     * {
     *  "code": code,
     *  "result": "具体返回信息"
     * }
     */
    fun getSimpleResult(data: Any?, code: Int = 0): String {
        val json = JSONObject()
        json.put("code", code)
        json.put("result", data)
        println("------------>>>  $json")
        return json.toString()
    }

    /**
     * code 为返回码
     * {
     *  "code": code,
     *  "result":
     *          {
     *          "具体数据":"具体返回信息"
     *          }
     * }
     */
    fun getJsonResult(data: Any?, code: Int = 0): String {
        val json = JSONObject()
        json.put("code", code)
        // The string form of data must itself be a JSON object, e.g. "{\"a\":1}"; a null data
        // becomes "null", and JSONObject then throws JSONException.
        json.put("result", JSONObject(data.toString()))
        println("------------>>>  $json")
        return json.toString()
    }
}
