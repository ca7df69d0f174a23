/*
 * Stand-in for EasyFloat's side patterns (com.lzf.easyfloat, not served by any registry):
 * RESULT_HORIZONTAL settles the float on the nearer side edge when the finger lifts.
 */
package com.lzf.easyfloat.enums;

public enum SidePattern {
    RESULT_HORIZONTAL
}
