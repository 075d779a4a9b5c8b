/*
 * Application subclass with no overrides, so platform defaults apply unchanged.
 */
package com.obletec.hermex

import android.app.Application

class HermexApplication : Application()
