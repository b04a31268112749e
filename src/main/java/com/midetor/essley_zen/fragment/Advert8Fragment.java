/*
 * Displays one fixed page, the fragment_advert8 layout, and has no logic of its own: it handles no
 * key and ignores every Command.
 */
package com.midetor.essley_zen.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.midetor.essley_zen.R;
import com.midetor.essley_zen.base.BaseFragment;
import com.midetor.spplibrary.Command;

public class Advert8Fragment extends BaseFragment {
	private View tabview ;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		tabview = inflater.inflate(R.layout.fragment_advert8, container, false);
		return tabview;
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void receiveCommandListener(Command msg) {

	}
}
