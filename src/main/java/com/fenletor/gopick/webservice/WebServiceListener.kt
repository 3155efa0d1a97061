/*
 * Abstract callback taking nullable content, status flag, status code and optional message.
 */
package com.fenletor.gopick.webservice

abstract class WebServiceListener<T> {
    abstract fun run(content: T?, status: Boolean, statusCode: Int, msg: String = "")
}
