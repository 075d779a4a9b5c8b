package com.obletec.hermex
