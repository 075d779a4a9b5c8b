package com.obletec.hermex

import com.obletec.hermex.data.HermesClient
import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal class AnswerRequestHandler(
    private val question: Boolean,
    private val secret: Boolean,
    private val request: JSONObject,
    private val answer: String,
    private val id: String?,
    private val sessionId: String?,
    private val model: AppViewModel,
    private val generation: Int
) : suspend (HermesClient) -> Unit {

    override suspend fun invoke(api: HermesClient) {
        // Secret outranks question, and only a non-secret question returns a receipt.
        val receipt = when {
            question && !secret -> api.answerQuestion(request.optString("id"), answer, id)
            secret -> {
                api.answerSecret(request.optString("id"), answer)
                null
            }
            else -> {
                // sessionId must be non-null on this path, or this throws.
                api.answer(sessionId!!, answer)
                null
            }
        }
        // Runs after the answer is sent and before any local state changes.
        model.ensureActiveContext(api, generation)
        // A null id dismisses the request instead of recording an answer.
        if (id == null) model.reducer.dismissRequest(request.optString("id"))
        else model.reducer.recordAnswer(request.optString("id"), id, answer, receipt?.complete == true)
        model.mutable.update { it.copy(transcript = model.reducer.state) }
    }
}
