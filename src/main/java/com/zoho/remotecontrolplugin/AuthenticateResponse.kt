/*
 * Shape of a validation reply: a representation carrying plugin details and a backward
 * compatibility key, or an error.
 */
package com.zoho.remotecontrolplugin

class AuthenticateResponse {
    var representation: Representation? = null
    var error: Error? = null

    class Representation {
        var pluginDetails: String? = null
        var backwardCompatibilityKey: String? = null
    }

    class Error {
        var errorCode: String? = null
        var message: String? = null
    }
}
