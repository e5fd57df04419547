package com.velvirix.util;

import android.annotation.SuppressLint;

import com.velvirix.store.Item;

import java.util.Comparator;

/**
 * sortType 0 sorts by title, 1 by author then title, 2 by genre, all case-insensitive. 3 puts the
 * latest opened first and 4 the highest (numeric) id first. Any other value makes all items equal.
 */
public class ItemsComparator implements Comparator<Item>{

	private int sortType;

	public ItemsComparator(int sortType) {
		super();
		this.sortType = sortType;
	}
	@SuppressLint("DefaultLocale")
	@Override
	public int compare(Item i1, Item i2) {
		int ret = 0;
		switch (sortType) {
		case 0:
			ret = i1.getTitle().toLowerCase().compareTo(i2.getTitle().toLowerCase());
			break;
		case 1:
			ret = i1.getAuthor().toLowerCase().compareTo(i2.getAuthor().toLowerCase());
			if (ret == 0)
				ret = i1.getTitle().toLowerCase().compareTo(i2.getTitle().toLowerCase());
			break;
		case 2:
			ret = i1.getGenre().toLowerCase().compareTo(i2.getGenre().toLowerCase());
			break;
		case 3:
			ret = i2.getDate_open().compareTo(i1.getDate_open());
			break;
		case 4:
			ret = Long.valueOf(i2.getId()).compareTo(Long.valueOf(i1.getId()));
			break;
		default:
			break;
		}
		return ret;
	}
}
