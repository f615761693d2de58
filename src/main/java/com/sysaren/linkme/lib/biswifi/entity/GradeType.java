/*
 * Grade levels as single-bit flags: LV0 is 1, LV1 is 2.
 */
package com.sysaren.linkme.lib.biswifi.entity;

public class GradeType {
	public static final int GRADE_LV0 = 0x1 << 0;
	public static final int GRADE_LV1 = 0x1 << 1;
}
