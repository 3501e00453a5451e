/*
 * Holds an immutable composite rule and alpha pair: both fields are final and set once in the
 * constructor, and the getters and toString only read them back.
 */
package com.melsanor.graphics2d.impl;

import com.melsanor.graphics2d.CAlphaComposite;

/**
 * Rule and alpha of a java.awt.AlphaComposite; Graphics2DImpl.setComposite applies it.
 */
class AwtAlphaComposite implements CAlphaComposite
{
	private final int rule;
	private final float alpha;

	AwtAlphaComposite(int rule, float alpha)
	{
		this.rule = rule;
		this.alpha = alpha;
	}

	public int getRule()
	{
		return rule;
	}

	public float getAlpha()
	{
		return alpha;
	}

	public String toString()
	{
		return "AwtAlphaComposite rule = " + rule + " alpha = " + alpha;
	}
}
