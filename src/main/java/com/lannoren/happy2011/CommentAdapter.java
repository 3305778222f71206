/*
 * Shows ListItem entries as comment rows, each filled with the item's user name, date, comment
 * text and star rating.
 */
package com.lannoren.happy2011;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

/**
 * Comments adapter
 */
public final class CommentAdapter extends ArrayAdapter {

	/** Context */
	private Context context;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            The context
	 */
	public CommentAdapter(Context context) {
		super(context, R.layout.rowcomment);
		this.context = context;
	}

	@Override
	public final View getView(int pos, View inView, ViewGroup parent) {
		View v = inView;
		// Reuses a recycled row when one is given, and otherwise inflates rowcomment without a
		// parent.
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.rowcomment, null);
		}
		ListItem item = (ListItem) getItem(pos);
		// A null item leaves the row's widgets untouched, so a recycled row keeps whatever it
		// showed before.
		if (item != null) {
			TextView name = (TextView) v.findViewById(R.id.cusername);
			TextView date = (TextView) v.findViewById(R.id.cdate);
			TextView comment = (TextView) v.findViewById(R.id.ccomment);
			RatingBar rating = (RatingBar) v.findViewById(R.id.crate);
			name.setText(item.getUsername());
			date.setText(item.getDate());
			comment.setText(item.getComment());
			rating.setRating(item.getRating());
		}
		return v;
	}
}
