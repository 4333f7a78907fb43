package com.zoho.remotecontrolplugin

import java.util.HashMap

internal class PluginVerifier : ApiCall.IPluginVerifer {
    /** Caller uid to whether it was verified. */
    override val verifier = HashMap<Int, Boolean>()

    /** Uid of the caller being validated. */
    override var sendingId = 0
}
