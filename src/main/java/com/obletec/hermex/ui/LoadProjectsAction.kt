/*
 * Function object that forwards each call to the view model's loadProjects.
 */
package com.obletec.hermex.ui

import com.obletec.hermex.AppViewModel

internal class LoadProjectsAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.loadProjects()
}
