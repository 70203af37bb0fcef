/*
 * Carries up to four strings: three are written and read through getter and setter pairs, and the
 * fourth has only a getter.
 */
package com.evrivex.manga.intlnew.business.module.holder;

public class ValueHolder {
	
	private String thirdValue;
	
	private String firstValue;
	private String secondValue;
	
	// read-only, never assigned here
	private String fourthValue;
	
	
	/**
	 * Each setter writes the field that its matching getter reads, so a value comes back only
	 * through the same pair.
	 */
	public String getThirdValue() {
		return secondValue;
	}
	public void setThirdValue(String thirdValue) {
		this.secondValue = thirdValue;
	}
	public String getFirstValue() {
		return thirdValue;
	}
	public void setFirstValue(String firstValue) {
		this.thirdValue = firstValue;
	}
	public String getSecondValue() {
		return firstValue;
	}
	public void setSecondValue(String secondValue) {
		this.firstValue = secondValue;
	}
	public String getFourthValue() {
		return fourthValue;
	}

	

}
