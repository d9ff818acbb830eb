/*
 * Fixed set of card brands, plus NONE.
 */
package com.garrovo.my2c2psdk.cores;

enum CardType {
	NONE, AMERICAN_EXPRESS, DINNERS_CLUB, DISCOVER, JCB, MASTER, VISA
}
