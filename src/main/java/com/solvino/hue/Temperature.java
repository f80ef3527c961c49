/*
 * Holds one forecast temperature reading as minimum, maximum and current values, each kept in both
 * Celsius and Fahrenheit.
 */
package com.solvino.hue;

public class Temperature {

	/**
	 * The two scales are stored independently and nothing converts between them, so callers must
	 * set both to keep them consistent.
	 */
	int minC;
	int minF;
	int maxC;
	int maxF;
	int valueC;
	int valueF;
	
	public Temperature() {
		
	}
	
	public Temperature(int minC, int minF, int maxC, int maxF, int currentC, int currentF, int valueC, int valueF) {
		
		this.minC = minC;
		this.minF = minF;
		this.maxC = maxC;
		this.maxF = maxF;
		this.valueC = valueC;
		this.valueF = valueF;
		 
	}
	 
	//min
	void setMinC(int minC) { this.minC = minC; } 
	int getMinC() { return minC; }
	
	void setMinF(int minF) { this.minF = minF; } 
	int getMinF() { return minF; }
	
	//max
	void setMaxC(int maxC) { this.maxC = maxC; } 
	int getMaxC() { return maxC; }
	
	void setMaxF(int maxF) { this.maxF = maxF; } 
	int getMaxF() { return maxF; }

	//current
	void setValueC(int valueC) { this.valueC = valueC; } 
	int getValueC() { return valueC; }
	
	void setValueF(int valueF) { this.valueF = valueF; } 
	int getValueF() { return valueF; }
	
	
}
