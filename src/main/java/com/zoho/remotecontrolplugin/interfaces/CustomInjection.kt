/*
 * Contract for receiving a string-keyed configuration map; the application implements it.
 */
package com.zoho.remotecontrolplugin.interfaces

import java.util.HashMap

interface CustomInjection {
    fun setupInjection(config: HashMap<String, Any?>)
}
