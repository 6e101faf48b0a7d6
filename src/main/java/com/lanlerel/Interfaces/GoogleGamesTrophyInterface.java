/*
 * Only supplies the type name Trophy, under which PXActivity.getInterface finds it, and adds no
 * other behavior.
 */
package com.lanlerel.Interfaces;

import com.lanlerel.px.PXInterface;

/**
 * Play Games achievements. ZPMainActivity registers it; no achievement call is made through it.
 */
public class GoogleGamesTrophyInterface extends PXInterface
{
	@Override
	public String getTypeName() { return "Trophy"; }
}
