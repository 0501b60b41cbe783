/*
 * Notified after downloaded puzzle data has been written to storage.
 */
package com.garnera.part;

public interface DownloadListener {
	public void onDownloaded();
}
