package com.solvelin.appsupport.components.menu.listener;

import android.widget.SeekBar;

/**
 * SeekBar listener that only reports the new progress, whether the user or code changed it.
 */
public abstract class OnProgressChangedListener implements SeekBar.OnSeekBarChangeListener {

	public abstract void onChanged(int progress);

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// fromUser is dropped, so a setProgress call from code is reported the same way as a drag
		// by the user.
		onChanged(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
