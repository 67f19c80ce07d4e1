package com.soldenor.mlplayer.business;

/**
 * One person of the enterprise directory. CMContacts creates it and fills it from native.
 */
public class TContactsItem extends CMItem {
	public TContactsItem() {
		super();
	}

	public native String GetName();
	public native String GetIcon();
	public native String GetJid();
	public native int GetIsManager();
	public native String GetMobilenumber();
	public native String GetPhonenumber();
	public native String GetShortnumber();
	public native String GetEmail();
	public native String GetOrg();
	public native String GetDep();
}
