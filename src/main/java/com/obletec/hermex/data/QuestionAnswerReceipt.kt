/*
 * Records whether an answer to a question was complete.
 */
package com.obletec.hermex.data

data class QuestionAnswerReceipt(val complete: Boolean)
