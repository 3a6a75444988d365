/*
 * Declares an empty final class with no fields or methods.
 */
package com.taltaza.io.adapter.viewHolder;

public final class k_2 {
}
