/*
 * Application subclass with an empty body; it adds no behaviour.
 */
package com.cyvilia.app

import android.app.Application

class CyviLiaApp : Application()
