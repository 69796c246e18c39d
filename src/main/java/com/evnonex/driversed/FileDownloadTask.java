/*
 * Simulates a download that reports progress. doInBackground counts from 0 to the file size
 * inclusive, sleeping 16 ms per step and publishing each step. onProgressUpdate runs on the UI
 * thread, stores the value in the shared DownloadInfo and redraws its ProgressBar if one is
 * attached. The state is set to DOWNLOADING before the loop and COMPLETE after it.
 */
package com.evnonex.driversed;

import android.os.AsyncTask;
import android.widget.ProgressBar;

public class FileDownloadTask extends AsyncTask<Void, Integer, Void> {
	private static final String TAG = "FileDownloadTask";
	final DownloadInfo mInfo;

	public FileDownloadTask(DownloadInfo info) {
		mInfo = info;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		mInfo.setProgress(progress[0]);

		ProgressBar bar = mInfo.getProgressBar();
		if(bar != null) {
			bar.setProgress(mInfo.getProgress());
			bar.invalidate();
		}
	}

	@Override
	protected Void doInBackground(Void... nothing) {
		mInfo.setDownloadState(DownloadInfo.DownloadState.DOWNLOADING);

		// For example, a file size of 100 gives 101 steps, about 1.6 seconds of sleeping.
		for (int x = 0; x <= mInfo.getFileSize(); x++) {
			// Don't be dependent on Progress Bar update for download thread.
			// This is to simulate download only
			try {
				Thread.sleep(16);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			publishProgress(x);
		}
		
		mInfo.setDownloadState(DownloadInfo.DownloadState.COMPLETE);
		return null;
	}

	@Override
	protected void onPostExecute(Void nothing) {
		mInfo.setDownloadState(DownloadInfo.DownloadState.COMPLETE);
	}

	@Override
	protected void onPreExecute() {
		mInfo.setDownloadState(DownloadInfo.DownloadState.DOWNLOADING);
	}
}
