/*
 * Base fragment whose getSession reaches the shared Session through its host, which must be a
 * StandardActivity or the cast fails.
 */
package com.oblatia.laputasuegra.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class MyFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	protected Session getSession() {
		return ((StandardActivity)getActivity()).getSession();
	}

}
