package com.lannoren.happy2011;

/*
 * Anchor mode: ABSOLUTE or RELATIVE.
 */

/*package*/ enum AnchorMode 
{
	/**
	 * Declaration order fixes ordinal(): ABSOLUTE is 0 and RELATIVE is 1.
	 */
	ABSOLUTE,
	RELATIVE;
}
