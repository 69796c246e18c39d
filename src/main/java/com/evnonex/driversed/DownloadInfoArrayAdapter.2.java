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

public class DownloadInfoArrayAdapter extends ArrayAdapter<DownloadInfo>
{
    private static final String TAG = "DownloadInfoArrayAdapter";

    private static class ViewHolder
    {
        TextView textView;
        ProgressBar progressBar;
        Button button;
        DownloadInfo info;
    }
    
    public DownloadInfoArrayAdapter(Context context, int textviewResourceId, List<DownloadInfo> downloadInfoList)
    {
        super(context, textviewResourceId, downloadInfoList);
    }
    
    @Override
    public View getView(int position, View rowView, ViewGroup parent)
    {
        DownloadInfo info = getItem(position);

        ViewHolder holder;
        if(rowView == null)
        {
            Context context = getContext();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.student_progress_bar, parent, false);
            holder = new ViewHolder();
            holder.textView = (TextView) rowView.findViewById(R.id.downloadFileName);
            holder.progressBar = (ProgressBar) rowView.findViewById(R.id.downloadProgressBar);
            holder.info = info;
            rowView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) rowView.getTag();
            holder.info.setProgressBar(null);
            holder.info = info;
            holder.info.setProgressBar(holder.progressBar);
        }

        holder.textView.setText(info.getFilename());
        holder.progressBar.setProgress(info.getProgress());
        holder.progressBar.setMax(info.getFileSize());
        info.setProgressBar(holder.progressBar);
        holder.button.setEnabled(info
                .getDownloadState() == DownloadInfo.DownloadState.NOT_STARTED ? true : false);
        final Button button = holder.button;
        final ViewHolder finalHolder = holder;

        holder.button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                info.setDownloadState(DownloadInfo.DownloadState.QUEUED);
                button.setEnabled(false);
                button.invalidate();
                new FileDownloadTask(info);
                finalHolder.progressBar.setProgress(50);
            }
        });

        return rowView;
    }

}
