package com.soldenor.mlplayer.ui;

/**
 * Told of a mostly horizontal fling on a fling container: direction 1 is towards the left, 2
 * towards the right.
 */
public interface OnFlingListener {
	void OnFling(int direction);
}
