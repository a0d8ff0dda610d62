package com.altatix.client.request

/** Asks for one evaluated run of the function [symbolId]. */
data class WalkEvalRequest(val symbolId: String)
