/*
 * Declares an empty FileProvider subclass; all of its behavior comes from FileProvider.
 */
package com.gmail.mhh83.godotgetfile

import androidx.core.content.FileProvider

class GGIFileProvider : FileProvider() {

}
