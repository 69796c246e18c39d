package com.evnonex.driversed;

import android.widget.ProgressBar;

/**
 * A file download as DownloadInfoArrayAdapter shows it and FileDownloadTask runs it: the file's
 * name and size, the progress so far, the progress bar that shows it and the download state.
 */
public class DownloadInfo {
	public enum DownloadState {
		NOT_STARTED,
		QUEUED,
		DOWNLOADING,
		COMPLETE
	}

	private final String mFilename;
	private final int mFileSize;
	private int mProgress = 0;
	private ProgressBar mProgressBar = null;
	private DownloadState mDownloadState = DownloadState.NOT_STARTED;

	public DownloadInfo(String filename, int fileSize) {
		mFilename = filename;
		mFileSize = fileSize;
	}

	public String getFilename() {
		return mFilename;
	}

	public int getFileSize() {
		return mFileSize;
	}

	public int getProgress() {
		return mProgress;
	}

	public void setProgress(int progress) {
		mProgress = progress;
	}

	public ProgressBar getProgressBar() {
		return mProgressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		mProgressBar = progressBar;
	}

	public DownloadState getDownloadState() {
		return mDownloadState;
	}

	public void setDownloadState(DownloadState downloadState) {
		mDownloadState = downloadState;
	}
}
