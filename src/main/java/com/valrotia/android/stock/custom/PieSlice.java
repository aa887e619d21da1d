/*
 * Holds one slice of a pie chart: a sweep angle derived from a percentage, an optional label, a
 * kind code and a drawing position. The copying constructor places a slice at a new position and
 * keeps the source's position as its origin.
 */
package com.valrotia.android.stock.custom;

public class PieSlice {
	int defaultLevel = 5;
	private float sweepAngle;
	private float posX;
	private float posY;
	private float originX;
	private float originY;
	private String label;
	private int kind;
	
	public PieSlice(float sweepPercentage, int kind) {
		this(sweepPercentage, null, kind);
	}
	public int getKind() {
		return kind;
	}

	PieSlice(float sweepPercentage, String label, int kind) {
		// Percent to degrees: 25 gives 360*25/100 = 90 degrees.
		this.sweepAngle = 360 * sweepPercentage / 100;
		this.label = label;
		this.kind = kind;
	}
	
	PieSlice(float posX, float posY, PieSlice slice) {
		this.posX = posX;
		this.posY = posY;
		this.originX = slice.getPosX();
		this.originY = slice.getPosY();
		this.sweepAngle = slice.getSweepAngle();
		this.label = slice.getLabel();
		this.kind = slice.getKind();
	}
	
	public float getPosY() {
		return posY;
	}

	String getPercentText() {
		// Converts back to a percentage and truncates: 90 degrees gives "25%", and a slice built
		// from 33.3 gives 119.88 degrees, then 33.3, then "33%".
		int level = (int) (sweepAngle / 360 * 100);
		return String.valueOf(level) + "%";
	}

	public float getPosX() {
		return posX;
	}

	public float getSweepAngle() {
		return sweepAngle;
	}

	public String getLabel() {
		return label;
	}

	boolean hasKind() {
		// A kind of 0 means the slice has no kind.
		return kind != 0;
	}

	void setPosition(float posX, float posY) {
		this.posX = posX;
		this.posY = posY;
	}
}
