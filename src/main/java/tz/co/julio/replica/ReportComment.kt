/*
 * Click handler that puts its captured comment into the shared report state when invoked.
 */
package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ReportComment(
    private val comment: JSONObject,
    private val report: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        report.value = comment
    }
}
