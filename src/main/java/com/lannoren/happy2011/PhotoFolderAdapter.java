/*
 * Adapter that fills a row layout for each PhotoFolder item: thumbnail, folder base name with
 * photo count, formatted modification time and full path, highlighting the selected folder. Rows
 * are reused when the list hands back a recycled view.
 */
package com.lannoren.happy2011;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Date;

/*
 * Custom adapter used to show photo folders with a custom row layout.
 */

public final class PhotoFolderAdapter extends ArrayAdapter 
{
	/**
	 * Static inflater shared by every adapter instance; each constructor overwrites it with one
	 * obtained from its own context.
	 */
	private static LayoutInflater inflater = null;

	public PhotoFolderAdapter(Context context) 
	{
		super(context, R.layout.rowphotofolder);
		inflater = (LayoutInflater)context.getSystemService(
			Context.LAYOUT_INFLATER_SERVICE);
	}
	
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) 
    {
        View vi = convertView;
        if(convertView == null)
            vi = inflater.inflate(R.layout.rowphotofolder, null);
        
        PhotoFolder folder = (PhotoFolder)this.getItem(position);

        ImageView thumb_image = (ImageView)vi.findViewById(R.id.lastphoto);
        TextView path_text = (TextView)vi.findViewById(R.id.pathandtotal);
        TextView modified_text = (TextView)vi.findViewById(R.id.lastmodified);
        TextView fullpath_text = (TextView)vi.findViewById(R.id.fullpath);
        Bitmap thumbnail = folder.getThumbnail();
        // Clearing the image for a null thumbnail keeps a recycled row from still showing another
        // folder's picture.
        if(thumbnail != null)
        	thumb_image.setImageBitmap(thumbnail);
        else
        	thumb_image.setImageDrawable(null);
        // Example: name /sdcard/DCIM/Camera with 12 photos is shown as Camera (12).
        path_text.setText((new File(folder.getName())).getName() 
    		+ " (" + folder.getCount() + ")");
        modified_text.setText(TagMatcher.formatDate("yyyy-MM-dd HH:mm", 
    		new Date(folder.getModified())));
        fullpath_text.setText(folder.getName());
        
        // Both branches set colour and typeface so a reused row does not keep the highlight of a
        // previously selected folder.
        if(folder.isSelected())
        {
        	path_text.setTextColor(0xffdddd00);
        	path_text.setTypeface(Typeface.DEFAULT, 
        		Typeface.BOLD | Typeface.ITALIC);
        }
        else
        {
        	path_text.setTextColor(Color.WHITE);
        	path_text.setTypeface(Typeface.DEFAULT, 
        		Typeface.NORMAL);
        }
        return vi;
    }

}
