/*
 * Adds an increment to a revision with plain Int arithmetic, so 3 and 1 give 4.
 */
package com.obletec.hermex

internal object RevisionAdder : (Int, Int) -> Int {
    override fun invoke(revision: Int, increment: Int): Int = revision + increment
}
