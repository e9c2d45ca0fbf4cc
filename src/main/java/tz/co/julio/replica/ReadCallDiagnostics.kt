package tz.co.julio.replica

import org.json.JSONObject

/** Reads the locally stored call diagnostics history. */
private suspend fun readCallDiagnostics(model: InboxModel): JSONObject? =
    model.app.history.read("call-diagnostics")
