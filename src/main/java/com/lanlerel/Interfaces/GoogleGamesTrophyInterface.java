package com.lanlerel.Interfaces;

import com.lanlerel.px.PXInterface;

/**
 * Play Games achievements; native code makes no achievement call yet.
 */
public class GoogleGamesTrophyInterface extends PXInterface
{
	@Override
	public String getTypeName() { return "Trophy"; }
}
