/*
 * Names the screens that LinphoneActivity.selectMenu can mark; favourites is the only one.
 */
package com.talradex;

public enum FragmentsAvailable {
	FAVOURITES
}
