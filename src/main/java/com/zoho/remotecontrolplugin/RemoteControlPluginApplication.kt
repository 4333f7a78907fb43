/*
 * Application that stores itself in a static field when created, so showToast works without a
 * Context passed in, and that keeps licence keys handed over through CustomInjection.
 */
package com.zoho.remotecontrolplugin

import android.app.Application
import android.widget.Toast

import com.zoho.remotecontrolplugin.interfaces.CustomInjection

import java.util.HashMap

class RemoteControlPluginApplication : Application(), CustomInjection {

    /** Licence keys handed over by a successful validation, kept for the input injection. */
    internal val injectionConfig = HashMap<String, Any?>()

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    /**
     * Copies only these three keys; an absent key keeps its earlier value, and a key present with
     * a null value stores null.
     */
    override fun setupInjection(config: HashMap<String, Any?>) {
        for (key in listOf("ELM_LICENSE_KEY", "BACKWARD_COMPATIBILITY_KEY", "PROFESSIONAL_LICENSE_KEY")) {
            if (config.containsKey(key)) injectionConfig[key] = config[key]
        }
    }

    companion object {
        private lateinit var instance: RemoteControlPluginApplication

        fun showToast(message: String) {
            Toast.makeText(instance, message, Toast.LENGTH_SHORT).show()
        }
    }
}
