package com.calsano;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Rows of the file browser list. The first foldersNum names are folders, ".." among them, and
 * the rest are files. Each row is a FolderView, so a row click reaches FileBrowser.onClick with it.
 */
public class FolderAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<String> names;
	private int foldersNum;

	public FolderAdapter(Context _context, ArrayList<String> _names, int _foldersNum) {
		context = _context;
		names = _names;
		foldersNum = _foldersNum;
	}

	@Override
	public int getCount() {
		return names.size();
	}

	@Override
	public Object getItem(int position) {
		return names.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return new FolderView(context, names.get(position), position < foldersNum);
	}

	/** The index of a name in the list, -1 when it is not there. */
	public int getItemPosition(String name) {
		return names.indexOf(name);
	}
}
