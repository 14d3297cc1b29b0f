/*
 * Adapter that shows each ListItem's address in an account_item_row row next to a check image.
 * getView inflates a fresh row for every position and does not reuse inConvertView, so each call
 * builds new views.
 */
package jp.co.bririnix.android.connect.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.bririnix.android.connect.R;

/**
 * Googleアカウント選択用のListViewのAdapterクラス
 * @see android.widget.ArrayAdapter
 */
public class ListItemAdapter extends ArrayAdapter<ListItem>{

	private LayoutInflater mInflater = null;

	public ListItemAdapter(Context inContext, int inRid, List<ListItem> inList) {
		super(inContext, inRid, inList);
		mInflater = (LayoutInflater) inContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int inPosition, View inConvertView, ViewGroup inParent) {
		ListItem listItem = getItem(inPosition);
		// With a null parent, the row is not attached, and the layout params on the XML root are
		// not applied.
		View view = mInflater.inflate(R.layout.account_item_row, null);

		//チェックImageの背景Drawableセレクター
		ImageView checkBox = (ImageView)view.findViewById(R.id.row_imageview1);
		checkBox.setBackgroundResource(R.drawable.checkbox);

		//アカウント名Text
		TextView address = (TextView) view.findViewById(R.id.row_textview1);
		address.setText(listItem.address);

		return view;
	}
}
