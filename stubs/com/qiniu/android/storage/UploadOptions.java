// Replacement for the Qiniu Android SDK (com.qiniu.android.storage) in this project: upload options; the app
// always passes null, so it carries nothing.
package com.qiniu.android.storage;

public final class UploadOptions {
}
