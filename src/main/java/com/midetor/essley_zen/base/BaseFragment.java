/*
 * Requires each subclass to supply onKeyDown, which returns a boolean, and receiveCommandListener,
 * which takes a Command, besides the usual fragment lifecycle.
 */
package com.midetor.essley_zen.base;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import com.midetor.spplibrary.Command;

public abstract class BaseFragment extends Fragment{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public abstract boolean onKeyDown(int keyCode, KeyEvent event);
    public abstract void receiveCommandListener(Command msg);



}
