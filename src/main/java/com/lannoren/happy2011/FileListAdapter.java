package com.lannoren.happy2011;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

/**
 * Powers a list of files and folders.
 */
public final class FileListAdapter extends ArrayAdapter {

  /** Inflater utility. */
  private static LayoutInflater inflater = null;
  
  /**
   * Creates a file chooser list.
   * @param c Application context
   */
  public FileListAdapter(final Context c) {
    super(c, R.layout.rowfile);
    // The inflater is static and replaced by every new adapter, so all instances use the one from
    // the latest context.
    inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * Retrieves a row from the list.
   * @param position Row position
   * @param convertView Row layout
   * @param parent Parent container
   * @return List row
   */
  @Override
  public final View getView(final int position, final View convertView, final ViewGroup parent) {
    View vi = convertView;
    // A recycled row is reused. Otherwise a new row is inflated without a parent.
    if (convertView == null) vi = inflater.inflate(R.layout.rowfile, null);
    String path = (String)getItem(position);
    ImageView fileicon = (ImageView)vi.findViewById(R.id.filesym);
    TextView filename = (TextView)vi.findViewById(R.id.filepath);
    // Items must be path strings. The icon is chosen when the row is shown, and a path that does
    // not exist gets the file icon.
    File ftmp = new File(path);
    if (ftmp.isDirectory()) {
      fileicon.setImageResource(R.drawable.folder);
    } else {
      fileicon.setImageResource(R.drawable.file);
    }
    filename.setText(ftmp.getName());
    return vi;
  }  
}
