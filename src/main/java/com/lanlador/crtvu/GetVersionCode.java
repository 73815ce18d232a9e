/*
 * Prints a fixed value, 15, to standard output when run directly.
 */
package com.lanlador.crtvu;

public class GetVersionCode {
	public static void main(String[] args) {
		System.out.println("15");
	}
}
