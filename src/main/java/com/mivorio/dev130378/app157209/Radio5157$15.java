package com.mivorio.dev130378.app157209;

/**
 * Load callback for an item's info; only result codes -3 and -1 record the error text, other
 * failures are dropped.
 */
final class Radio5157$15 implements InfoLoader.LoadCallback {
	final Radio5157 owner;
	final AudioItem item;
	
	Radio5157$15(Radio5157 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onLoaded(LoadResult info) {
		Radio5157.access$3100(this.owner, this.item, info);
	}

	@Override
	public void onFailed(String html, int result) {
		switch (result) {
		case -3:
		case -1:
			// Stores the failure text on the owner for display.
			this.owner.infoError = html;
			break;
		}
	}
}
