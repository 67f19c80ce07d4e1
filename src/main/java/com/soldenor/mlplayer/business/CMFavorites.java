package com.soldenor.mlplayer.business;

/**
 * The user's favourites, shared through GetInstance. ToggleFavorite adds or removes one and the
 * list is delivered again.
 */
public class CMFavorites extends CMContenthandler {
	private static CMFavorites gCMFavorites = null;

	public static CMFavorites GetInstance() {
		if (gCMFavorites == null)
			gCMFavorites = new CMFavorites();
		return gCMFavorites;
	}

	protected CMFavorites() {
		super();
	}

	public void SetListener(IMCommon.IMUpdateDataListener pListener) {
		m_pListener1 = pListener;
	}

	public native boolean RequestList();
	/**
	 * Removes the item when bIsFav is true, else adds it.
	 */
	public native boolean ToggleFavorite(String strId, boolean bIsFav);
	public native int GetTotalCount();
}
