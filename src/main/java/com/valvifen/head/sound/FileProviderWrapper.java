/*
 * Extends the support library's FileProvider without adding or overriding anything.
 */
package com.valvifen.head.sound;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider {
}
