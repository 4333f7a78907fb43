package com.zoho.remotecontrolplugin

class PluginDetails {
    var screenShare: String? = null
    var appID: String? = null
    var certificate: String? = null
    var licenseKey: String? = null
    var professionalLicenseKey: String? = null

    /** Epoch milliseconds after which the validation no longer holds. */
    var expiry: Long = 0
}
