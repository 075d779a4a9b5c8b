/*
 * Sends a user's reply to a pending request through the given client, then records it in the
 * reducer and republishes the transcript. The handler is itself a suspending function, so whoever
 * runs it supplies the HermesClient.
 */
package com.obletec.hermex

import com.obletec.hermex.data.HermesClient
import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal class AnswerRequestHandler(
    private val question: Boolean,
    private val secret: Boolean,
    private val request: JSONObject,
    private val answer: String,
    private val questionId: String?,
    private val requestId: String,
    private val model: AppViewModel,
    private val generation: Int
) : suspend (HermesClient) -> Unit {

    override suspend fun invoke(api: HermesClient) {
        // Secret takes precedence over question, so a secret question goes through answerSecret,
        // and only answerQuestion yields a receipt.
        val receipt = when {
            question && !secret -> api.answerQuestion(request.optString("id"), answer, questionId)
            secret -> {
                api.answerSecret(request.optString("id"), answer)
                null
            }
            else -> {
                api.answer(requestId, answer)
                null
            }
        }
        model.ensureActiveContext(api, generation)
        // A null question id dismisses the request instead of recording an answer.
        if (questionId == null) model.reducer.dismissRequest(request.optString("id"))
        else model.reducer.recordAnswer(request.optString("id"), questionId, answer, receipt?.complete == true)
        // Copies the reducer's new state into the flow so that observers see the change.
        model.mutable.update { it.copy(transcript = model.reducer.state) }
    }
}
