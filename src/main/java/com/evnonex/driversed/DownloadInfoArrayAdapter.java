/*
 * Binds each DownloadInfo to a recycled list row that shows its file name, a progress bar and a
 * download button. Each row keeps a ViewHolder in its tag. Each DownloadInfo is handed the
 * progress bar of the row currently showing it, so progress is drawn on the visible bar. Pressing
 * the button marks the item as queued and creates a FileDownloadTask for it.
 */
package com.evnonex.driversed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

public class DownloadInfoArrayAdapter extends ArrayAdapter<DownloadInfo> {
    private static final String TAG = "DownloadInfoArrayAdapter";

    /**
     * Caches the row's child views and the DownloadInfo it was last bound to, so a recycled row
     * can detach that item's bar.
     */
    private static class ViewHolder {
        TextView textView;
        Button button;
        ProgressBar progressBar;
        DownloadInfo info;
    }

    public DownloadInfoArrayAdapter(Context context,
                                    int resource,
                                    List<DownloadInfo> objects){
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        DownloadInfo info = getItem(position);
        ViewHolder holder;

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.student_progress_bar, parent, false);
            holder = new ViewHolder();
            holder.textView = (TextView)view.findViewById(R.id.downloadFileName);
            holder.progressBar = (ProgressBar)view.findViewById(R.id.downloadProgressBar);
            holder.button = (Button)view.findViewById(R.id.downloadButton);
            holder.info = info;
            view.setTag(holder);

        } else {
            // On reuse, the previous item gives up the bar before the new item takes it, so the
            // old item does not keep drawing into a row that now shows another file.
            holder = (ViewHolder)view.getTag();
            // Need to null-out old progress bar if re-using element from ListView:
            holder.info.setProgressBar(null);
            holder.info = info;
            holder.info.setProgressBar(holder.progressBar);
        }

        holder.textView.setText(info.getFilename());
        holder.progressBar.setMax(info.getFileSize());
        holder.progressBar.setProgress(info.getProgress());
        // For a newly inflated row, this is where the item first receives its bar.
        info.setProgressBar(holder.progressBar);
        // The button is enabled only while the item is NOT_STARTED; once queued or further along,
        // it stays disabled on every rebind.
        holder.button.setEnabled(info.getDownloadState() == DownloadInfo.DownloadState.NOT_STARTED);
        final Button button = holder.button;
        // A new listener is set on each bind, so a click acts on the item bound now, not the one
        // the row showed first.
        holder.button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                info.setDownloadState(DownloadInfo.DownloadState.QUEUED);
                button.setEnabled(false);
                button.invalidate();
                new FileDownloadTask(info);
                // Show the download as half done:
                holder.progressBar.setProgress(50);
            } });
        return view;
    }//getView
}
